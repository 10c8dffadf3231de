package com.taldelor.smartforms.extproperty;

import javax.servlet.http.HttpServletRequest;

/**
 * IBpmPushMsgEvent
 * 描述：工作流任务实例变化时的消息推送事件
 */
public interface IBpmPushMsgEvent {
    /**
     * 执行消息推送事件
     * @param request       业务系统请求
     * @param documentId    单据ID
     * @param instanceId    工作流实例Id
     * @param taskId        工作流任务实例Id
     * @param assigneeId    办理人工号
     * @param taskEventFlag 事件标识
     * @return 执行结果是否成功
     */
    boolean execute(HttpServletRequest request, String documentId, String instanceId, String taskId, String assigneeId, String taskEventFlag);
}
