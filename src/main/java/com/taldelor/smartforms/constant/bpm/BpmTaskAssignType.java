/*
 * Names the four targets a workflow task can be assigned to: oneself, the previous handler,
 * another user or a group.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 流程任务分配类型
 */
public class BpmTaskAssignType {

    public final static String TO_ME = "toMe"; //分派给自己
    public final static String BACK = "back"; //分配给上一个节点处理人
    public final static String TO_USER = "toUser"; //分配到另一个用户
    public final static String TO_GROUP = "toGroup"; //分配给任务组
}
