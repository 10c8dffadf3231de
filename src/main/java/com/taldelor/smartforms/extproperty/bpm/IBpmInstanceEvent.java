package com.taldelor.smartforms.extproperty.bpm;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;
import org.springframework.web.context.WebApplicationContext;

/**
 * 定义流程启动、流程提交前的扩展事件接口
 *
 */
public interface IBpmInstanceEvent {

	/**
	 * 流程提交前扩展事件。<br/>
	 * 	用法：<br/>
	 * 		1.如果返回false，则提交将自动中止<br/>
	 * 		2.新提交数据事件，参考接口：IQueryCommitTaskEvent
	 * 
	 * @param wac
	 * @param documentId
	 * @param request
	 * @param instanceId
	 * @param taskId
	 * @return
	 */
	public boolean execute(WebApplicationContext wac, String documentId, HttpServletRequest request, String instanceId, String taskId);
	
	
	public boolean execute(Cookie cookie, String flowName, String documentUrl, String originalDocumentData);
}
