/*
 * Holds the keys that label the result of each HTTP call to the workflow server, one per operation
 * such as starting a process, completing a task or logging in, plus ERROR_RESULT for failures.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description BPM HTTP返回结果key
 */
public class BpmHttpResultKey {

    public final static String START_PROCESS = "startProcessMsg";  //启动流程返回结果
    public final static String APPLY_TASK = "applyTaskMsg";        //领取任务
    public final static String GET_TASK_DATA = "getTaskDataMsg";   //获取任务变量
    public final static String SET_TASK_DATA = "setTaskDataMsg";   //给TBO赋值
    /**
     * Each value differs from all the others, so results filed under these keys can sit side by
     * side without clashing.
     */
    public final static String ERROR_RESULT = "errorResult";       //错误信息
    public final static String MOVE_TOKEN="moveTokenResult";       //回滚
    public final static String DELETE_TOKEN="deleteTokenResult";   //通过token删除流程
    public final static String GET_INSTANCE="getInstanceResult";
    public final static String GET_INSTANCE_DATA="getInstanceDataResult";
    public final static String GET_PREVIOUS_TASK="getPrevTask";
    public final static String SET_INSTANCE_PUBBO="setInstanceBOMsg";
    public final static String COMPLETE_TASK = "completeTask";
    public final static String GET_FIRST_TASK = "getFirstTask";
    public final static String BPM_LOGIN = "bpmLogin";
    public final static String BPM_LOGOUT = "bpmLogout";
    public final static String BPM_CURRENT_USER = "currBpmUser";
    public final static String GET_PROCESS_MODEL = "getProcessModel";
    public final static String GET_TWGROUP = "getTwgroup";
    public final static String CREATE_TWGROUP = "createTwgroup";
    public static final String ADD_COMMENT = "addComment";

}
