package com.taldelor.smartforms.extproperty.bpm;

/**
 * 提交任务时延迟自动调度任务。<br/>
 * 
 * 注意点：项目中使用了延时调度，此项涉及到ActiveMQ或hornetQ功能，需要项目配置中支持，参考项目中配置的demo。<br/>
 *
 */
public interface ICommitTaskDelayPolicy {

	/**
	 * 提交任务前，根据业务逻辑判断该任务是否需要延时调度，如不需要延时，则返回null或者0，否则返回最终的分钟数
	 * 
	 * @param documentId
	 * @param taskId
	 * @return
	 */
	public Integer execute(String documentId, String taskId);
}
