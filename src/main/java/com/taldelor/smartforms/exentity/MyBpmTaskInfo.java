/*
 * Serializable row for a user's task list that combines task fields, process instance fields,
 * document fields, the process name and two creation times. Every field is a plain property with a
 * getter and setter, and nothing is validated or derived inside the class.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 我的待办任务（由BpmTaskInfo复制属性，并补充文档和流程信息）
 */
public class MyBpmTaskInfo implements Serializable {

	private String infoId;
	private String taskId; // 任务ID
	private String taskName; // 任务名称
	/**
	 * taskState and taskStatus are two separate strings; setting one does not constrain or change
	 * the other.
	 */
	private String taskState; // 任务状态
	private String taskStatus; // 任务阶段
	private String assignedTo; // 处理人工号
	private String nodeId; // 任务节点ID
	private String instanceId; // 流程实例ID
	private String instanceName; // 流程实例名
	private String instanceState; // 流程实例状态
	private String instanceExecState; // 流程实例执行状态
	/**
	 * processAppId is the process application id, while appId further down is the form application
	 * id; the two are held apart and may differ.
	 */
	private String processAppId; // 应用ID
	private String bpdId; // 流程模型ID
	/**
	 * This may be blank; elsewhere in this code a blank snapshot id stands for the default
	 * snapshot.
	 */
	private String snapshotBpdId; // 模型版本号
	private String documentId; // 文档ID
	/**
	 * The task creation time is a java.sql.Timestamp, whereas instanceCreateTime is already a
	 * formatted string, so one of them must be converted before the two can be compared.
	 */
	private Timestamp createTime; // 任务创建时间
	private String appId; // 表单应用ID
	private String creatorName; // 文档创建人
	private String docTitle; // 文档标题
	private String bpdName; // 流程名称
	private String instanceCreateTime; // 实例创建时间（yyyy-MM-dd HH:mm:ss）

	public String getInfoId() {
		return infoId;
	}

	public void setInfoId(String infoId) {
		this.infoId = infoId;
	}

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

	public String getTaskState() {
		return taskState;
	}

	public void setTaskState(String taskState) {
		this.taskState = taskState;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getInstanceState() {
		return instanceState;
	}

	public void setInstanceState(String instanceState) {
		this.instanceState = instanceState;
	}

	public String getInstanceExecState() {
		return instanceExecState;
	}

	public void setInstanceExecState(String instanceExecState) {
		this.instanceExecState = instanceExecState;
	}

	public String getProcessAppId() {
		return processAppId;
	}

	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	public String getBpdId() {
		return bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	public String getSnapshotBpdId() {
		return snapshotBpdId;
	}

	public void setSnapshotBpdId(String snapshotBpdId) {
		this.snapshotBpdId = snapshotBpdId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	/**
	 * The getter returns the stored Timestamp object itself, which is mutable, so a caller that
	 * changes it changes this record too.
	 */
	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getDocTitle() {
		return docTitle;
	}

	public void setDocTitle(String docTitle) {
		this.docTitle = docTitle;
	}

	public String getBpdName() {
		return bpdName;
	}

	public void setBpdName(String bpdName) {
		this.bpdName = bpdName;
	}

	public String getInstanceCreateTime() {
		return instanceCreateTime;
	}

	public void setInstanceCreateTime(String instanceCreateTime) {
		this.instanceCreateTime = instanceCreateTime;
	}

}
