/*
 * JPA entity for BPM_ORIGINAL_PUSH_MSG_LOG, holding only a message id and a creation time. MSG_ID
 * is the primary key, so each id can appear once, and inserting a second row with an id already
 * present fails on the key constraint.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * BPM推送消息日志
 */
@Entity
@Table(name = "BPM_ORIGINAL_PUSH_MSG_LOG")
public class BpmOriginalPushMsgLog implements Serializable {

	// Fields

	private String msgId;
	private Timestamp createTime;

	// Property accessors

	@Id
	@Column(name = "MSG_ID", unique = true, nullable = false, length = 100)
	public String getMsgId() {
		return this.msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
