/*
 * Lists the processing states a received workflow push event can be in: unread, read, undone and
 * done, plus error, notuse and notfound for events that fail or have no use or matching data.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description BPM Push事件消息处理状态
 */
public class BpmPushMsgStatus {
    public final static String UNREAD = "unread";                 //未读
    public final static String READ = "read";                     //已读
    public final static String ERROR = "error";                   //error
    public final static String NOT_USE = "notuse";                //无用
    public final static String DONE = "done";                     //执行完成
    public final static String UNDONE = "undone";                 //待执行
    public final static String NOT_FOUND = "notfound";            //未找到对应数据
}
