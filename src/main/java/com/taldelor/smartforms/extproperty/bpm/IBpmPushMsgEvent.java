/*
 * Declares the one callback each push message is handed to, with the request, message id and type,
 * instance and task ids and the parsed body.
 */
package com.taldelor.smartforms.extproperty.bpm;

import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsg;

import javax.servlet.http.HttpServletRequest;

/**
 * 流程消息推送事件
 * 
 * 这里会收到每条流程的消息，请按业务需求编写此接口实现类，需要注意代码的效率性。<br/>
 * 
 * 此接口一般用于更新业务数据中的流程状态或流程结果。<br/>
 * 
 * 该接口的查找开放在META-INF目录结构实现类。<br/>
 * 	[META-INF.class path]/services/com.taldelor.smartforms.extproperty.bpm.IBpmPushMsgEvent<br/>
 * 
 *
 */
public interface IBpmPushMsgEvent {
	
	public boolean execute(HttpServletRequest request, String msgId, String msgType, String instanceId, String taskId, BpmOriginalPushMsg pushMsgBody);
}
