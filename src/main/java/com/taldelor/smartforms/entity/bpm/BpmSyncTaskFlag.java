/*
 * Maps one row of BPM_SYNC_TASK_FLAG. Each row is a switch that records, for one document,
 * instance and task, whether syncing is on. It also carries create and update audit fields. The
 * annotations sit on the getters, so JPA goes through these accessors. None of the audit values
 * are filled in by this class: the creator, the update user and both timestamps stay null unless
 * the caller sets them before saving.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 任务同步标记
 */
@Entity
@Table(name = "BPM_SYNC_TASK_FLAG")
public class BpmSyncTaskFlag implements Serializable {

	// Fields

	private String flagId;
	private String documentId;
	private String instanceId;
	private String taskId;
	/**
	 * The column allows up to 50 characters. The class accepts any string here, so the agreed
	 * values have to be kept by the code that writes them.
	 */
	private String syncStatus;	// on/off
	private String creator;
	private Timestamp createTime;
	/**
	 * The update fields are separate from creator and createTime, so changing a flag leaves the
	 * creation audit intact. Callers set both update fields themselves on each change.
	 */
	private String updateBy;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "FLAG_ID", unique = true, nullable = false, length = 100)
	public String getFlagId() {
		return this.flagId;
	}

	public void setFlagId(String flagId) {
		this.flagId = flagId;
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

	@Column(name = "SYNC_STATUS", length = 50)
	public String getSyncStatus() {
		return this.syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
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
