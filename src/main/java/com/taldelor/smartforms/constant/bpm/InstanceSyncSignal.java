/*
 * Holds the names of the instance sync executor and the push message resolver, plus the signal
 * values for instance end and update and the two kinds of entity a signal concerns.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 流程实例同步信号
 */
public class InstanceSyncSignal {

    public final static String SYNC_SIGNAL_EXECUTOR_NAME = "signalExecutor";    //BPM实例同步信号执行器名称

    public final static String PUSH_MSG_RESOLVER_NAME = "pushMsgResolver"; // BPM推送消息解析器名称

    public final static String INSTANCE_END = "instanceEnd";    //流程实例结束
    public final static String INSTANCE_UPDATE = "instanceUpdate";      //流程实例更新
    public final static String BPM_INSTANCE = "bpmInstance";    //流程实例
    public final static String BPM_TASK = "bpmTask";            //流程任务
}
