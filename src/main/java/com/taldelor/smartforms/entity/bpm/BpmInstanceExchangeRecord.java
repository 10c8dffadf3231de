/*
 * JPA entity for one row of BPM_INSTANCE_EXCHANGE_RECORD, a single hand-over inside a process
 * instance. Each row records who sent it and who received it, the source and target nodes, and the
 * task, document, app and snapshot it belongs to. The mapping annotations sit on the getters, so
 * the provider reads and writes every value through these accessors rather than through the
 * fields. Two nickname properties are transient and live only in memory, so callers that show them
 * must fill them after each load.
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
 * 流程实例流转记录
 */
@Entity
@Table(name = "BPM_INSTANCE_EXCHANGE_RECORD")
public class BpmInstanceExchangeRecord implements Serializable {

	// Fields

	private String recordId;
	private String documentId;
	private String appId;
	private String instanceId;
	private String snapshotId;
	private String taskId;
	private String taskName;
	/**
	 * Free text of up to 50 characters; nothing in this class limits which exchange types may be
	 * stored.
	 */
	private String exchangeType;
	private String srcNodeId;
	private String targetNodeId;
	private String fromUserId;
	private String fromUserName;
	private String fromUserNickName;
	/**
	 * The joined list must fit the 4000-character column as a whole; for example "a;b;c" uses 5
	 * characters, separators included.
	 */
	private String toUserId;	// 接收人，多个以分号分隔
	private String toUserName;
	private String toUserNickName;
	private String description;
	private String ipAddress;
	private String creator;
	/**
	 * Nothing in this class sets this time, so the caller must assign it before saving or the
	 * column stays null.
	 */
	private Timestamp createTime;

	// Property accessors

	@Id
	@Column(name = "RECORD_ID", unique = true, nullable = false, length = 100)
	public String getRecordId() {
		return this.recordId;
	}

	/**
	 * Set this before the record is persisted. The id column is non-null and unique, and no
	 * generator is declared here, so the provider stores exactly this value, and a value already
	 * in the table collides with the existing row.
	 */
	public void setRecordId(String recordId) {
		this.recordId = recordId;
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

	@Column(name = "SNAPSHOT_ID", length = 100)
	public String getSnapshotId() {
		return this.snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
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

	@Column(name = "EXCHANGE_TYPE", length = 50)
	public String getExchangeType() {
		return this.exchangeType;
	}

	public void setExchangeType(String exchangeType) {
		this.exchangeType = exchangeType;
	}

	@Column(name = "SRC_NODE_ID", length = 100)
	public String getSrcNodeId() {
		return this.srcNodeId;
	}

	public void setSrcNodeId(String srcNodeId) {
		this.srcNodeId = srcNodeId;
	}

	@Column(name = "TARGET_NODE_ID", length = 100)
	public String getTargetNodeId() {
		return this.targetNodeId;
	}

	public void setTargetNodeId(String targetNodeId) {
		this.targetNodeId = targetNodeId;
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

	@Transient
	public String getFromUserNickName() {
		return this.fromUserNickName;
	}

	public void setFromUserNickName(String fromUserNickName) {
		this.fromUserNickName = fromUserNickName;
	}

	/**
	 * At 4000 characters this column is far wider than the single-sender FROM_USER_ID column of
	 * 100, which leaves room for a list of several receiver ids.
	 */
	@Column(name = "TO_USER_ID", length = 4000)
	public String getToUserId() {
		return this.toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	@Column(name = "TO_USER_NAME", length = 4000)
	public String getToUserName() {
		return this.toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	/**
	 * Like the sender nickname, this one is never stored, so it must be filled again after every
	 * load.
	 */
	@Transient
	public String getToUserNickName() {
		return this.toUserNickName;
	}

	public void setToUserNickName(String toUserNickName) {
		this.toUserNickName = toUserNickName;
	}

	@Column(name = "DESCRIPTION", length = 4000)
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "IP_ADDRESS", length = 100)
	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Stored as a Timestamp, so queries can compare and sort it as a time rather than as text.
	 */
	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
