/*
 * Holds the keys read from a workflow push message to get its process instance id, task instance
 * id and message type.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description BPM PUSH消息解析key
 */
public class BpmPushMsgParserKey {

    public final static String INSTANCE_ID = "processInstanceId";                                //流程实例Id
    public final static String TASK_ID = "taskInstanceId";                                       //任务实例Id
    public final static String MSG_TYPE = "msgType";                                             //消息类型
}
