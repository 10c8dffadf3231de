/*
 * Holds XPath expressions and match strings for reading workflow monitor events.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description BPM push数据解析XML路径
 */
public class BpmTaskInfoEvent {

    /**
     * Evaluating these paths needs the mon: prefix bound to its namespace.
     */
    public final static String PROCESS_INSTANCE_PATH = "/mon:monitorEvent/mon:eventPointData/mon:model/mon:instance";  //ibmbpm 节点
    public final static String PROCESS_TYPE = "mon:type=\"bpmn:process\"";    //ibmbpm 节点
    /**
     * This path is identical to PROCESS_INSTANCE_PATH; only the mon:type text on the next line,
     * userTask instead of process, tells task nodes from process nodes.
     */
    public final static String PROCESS_TASKINSTANCEID_PATH = "/mon:monitorEvent/mon:eventPointData/mon:model/mon:instance";  //ibmbpm 节点
    public final static String PROCESS_TASKINSTANCEID_TYPE = "mon:type=\"bpmn:userTask\"";    //ibmbpm 节点
    public final static String MSG_TYPE_PATH = "/mon:monitorEvent/mon:eventPointData/mon:kind";  //消息类型

    public final static String MSG_TYPE_FOR_PROCESS_END = "bpmnx:PROCESS_COMPLETED"; //流程结束消息类型
}
