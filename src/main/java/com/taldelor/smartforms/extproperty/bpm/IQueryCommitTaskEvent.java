package com.taldelor.smartforms.extproperty.bpm;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.MultiValueMap;

/**
 * 任务提交的事件接口，提交后一般需要进行跳转页面等处理
 * 
 *
 */
public interface IQueryCommitTaskEvent {
	
	/**
	 * 提交任务事件，一般需要进行批量处理的业务逻辑<br/>
	 * 执行成功返回空的字符串（一般跳转待办件列表）<br/>
	 * 若需要自定义跳转页面，返回json格式，对应对应key为：redirectUrl或者redirectFormKey<br/>
	 * redirectUrl比redirectFormKey优先，后者相当于默认的调用的parm参数redirectFormKey<br/>
	 * 若要实现转发，以redirect打头，如"redirect:/bpmportal/center/todolist.xsp"<br/>
	 * 若要实现返回提示错误信息，只需要在返回的json格式中放一个"error"的关键字即可，如{"error":"xx字段值不能为空！"}<br/>
	 * 跳转地址也可以放一个property配置中定义的key，以实现对地址统一管理
	 * 
	 * @param appId
	 * @param documentId
	 * @param instanceId
	 * @param taskId
	 * @param parameters
	 * @return
	 */
	public String execute(HttpServletRequest request, String appId, String documentId, String instanceId, String taskId, MultiValueMap<String, String> parameters);

}
