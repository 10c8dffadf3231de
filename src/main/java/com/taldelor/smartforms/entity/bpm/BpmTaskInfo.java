/*
 * Maps one row of BPM_TASK_INFO, a stored copy of one process task together with its owning
 * instance. It holds the ids that link the task to a document, process app, definition, snapshot
 * and instance, the text states of instance and task, the assignee and the lifecycle times. The
 * annotations sit on the getters, so the provider reads and writes through the accessors. The
 * class also defines a Hibernate filter. Once a session enables it, queries on this entity return
 * only rows whose task is not finished and has Received status, and whose instance is running and
 * active.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;

/**
 * 流程任务（待办）信息
 */
@Entity
@Table(name = "BPM_TASK_INFO")
@FilterDef(name = "employeeTodosFilter")
@Filter(name = "employeeTodosFilter", condition = "TASK_STATE != 'STATE_FINISHED' and TASK_STATUS = 'Received' and INSTANCE_STATE = 'STATE_RUNNING' and INSTANCE_EXEC_STATE = 'Active'")
public class BpmTaskInfo implements Serializable {

	// Fields

	private String infoId;
	/**
	 * This is a plain string column with no mapped association. Any link to another table is made
	 * by matching values in queries.
	 */
	private String msgId;
	private String documentId;
	private String processAppId;
	private String bpdId;
	private String snapshotBpdId;
	private String instanceId;
	private String instanceName;
	/**
	 * The filter compares this column against the literal 'STATE_RUNNING'. A row appears in
	 * filtered results only if the stored text is spelled exactly that way.
	 */
	private String instanceState;
	/**
	 * The filter requires this to equal 'Active'. With INSTANCE_STATE, it narrows results to
	 * instances that are both running and active in execution.
	 */
	private String instanceExecState;
	/**
	 * This is kept as text of up to 100 characters, not a timestamp. Ordering or comparing it
	 * works on characters and matches time order only if every value uses the same fixed-width
	 * format.
	 */
	private String instanceCreateTime;
	private String taskId;
	private String taskName;
	private String nodeId;
	/**
	 * The filter keeps rows where this is not 'STATE_FINISHED'. Under SQL rules a null here makes
	 * that test unknown, so a row with no task state is dropped by the filter too.
	 */
	private String taskState;
	/**
	 * The filter requires this to equal 'Received'. A task that is not finished but has any other
	 * status is excluded.
	 */
	private String taskStatus;
	private String assignedTo;
	/**
	 * The due, start, activation and completion times are stored as strings, like
	 * instanceCreateTime. Range checks on them compare text, not time values.
	 */
	private String dueTime;
	private String startTime;
	private String activationTime;
	private String completionTime;
	private String creator;
	/**
	 * Unlike the text times above, this is a real timestamp column. It is the field to use for
	 * time-based ordering of the stored rows.
	 */
	private Timestamp createTime;

	// Property accessors

	@Id
	@Column(name = "INFO_ID", unique = true, nullable = false, length = 100)
	public String getInfoId() {
		// INFO_ID is the primary key. Two BpmTaskInfo rows for the same task differ only by this
		// id, since TASK_ID itself has no unique constraint here.
		return this.infoId;
	}

	public void setInfoId(String infoId) {
		this.infoId = infoId;
	}

	@Column(name = "MSG_ID", length = 100)
	public String getMsgId() {
		return this.msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	@Column(name = "DOCUMENT_ID", length = 100)
	public String getDocumentId() {
		return this.documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	@Column(name = "PROCESS_APP_ID", length = 100)
	public String getProcessAppId() {
		return this.processAppId;
	}

	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	@Column(name = "BPD_ID", length = 100)
	public String getBpdId() {
		return this.bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	@Column(name = "SNAPSHOT_BPD_ID", length = 100)
	public String getSnapshotBpdId() {
		return this.snapshotBpdId;
	}

	public void setSnapshotBpdId(String snapshotBpdId) {
		this.snapshotBpdId = snapshotBpdId;
	}

	@Column(name = "INSTANCE_ID", length = 100)
	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Column(name = "INSTANCE_NAME", length = 500)
	public String getInstanceName() {
		return this.instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	@Column(name = "INSTANCE_STATE", length = 100)
	public String getInstanceState() {
		return this.instanceState;
	}

	public void setInstanceState(String instanceState) {
		this.instanceState = instanceState;
	}

	@Column(name = "INSTANCE_EXEC_STATE", length = 100)
	public String getInstanceExecState() {
		return this.instanceExecState;
	}

	public void setInstanceExecState(String instanceExecState) {
		this.instanceExecState = instanceExecState;
	}

	@Column(name = "INSTANCE_CREATE_TIME", length = 100)
	public String getInstanceCreateTime() {
		return this.instanceCreateTime;
	}

	public void setInstanceCreateTime(String instanceCreateTime) {
		this.instanceCreateTime = instanceCreateTime;
	}

	@Column(name = "TASK_ID", length = 100)
	public String getTaskId() {
		return this.taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Column(name = "TASK_NAME", length = 500)
	public String getTaskName() {
		return this.taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Column(name = "NODE_ID", length = 100)
	public String getNodeId() {
		return this.nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@Column(name = "TASK_STATE", length = 100)
	public String getTaskState() {
		return this.taskState;
	}

	public void setTaskState(String taskState) {
		this.taskState = taskState;
	}

	@Column(name = "TASK_STATUS", length = 100)
	public String getTaskStatus() {
		return this.taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	@Column(name = "ASSIGNED_TO", length = 100)
	public String getAssignedTo() {
		return this.assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	@Column(name = "DUE_TIME", length = 100)
	public String getDueTime() {
		return this.dueTime;
	}

	public void setDueTime(String dueTime) {
		this.dueTime = dueTime;
	}

	@Column(name = "START_TIME", length = 100)
	public String getStartTime() {
		return this.startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	@Column(name = "ACTIVATION_TIME", length = 100)
	public String getActivationTime() {
		return this.activationTime;
	}

	public void setActivationTime(String activationTime) {
		this.activationTime = activationTime;
	}

	@Column(name = "COMPLETION_TIME", length = 100)
	public String getCompletionTime() {
		return this.completionTime;
	}

	public void setCompletionTime(String completionTime) {
		this.completionTime = completionTime;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
