/*
 * Names the routing services run around workflow operations: one key per user or administrator
 * action, plus stages for before and after routing, the start of routing and the start of a new
 * process.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 流程路由服务规则
 */
public class BpmRoutingType {

    /**
     * Every value begins with two underscores, so a key here never equals a plain AuditResultType
     * code; SUBMIT is __submittask, while the audit code for the same action is submit.
     */
    public final static String SUBMIT = "__submittask";         //任务提交
    public final static String AGENT_SUBMIT = "__agentsubmittask"; //代办任务提交
    public final static String ROLLBACK = "__rollbacktask";     //回滚
    public final static String TRANSFER = "__transfertask";     //转交
    public final static String AUTHORIZE_TRANSFER = "__authtransfertask"; //任务授权转办
    public final static String ADMIN_TRANSFER = "__admintransfertask";    //流程管理员强制进行任务转办操作
    public final static String OVER_SIGN = "__oversigntask";    //加签
    public final static String RETAKE = "__retaketask";         //收回
    public final static String PASSBY = "__passby";             //知会
    /**
     * The ADMIN_ keys route administrator actions on a task or on a whole instance, such as
     * reassigning, pausing, resuming, terminating, deleting, rerouting, retrying or syncing
     * status.
     */
    public final static String ADMIN_REASSIGN = "__adminassign";//管理员重新分配任务
    public final static String ADMIN_PAUSE_INSTANCE = "__adminpauseinst";       //管理员暂停流程实例
    public final static String ADMIN_RESUME_INSTANCE = "__adminresumeinst";     //管理员恢复流程实例
    public final static String ADMIN_TERMINATE_INSTANCE = "__adminstopinst";    //管理员终止流程实例
    public final static String ADMIN_DELETE_INSTANCE = "__admindelinst";        //管理员删除流程实例
    public final static String ADMIN_REROUTE_INSTANCE = "__adminrerouteinst";   //管理员强制流程改签
    public final static String CANCEL = "__cancel";             //取消（终止流程）
    /**
     * These four keys name stages of routing rather than a user action.
     */
    public final static String BEFORE_ROUTING = "__beforerouting";              //流转前路由服务
    public final static String AFTER_ROUTING = "__afterrouting";                //流转后路由服务
    public final static String ROUTING_START = "__routingstart";                //路由服务开始
    public final static String START_PROCESS = "__startprocess";                //开始新流程
    public final static String OVER_SIGN_RETURN = "__oversignreturn";           //加签完成后退回
    public final static String ARCHIVE_INSTANCE = "__archiveinst";                           //归档流程实例
    public final static String ADMIN_RETRY_INSTANCE = "__adminretryinst";                     //管理员重试失败流程
    public final static String ADMIN_SYNC_INSTANCE_STATUS = "__adminsyncinst_status";       //同步流程状态到当前SOT审批单
}
