/*
 * Holds the two short codes that tell activity-overtime reminder mails apart from
 * instance-overtime ones.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description BPM 外部邮件提醒类型
 */
public class BpmMailSendType {

    public final static String ACTIVITY_OVERTIME = "actyot";            //活动超时提醒
    public final static String INSTANCE_OVERTIME = "instot";            //流程实例超时提醒
}
