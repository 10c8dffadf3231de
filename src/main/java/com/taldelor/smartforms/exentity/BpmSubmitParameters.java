/*
 * Mutable carrier of the values sent when a form or process step is submitted, grouped by the
 * field comments into form, shared and process parts plus a control setting. It does no validation
 * or conversion, so every field may be null until a caller sets it.
 */
package com.taldelor.smartforms.exentity;

import java.util.Map;

public class BpmSubmitParameters {

	// 表单和流程都需要的字段
	private String docTitle;
	/**
	 * A boxed Double, so null means no amount was given rather than zero.
	 */
	private Double ttlAmount;
	// Form
	private String processAppId; // 业务对象ID
	private String bpdId; // 流程对象ID
	private String snapshotId;
	private String taskId; // 可空（草稿）
	private String submitNote;
	// Form / Process
	private String params;
	// Process
	private Map<String, String> nextOwners; // 下一步处理人
	private String workflowId; // 流程唯一标识

	/**
	 * nextOwners, nextNodeIds and nextOwnerNames are three separate maps; nothing in this class
	 * keeps their keys in step, so code reading them together depends on the caller filling them
	 * consistently.
	 */
	private Map<String, String> nextNodeIds; // 下一个节点ID nodeId - nextNodeId
	/**
	 * Kept apart from taskId; nothing here checks that the two refer to the same task.
	 */
	private String taskActivityBpdId; // 当前任务节点ID
	private Map<String, String> nextOwnerNames; // 下一个节点处理人姓名
	private String instanceId; // 实例Id
	// 控件
	private String rollbackGroupType; // 转移指定组/授权用户

	public String getDocTitle() {
		return docTitle;
	}

	public void setDocTitle(String docTitle) {
		this.docTitle = docTitle;
	}

	public String getBpdId() {
		return bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProcessAppId() {
		return processAppId;
	}

	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getSubmitNote() {
		return submitNote;
	}

	public void setSubmitNote(String submitNote) {
		this.submitNote = submitNote;
	}

	public String getParams() {
		return params;
	}

	/**
	 * Kept as one string with no parsing here.
	 */
	public void setParams(String params) {
		this.params = params;
	}

	public Double getTtlAmount() {
		return ttlAmount;
	}

	public void setTtlAmount(Double ttlAmount) {
		this.ttlAmount = ttlAmount;
	}

	public Map<String, String> getNextOwners() {
		return nextOwners;
	}

	/**
	 * Stores the caller's map itself, so later changes to it are visible through getNextOwners.
	 */
	public void setNextOwners(Map<String, String> nextOwners) {
		this.nextOwners = nextOwners;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public Map<String, String> getNextNodeIds() {
		return nextNodeIds;
	}

	public void setNextNodeIds(Map<String, String> nextNodeIds) {
		this.nextNodeIds = nextNodeIds;
	}

	public String getTaskActivityBpdId() {
		return taskActivityBpdId;
	}

	public void setTaskActivityBpdId(String taskActivityBpdId) {
		this.taskActivityBpdId = taskActivityBpdId;
	}

	public Map<String, String> getNextOwnerNames() {
		return nextOwnerNames;
	}

	public void setNextOwnerNames(Map<String, String> nextOwnerNames) {
		this.nextOwnerNames = nextOwnerNames;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getRollbackGroupType() {
		return rollbackGroupType;
	}

	public void setRollbackGroupType(String rollbackGroupType) {
		this.rollbackGroupType = rollbackGroupType;
	}

}
