/*
 * Holds an instance id, its status text and a list of per-task execution entries. The list is
 * stored and returned as the same reference and is null until set.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;
import java.util.List;

/**
 * 流程实例的执行信息（BPBS@queryInstanceExecutionInfo的返回）
 */
public class BpmInstanceExecutionInfo implements Serializable {

	private String piid; // 流程实例ID
	private String status; // 流程实例状态
	private List<BpmTaskExecutionInfo> tasks; // 实例的任务执行信息

	public String getPiid() {
		return piid;
	}

	public void setPiid(String piid) {
		this.piid = piid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<BpmTaskExecutionInfo> getTasks() {
		return tasks;
	}

	public void setTasks(List<BpmTaskExecutionInfo> tasks) {
		this.tasks = tasks;
	}

}
