/*
 * Holds the status strings that the workflow server's REST API reports for process instances and
 * tasks, plus an enum of its error codes.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description bpm api实体状态
 */
public class BpmApiEntityStatus {

    /**
     * Each instance status comes as a pair of a STATE_ value and a shorter execution-state word,
     * such as STATE_TERMINATED with Terminated, so a check must use the constant that matches the
     * field being read.
     */
    public static final String INSTANCE_TERMINATE_STATE = "STATE_TERMINATED"; //流程已终止
    public static final String INSTANCE_TERMINATE_EXECSTATE = "Terminated"; //流程已终止
    public static final String INSTANCE_FAILED_STATE = "STATE_FAILED"; //流程已失败
    public static final String INSTANCE_FAILED_EXECSTATE = "Failed"; //流程已失败
    public static final String INSTANCE_FINISHED_STATE = "STATE_FINISHED"; //流程已完成
    public static final String INSTANCE_FINISHED_EXECSTATE = "Completed"; //流程已完成
    public static final String INSTANCE_ACTIVE_STATE = "STATE_RUNNING"; //流程进行中
    public static final String INSTANCE_ACTIVE_EXECSTATE = "Active"; //流程进行中
    public static final String INSTANCE_PAUSE_STATE = "STATE_SUSPENDED"; //流程暂停中
    public static final String INSTANCE_PAUSE_EXECSTATE = "Suspended"; //流程暂停中

    /**
     * TASK_END_STATE has the same text, STATE_FINISHED, as INSTANCE_FINISHED_STATE, so the value
     * alone does not tell a task from an instance.
     */
    public static final String TASK_END_STATE = "STATE_FINISHED"; //任务已结束
    public static final String TASK_END_STATUS = "Closed";        //任务已结束
    public static final String TASK_READY_STATE = "STATE_READY"; //任务待办理（待分配）
    public static final String TASK_CLAIMED_STATE = "STATE_CLAIMED"; //任务已认领
    public static final String TASK_DOING_STATUS = "Received";        //任务办理中包含已认领
    public static final String TASK_ASSIGNED_TO_USER = "user";         //任务分配给某个人
    public static final String TASK_ASSIGNED_TO_GROUP = "group";       //任务分配给某个组

    public static enum ErrorNumber{
        NotAuthorizedViewInstance("CWTBG0595E"),
        InstanceDoesNotExist("CWTBG0059E"),
        ;

        private String numCode;

        ErrorNumber(String numCode) {
            this.numCode = numCode;
        }

        /**
         * Returns the raw code, so concatenating or formatting a constant yields, for example,
         * CWTBG0059E rather than the enum name InstanceDoesNotExist.
         */
        @Override
        public String toString() {
            return numCode;
        }
    }

}
