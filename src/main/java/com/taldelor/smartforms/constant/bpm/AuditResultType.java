/*
 * Lists the codes recorded as the outcome of a workflow approval step, one lowercase string per
 * action such as submit, reject, transfer or cancel.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 审批结果代码
 */
public class AuditResultType {

    /**
     * These values carry no prefix, unlike the double-underscore routing keys in BpmRoutingType,
     * so submit here and __submittask there are different strings that never compare equal.
     */
    public static final String START_PROCESS = "startproc";             //启动流程
    public static final String SUBMIT = "submit";                       //提交
    public static final String REJECT = "reject";                       //否决
    public static final String TRANSFER = "transfer";                   //转交
    public static final String AUTHORIZE_TRANSFER = "authtransfer";     //授权转办
    public static final String OVER_SIGN = "oversign";                  //加签
    public static final String OVER_SIGN_RETURN = "oversignreturn";     //加签退回
    public static final String RETAKE = "retake";                       //收回
    public static final String PASS_BY = "passby";                      //知会
    public static final String AGENT_SUBMIT = "agentsubmit";            //代办提交
    public static final String REROUTE = "reroute";                     //改签
    public static final String REASSIGN = "reassign";                   //重新分配
    public static final String OTHER = "other";                         //其他
    public static final String CANCEL = "cancel";                       //撤销
    public static final String PAUSE = "pause";                        //暂停
    public static final String RESUME = "resume";                       //恢复
    public static final String TERMINATE = "terminate";                 //终止
    public static final String ADMIN_TRANSFER = "admintransfer";        //管理员转办

}
