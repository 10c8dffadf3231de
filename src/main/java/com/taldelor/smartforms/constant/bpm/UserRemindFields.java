/*
 * Holds the mail template name, field keys and default subject used when reminding someone of a
 * pending workflow task.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 流程任务催办字段常量
 */
public class UserRemindFields {

    public final static String REMIND_TEMPLATE = "UserRemindTpl"; //流程任务催办邮件模板
    public final static String REMIND_REASON = "remindReason"; //催办理由
    public final static String TASK_URL = "userTaskUrl"; //任务跳转路径模板
    public final static String DEFAULT_SUBJECT = "审批单催办"; //催办邮件默认标题

}
