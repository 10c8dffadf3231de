package com.taldelor.smartforms.extproperty;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;
import org.springframework.web.context.WebApplicationContext;

/**
 * IBpmInstanceEvent
 * 描述：工作流流程实例事件
 */
public interface IBpmInstanceEvent {
    /**
     * 执行工作流实例事件
     * @param wac           Spring上下文
     * @param documentId    单据Id
     * @param request       业务系统请求
     * @param instanceId    工作流实例Id
     * @param taskId        任务实例Id
     * @return 执行结果是否成功
     */
    boolean execute(WebApplicationContext wac, String documentId, HttpServletRequest request, String instanceId, String taskId);
    boolean execute(Cookie cookie, String documentId, String instanceId, String taskId);
}
