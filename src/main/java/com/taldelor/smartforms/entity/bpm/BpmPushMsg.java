/*
 * Maps one row of BPM_PUSH_MSG: a reminder record keyed by a string message id, linked by plain id
 * strings to a process snapshot, an instance and an activity, with a numeric status and a creation
 * time. The mapping annotations sit on the getters, so JPA uses property access and reads and
 * writes each column through these accessors. Renaming a getter therefore changes the mapped
 * property.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * 流程提醒
 */
@Entity
@Table(name = "BPM_PUSH_MSG")
public class BpmPushMsg implements Serializable {

	// Fields

	private String msgId;
	private String snapshotId;
	private String instanceId;
	private String activityBpdId;
	/**
	 * Precision 8 with scale 0 maps this to a whole-number column. The boxed Integer allows the
	 * row to hold null where no status is set.
	 */
	private Integer status;
	private Date createTime;

	// Property accessors

	@Id
	@Column(name = "MSG_ID", unique = true, nullable = false, length = 100)
	public String getMsgId() {
		return this.msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	@Column(name = "SNAPSHOT_ID", length = 100)
	public String getSnapshotId() {
		return this.snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	@Column(name = "INSTANCE_ID", length = 100)
	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Column(name = "ACTIVITY_BPD_ID", length = 100)
	public String getActivityBpdId() {
		return this.activityBpdId;
	}

	public void setActivityBpdId(String activityBpdId) {
		this.activityBpdId = activityBpdId;
	}

	@Column(name = "STATUS", precision = 8, scale = 0)
	public Integer getStatus() {
		return this.status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATE_TIME", length = 7)
	public Date getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
