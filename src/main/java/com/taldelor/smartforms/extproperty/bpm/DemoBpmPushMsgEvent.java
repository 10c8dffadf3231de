/*
 * Handles one workflow push message by printing the caller's host, the message and task
 * identifiers and the body's process status, then printing the document id linked to the instance.
 * The instance service is fetched from the current Spring web context, so a running web
 * application is needed. It returns true in every case.
 */
package com.taldelor.smartforms.extproperty.bpm;

import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsg;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class DemoBpmPushMsgEvent implements IBpmPushMsgEvent {

	@Override
	public boolean execute(HttpServletRequest request, String msgId, String msgType, String instanceId, String taskId,
			BpmOriginalPushMsg pushMsgBody) {
		// 消息推送接口demo
		
		System.out.println("request host: " + request.getRemoteHost());
		System.out.println("msgId: " + msgId);
		System.out.println("msgType: " + msgType);
		System.out.println("instanceId: " + instanceId);
		System.out.println("taskId: " + taskId);
		System.out.println("processStatus: " + pushMsgBody.getProcessStatus());
		
		// The service comes from the root web context rather than injection, so the class can be
		// created without arguments.
		WebApplicationContext webctx = ContextLoader.getCurrentWebApplicationContext();
		BpmInstanceInfoService bpmInstanceInfoService = webctx.getBean(BpmInstanceInfoService.class);
		// A failed lookup is only printed and does not change the returned result.
		try {
			BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(instanceId);
			if (instInfo != null) {
				System.out.println("documentId: " + instInfo.getDocumentId());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return true;
	}

}
