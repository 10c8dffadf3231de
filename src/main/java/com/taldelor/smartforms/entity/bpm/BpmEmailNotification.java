/*
 * Holds an e-mail notification setting for one activity in BPM_EMAIL_NOTIFICATION, keyed by EN_ID.
 * It covers recipients, a title, a CLOB body, a start delay, a send interval, a repeat setting and
 * a reflection string. Unlike the Timestamp-based entities beside it, its audit times use
 * java.util.Date, so each needs @Temporal(TIMESTAMP) for JPA to map it to a timestamp column.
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
 * 流程环节邮件通知配置
 */
@Entity
@Table(name = "BPM_EMAIL_NOTIFICATION")
public class BpmEmailNotification implements Serializable {

	// Fields

	private String enId;
	private String activityId;
	private String recipients;
	private String title;
	private String content;
	private double startTime;	// 任务到达多少分钟后开始发送
	private double interval;	// 发送间隔（分钟）
	private String repeat;
	private String reflection;
	private String creator;
	private Date createTime;
	private String updateBy;
	private Date updateTime;

	// Property accessors

	@Id
	@Column(name = "EN_ID", unique = true, nullable = false, length = 100)
	public String getEnId() {
		return this.enId;
	}

	public void setEnId(String enId) {
		this.enId = enId;
	}

	@Column(name = "ACTIVITY_ID", length = 100)
	public String getActivityId() {
		return this.activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	/**
	 * All recipients share one 4000-character column; the entity does not define how entries
	 * inside it are separated.
	 */
	@Column(name = "RECIPIENTS", length = 4000)
	public String getRecipients() {
		return this.recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	@Column(name = "TITLE", length = 500)
	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The body is a CLOB, so message content has no length cap from the mapping, unlike the
	 * 500-character title.
	 */
	@Column(name = "CONTENT", columnDefinition = "CLOB")
	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * As a primitive double this value cannot be null, and a new entity starts at 0. Precision 10
	 * with scale 2 allows up to 99999999.99; for example 1.5 means ninety seconds.
	 */
	@Column(name = "START_TIME", precision = 10, scale = 2)
	public double getStartTime() {
		return this.startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	/**
	 * The property is named interval but the column is NOTIFY_INTERVAL, so JPQL uses interval
	 * while native SQL must use NOTIFY_INTERVAL.
	 */
	@Column(name = "NOTIFY_INTERVAL", precision = 10, scale = 2)
	public double getInterval() {
		return this.interval;
	}

	public void setInterval(double interval) {
		this.interval = interval;
	}

	/**
	 * Repeat is a free string of up to 50 characters, not a boolean.
	 */
	@Column(name = "REPEAT", length = 50)
	public String getRepeat() {
		return this.repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	@Column(name = "REFLECTION", length = 500)
	public String getReflection() {
		return this.reflection;
	}

	public void setReflection(String reflection) {
		this.reflection = reflection;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATE_TIME", length = 7)
	public Date getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "UPDATE_TIME", length = 7)
	public Date getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
