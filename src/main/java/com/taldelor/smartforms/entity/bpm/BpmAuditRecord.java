/*
 * Stores one approval record per row of BPM_AUDIT_RECORD, keyed by RECORD_ID. Each row links an
 * action to its app, document, process instance, task, task node and flow record by plain id
 * strings, with no JPA relationships. It keeps an acting user and an agent user as separate id and
 * name pairs, and holds arrival, submit and due times alongside the result and note. All mapping
 * annotations sit on the getters, so JPA uses property access: every getter and setter pair here
 * is persisted, and a new getter without @Transient would become a column.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 审批记录（审批意见）
 */
@Entity
@Table(name = "BPM_AUDIT_RECORD")
public class BpmAuditRecord implements Serializable {

	// Fields

	private String recordId;
	private String appId;
	private String documentId;
	private String instanceId;
	private String taskId;
	private String taskName;
	private String taskNodeId;
	private String instanceExchnageRecordId;	// 流转记录ID
	private String ipAddress;
	private String actionUserId;
	private String actionUserName;
	private String agentUserId;
	private String agentUserName;
	private String actionResult;
	private String note;	// 审批意见
	private String noteType;
	private String resultType;
	private Timestamp arrivalTime;
	private Timestamp submitTime;
	private Timestamp dueTime;
	private String creator;
	private Timestamp createTime;

	// Property accessors

	@Id
	@Column(name = "RECORD_ID", unique = true, nullable = false, length = 100)
	public String getRecordId() {
		return this.recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "DOCUMENT_ID", length = 100)
	public String getDocumentId() {
		return this.documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	@Column(name = "INSTANCE_ID", length = 100)
	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Column(name = "TASK_ID", length = 100)
	public String getTaskId() {
		return this.taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * Column lengths shape the generated VARCHAR size only. JPA does not trim or check values
	 * against them, so the database decides what happens to a longer string.
	 */
	@Column(name = "TASK_NAME", length = 500)
	public String getTaskName() {
		return this.taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Column(name = "TASK_NODE_ID", length = 100)
	public String getTaskNodeId() {
		return this.taskNodeId;
	}

	public void setTaskNodeId(String taskNodeId) {
		this.taskNodeId = taskNodeId;
	}

	/**
	 * The column name must stay spelled exactly as INSTANCE_EXCHNAGE_RECORD_ID to match the table.
	 * JPQL refers to the property as instanceExchnageRecordId, the name taken from the getter.
	 */
	@Column(name = "INSTANCE_EXCHNAGE_RECORD_ID", length = 100)
	public String getInstanceExchnageRecordId() {
		return this.instanceExchnageRecordId;
	}

	public void setInstanceExchnageRecordId(String instanceExchnageRecordId) {
		this.instanceExchnageRecordId = instanceExchnageRecordId;
	}

	@Column(name = "IP_ADDRESS", length = 100)
	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Column(name = "ACTION_USER_ID", length = 100)
	public String getActionUserId() {
		return this.actionUserId;
	}

	public void setActionUserId(String actionUserId) {
		this.actionUserId = actionUserId;
	}

	/**
	 * User names get 200 characters while user ids get 100, so a name can be longer than an id.
	 */
	@Column(name = "ACTION_USER_NAME", length = 200)
	public String getActionUserName() {
		return this.actionUserName;
	}

	public void setActionUserName(String actionUserName) {
		this.actionUserName = actionUserName;
	}

	@Column(name = "AGENT_USER_ID", length = 100)
	public String getAgentUserId() {
		return this.agentUserId;
	}

	public void setAgentUserId(String agentUserId) {
		this.agentUserId = agentUserId;
	}

	@Column(name = "AGENT_USER_NAME", length = 200)
	public String getAgentUserName() {
		return this.agentUserName;
	}

	public void setAgentUserName(String agentUserName) {
		this.agentUserName = agentUserName;
	}

	/**
	 * The result text is a free string of up to 2000 characters, not a code, so comparisons on it
	 * are string comparisons.
	 */
	@Column(name = "ACTION_RESULT", length = 2000)
	public String getActionResult() {
		return this.actionResult;
	}

	public void setActionResult(String actionResult) {
		this.actionResult = actionResult;
	}

	/**
	 * At 4000 characters this is the widest plain string column in the record; note text above
	 * that does not fit.
	 */
	@Column(name = "NOTE", length = 4000)
	public String getNote() {
		return this.note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Column(name = "NOTE_TYPE", length = 50)
	public String getNoteType() {
		return this.noteType;
	}

	public void setNoteType(String noteType) {
		this.noteType = noteType;
	}

	@Column(name = "RESULT_TYPE", length = 50)
	public String getResultType() {
		return this.resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	/**
	 * Arrival, submit and due times are independent nullable columns. The entity sets no order
	 * between them, so each caller must set each one itself.
	 */
	@Column(name = "ARRIVAL_TIME", length = 7)
	public Timestamp getArrivalTime() {
		return this.arrivalTime;
	}

	public void setArrivalTime(Timestamp arrivalTime) {
		this.arrivalTime = arrivalTime;
	}

	@Column(name = "SUBMIT_TIME", length = 7)
	public Timestamp getSubmitTime() {
		return this.submitTime;
	}

	public void setSubmitTime(Timestamp submitTime) {
		this.submitTime = submitTime;
	}

	@Column(name = "DUE_TIME", length = 7)
	public Timestamp getDueTime() {
		return this.dueTime;
	}

	public void setDueTime(Timestamp dueTime) {
		this.dueTime = dueTime;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * As with the other timestamps here, length 7 has no effect on a non-string column.
	 */
	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
