/*
 * JPA entity for table BPM_INSTANCE_SYNC_ERRMAIL, where each row is a queued error mail that pairs
 * a signal id and an instance id with a task count, a creation time and a send flag. The table
 * declares index IDX_ERRMAIL_BYINSTID on INSTANCE_ID to serve lookups by instance, and annotations
 * on the fields give field access.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * @func 同步流程跟其他数据表对于数组，同步失败邮件队列entity
 */
@Entity
@Table(name = "BPM_INSTANCE_SYNC_ERRMAIL",  indexes = {
        @Index(name = "IDX_ERRMAIL_BYINSTID", columnList = "INSTANCE_ID") })
public class BpmInstanceSyncErrmail implements Serializable{
	// Caller-assigned string key; no generator is declared.
	@Id
	@Column(name = "SIGNAL_ERRMAIL_ID", unique = true, nullable = false, length = 100)
	private String signalErrmailId;
	@Column(name = "SIGNAL_ID", length = 100)
	private String signalId;
    // Nullable and not unique, so several queued mails may share one instance id.
    @Column(name = "INSTANCE_ID",length = 100)
    private String instanceId;
    @Column(name = "TASK_COUNT", precision = 7, scale = 0)
    private Integer taskCount;
    @Column(name = "CREATE_TIME",length = 7)
    private Timestamp createTime;
    // Send state is free text of up to 50 characters rather than a boolean, and it stays null
    // until a caller assigns a value.
    @Column(name = "IS_SEND",length = 50)
    private String isSend;
	public String getSignalErrmailId() {
		return signalErrmailId;
	}
	public void setSignalErrmailId(String signalErrmailId) {
		this.signalErrmailId = signalErrmailId;
	}
	public String getSignalId() {
		return signalId;
	}
	public void setSignalId(String signalId) {
		this.signalId = signalId;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public Integer getTaskCount() {
		return taskCount;
	}
	public void setTaskCount(Integer taskCount) {
		this.taskCount = taskCount;
	}
	public Timestamp getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
	public String getIsSend() {
		return isSend;
	}
	public void setIsSend(String isSend) {
		this.isSend = isSend;
	}
}
