/*
 * JPA entity for BPM_OVER_SIGN_RECORD. Each row, keyed by recordId, records one user added as an
 * extra signer on a task: the task and activity, who added them, who was added, and an on/off
 * status. roundId is not unique, so several rows can share one round. Mapping annotations are on
 * the getters.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 加签记录
 */
@Entity
@Table(name = "BPM_OVER_SIGN_RECORD")
public class BpmOverSignRecord implements Serializable {

	// Fields

	private String recordId;
	/**
	 * No unique constraint, so every record of the same round carries the same value and can be
	 * fetched together by it.
	 */
	private String roundId;
	private String documentId;
	private String appId;
	private String instanceId;
	private String taskId;
	private String activityBpdId;
	private String fromUserId;
	private String fromUserName;
	/**
	 * A column of only 100 characters, the same width as FROM_USER_ID, unlike the 4000-character
	 * receiver column of the exchange record.
	 */
	private String toUserId;
	private String toUserName;
	/**
	 * Stored as text of up to 50 characters, so checks must compare strings; this class rejects no
	 * other value, null included.
	 */
	private String status;	// on/off
	private Timestamp createTime;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "RECORD_ID", unique = true, nullable = false, length = 100)
	public String getRecordId() {
		return this.recordId;
	}

	/**
	 * Must be set before persisting, since the key is non-null and unique and no generator is
	 * declared here.
	 */
	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	@Column(name = "ROUND_ID", length = 100)
	public String getRoundId() {
		return this.roundId;
	}

	public void setRoundId(String roundId) {
		this.roundId = roundId;
	}

	@Column(name = "DOCUMENT_ID", length = 100)
	public String getDocumentId() {
		return this.documentId;
	}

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

	@Column(name = "TASK_ID", length = 100)
	public String getTaskId() {
		return this.taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Column(name = "ACTIVITY_BPD_ID", length = 100)
	public String getActivityBpdId() {
		return this.activityBpdId;
	}

	public void setActivityBpdId(String activityBpdId) {
		this.activityBpdId = activityBpdId;
	}

	@Column(name = "FROM_USER_ID", length = 100)
	public String getFromUserId() {
		return this.fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	@Column(name = "FROM_USER_NAME", length = 200)
	public String getFromUserName() {
		return this.fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	@Column(name = "TO_USER_ID", length = 100)
	public String getToUserId() {
		return this.toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	@Column(name = "TO_USER_NAME", length = 200)
	public String getToUserName() {
		return this.toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	@Column(name = "STATUS", length = 50)
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	/**
	 * Unlike the exchange record, this entity keeps an update time, which the caller must set
	 * whenever a change such as the status is saved.
	 */
	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
