/*
 * JPA entity that keeps each message pushed by the BPM system as received. Each row in
 * BPM_ORIGINAL_PUSH_MSG is keyed by msgId and holds the raw body, the instance it concerns, a
 * client type, two separate status columns, and create and update times.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * BPM推送的原始消息
 */
@Entity
@Table(name = "BPM_ORIGINAL_PUSH_MSG")
public class BpmOriginalPushMsg implements Serializable {

	// Fields

	private String msgId;
	private String msgBody;	// mon:monitorEvent消息XML
	private String instanceId;
	/**
	 * status and processStatus are independent columns of up to 50 characters each; neither has
	 * its values enforced here.
	 */
	private String status;
	private String clientType;
	private String processStatus;
	private Timestamp createTime;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "MSG_ID", unique = true, nullable = false, length = 100)
	public String getMsgId() {
		return this.msgId;
	}

	/**
	 * No generator is declared, so the message id must be set before saving, and a repeated id
	 * collides on the key.
	 */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	@Column(name = "MSG_BODY", columnDefinition = "CLOB")
	public String getMsgBody() {
		return this.msgBody;
	}

	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}

	@Column(name = "INSTANCE_ID", length = 100)
	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Column(name = "STATUS", length = 50)
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Column(name = "CLIENT_TYPE", length = 50)
	public String getClientType() {
		return this.clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	@Column(name = "PROCESS_STATUS", length = 50)
	public String getProcessStatus() {
		return this.processStatus;
	}

	public void setProcessStatus(String processStatus) {
		this.processStatus = processStatus;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
