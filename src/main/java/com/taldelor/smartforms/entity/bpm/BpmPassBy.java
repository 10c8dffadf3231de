/*
 * JPA entity for BPM_PASS_BY. Each row, keyed by passById, records one circulation of a document
 * from one user to another at a given task, with a note and a read flag. Only a creator and a
 * creation time are kept, with no update columns, so later changes such as marking the row read
 * leave no time stamp in this table.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 传阅记录
 */
@Entity
@Table(name = "BPM_PASS_BY")
public class BpmPassBy implements Serializable {

	// Fields

	private String passById;
	private String documentId;
	private String instanceId;
	private String taskId;
	private String taskName;
	private String fromUserId;
	private String fromUserName;
	private String toUserId;
	private String toUserName;
	/**
	 * Up to 4000 characters of free text.
	 */
	private String note;
	/**
	 * A string rather than a boolean, so null is a third state that readers must treat explicitly.
	 */
	private String isRead;	// yes/no
	private String creator;
	private Timestamp createTime;

	// Property accessors

	@Id
	@Column(name = "PASS_BY_ID", unique = true, nullable = false, length = 100)
	public String getPassById() {
		return this.passById;
	}

	/**
	 * No generator is declared, so the id must be set before saving, and a repeated value collides
	 * on the unique key.
	 */
	public void setPassById(String passById) {
		this.passById = passById;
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

	@Column(name = "TASK_NAME", length = 500)
	public String getTaskName() {
		return this.taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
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

	/**
	 * A single receiver per row, within a 100-character column.
	 */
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

	@Column(name = "NOTE", length = 4000)
	public String getNote() {
		return this.note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Column(name = "IS_READ", length = 50)
	public String getIsRead() {
		return this.isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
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
