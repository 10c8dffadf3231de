/*
 * Serializable carrier for one process task's id, name and current handler, each a plain string
 * property with a getter, a setter and no checks.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;

/**
 * 流程任务的执行信息
 */
public class BpmTaskExecutionInfo implements Serializable {

	private String taskId; // 任务ID
	private String taskName; // 任务名称
	private String currentOwner; // 当前处理人

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getCurrentOwner() {
		return currentOwner;
	}

	public void setCurrentOwner(String currentOwner) {
		this.currentOwner = currentOwner;
	}

}
