/*
 * Holds the keys of the people groups configured for a workflow. Keys prefixed snap_ apply to a
 * whole process snapshot and keys prefixed acty_ to a single activity, each scope having overtime
 * notify, loop-notify and reader groups, and snap_ alone also having an admin group.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description BPM组织者类型
 */
public class BpmMetaOrganizerType {

    public final static String SNAPSHOT_OT_NOTIFY_PEOPLE = "snap_overtimeNotifyPeople"; //流程实例超时提醒对象组
    public final static String SNAPSHOT_OT_LOOP_NOTIFY_PEOPLE = "snap_overtimeLoopNotifyPeople"; //流程实例循环超时提醒人员组
    public final static String SNAPSHOT_ADMIN = "snap_admin";            //流程快照管理员
    public final static String SNAPSHOT_READER = "snap_reader";          //流程查阅者
    public final static String ACTIVITY_OT_NOTIFY_PEOPLE = "acty_overtimeNotifyPeople"; //活动超时提醒对象组
    public final static String ACTIVITY_OT_LOOP_NOTIFY_PEOPLE = "acty_overtimeLoopNotifyPeople"; //活动循环超时提醒人员组
    public final static String ACTIVITY_READER = "acty_reader";         //活动查阅者
}
