/*
 * Names the approval actions taken on a document, each value ending in act. SAVE_ACTION,
 * WFSTATUS_ACTION and USER_REMIND_ACTION have no counterpart in AuditResultType, so these names
 * are not interchangeable with its result codes.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 流程审批操作名称
 */
public class BpmOperationActionName {

    public final static String SAVE_ACTION = "saveact";         //保存
    public final static String SUBMIT_ACTION = "submitact";     //提交
    public final static String REJECT_ACTION = "rejectact";     //否决
    public final static String TRANSFER_ACTION = "transferact"; //转交
    public final static String OVER_SIGN_ACTION = "oversignact"; //加签
    public final static String RETAKE_ACTION = "retakeact";     //收回
    public final static String PASSBY_ACTION = "passbyact";     //知会
    public final static String WFSTATUS_ACTION = "wfstatact";   //工作流状态变化
    public final static String CANCEL_ACTION = "cancelact";     //取消
    public final static String USER_REMIND_ACTION = "userremindact"; //用户催办
}
