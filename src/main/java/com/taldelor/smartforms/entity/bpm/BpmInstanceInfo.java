/*
 * JPA entity for BPM_INSTANCE_INFO, keyed by documentId, so the table holds at most one row per
 * document. Each row ties a document to an app and a BPM process instance and caches the
 * instance's name, first task, definition ids, task count, times and state flags. Mapping
 * annotations sit on the getters, so every value passes through these accessors. The failure
 * message is transient and is never written to the table.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 流程文档实例信息
 */
@Entity
@Table(name = "BPM_INSTANCE_INFO")
public class BpmInstanceInfo implements Serializable {

	// Fields

	private String documentId;
	private String appId;
	/**
	 * Only documentId carries a unique constraint in this mapping; the instance id column declares
	 * none.
	 */
	private String instanceId;
	private String instanceName;
	private String firstTaskId;
	private String snapshotBpdId;
	private String bpdId;
	private String bpdName;
	private String processAppId;
	/**
	 * Boxed Integer, so an unset count stays null rather than 0; with precision 8 and scale 0 the
	 * column holds whole numbers of up to eight digits, for example 99999999.
	 */
	private Integer taskAmount;
	/**
	 * The due, start and last-modified times are kept as text of up to 100 characters, not as
	 * timestamps. Ordering or comparing them in a query is therefore done character by character,
	 * and their format is whatever the writer supplies.
	 */
	private String dueTime;
	private String startTime;
	private String lastModifiedTime;
	private String instanceState;
	private String instanceExecState;
	/**
	 * A flag held as a string of up to 50 characters; this class checks no values, so null is
	 * possible alongside whatever values writers use.
	 */
	private String isDraft;
	private String isArchived;	// yes/no
	private String failedMsg;	// 实例运行错误信息（取自BPM）
	private String creator;
	private Timestamp createTime;
	private String updateBy;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "DOCUMENT_ID", unique = true, nullable = false, length = 100)
	public String getDocumentId() {
		return this.documentId;
	}

	/**
	 * Must be set before persisting. The key is non-null and unique with no generator declared, so
	 * saving a second row for the same document id collides with the existing one.
	 */
	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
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

	@Column(name = "FIRST_TASK_ID", length = 100)
	public String getFirstTaskId() {
		return this.firstTaskId;
	}

	public void setFirstTaskId(String firstTaskId) {
		this.firstTaskId = firstTaskId;
	}

	@Column(name = "SNAPSHOT_BPD_ID", length = 100)
	public String getSnapshotBpdId() {
		return this.snapshotBpdId;
	}

	public void setSnapshotBpdId(String snapshotBpdId) {
		this.snapshotBpdId = snapshotBpdId;
	}

	@Column(name = "BPD_ID", length = 100)
	public String getBpdId() {
		return this.bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	@Column(name = "BPD_NAME", length = 500)
	public String getBpdName() {
		return this.bpdName;
	}

	public void setBpdName(String bpdName) {
		this.bpdName = bpdName;
	}

	@Column(name = "PROCESS_APP_ID", length = 100)
	public String getProcessAppId() {
		return this.processAppId;
	}

	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	/**
	 * Precision 8 and scale 0 describe an integer column; this only shapes generated DDL and does
	 * not validate values in Java.
	 */
	@Column(name = "TASK_AMOUNT", precision = 8, scale = 0)
	public Integer getTaskAmount() {
		return this.taskAmount;
	}

	public void setTaskAmount(Integer taskAmount) {
		this.taskAmount = taskAmount;
	}

	/**
	 * Plain text column, unlike CREATE_TIME and UPDATE_TIME further down, which are Timestamps.
	 */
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

	@Column(name = "LAST_MODIFIED_TIME", length = 100)
	public String getLastModifiedTime() {
		return this.lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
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

	@Column(name = "IS_DRAFT", length = 50)
	public String getIsDraft() {
		return this.isDraft;
	}

	public void setIsDraft(String isDraft) {
		this.isDraft = isDraft;
	}

	@Column(name = "IS_ARCHIVED", length = 50)
	public String getIsArchived() {
		return this.isArchived;
	}

	public void setIsArchived(String isArchived) {
		this.isArchived = isArchived;
	}

	/**
	 * Transient, so an error message copied here never reaches the table and is null again on the
	 * next load.
	 */
	@Transient
	public String getFailedMsg() {
		return this.failedMsg;
	}

	public void setFailedMsg(String failedMsg) {
		this.failedMsg = failedMsg;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * The audit times are real Timestamps, set by the caller, while the instance's own start and
	 * due times above are strings.
	 */
	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
