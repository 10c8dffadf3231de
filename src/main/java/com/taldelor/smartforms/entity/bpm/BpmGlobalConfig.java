/*
 * Holds BPM connection and feature settings in BPM_GLOBAL_CONFIG, keyed by CONFIG_ID, with a
 * CONFIG_TYPE and a status per row. A row carries the server and API hosts, the admin account name
 * and password, the login type and client timeout, the forms host and web context, the scheduler
 * host and two switch strings. The admin e-mail is the only @Transient property: it is never
 * written and is null after a load until something sets it. Annotations sit on getters, so JPA
 * persists through them.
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
 * BPM全局配置
 */
@Entity
@Table(name = "BPM_GLOBAL_CONFIG")
public class BpmGlobalConfig implements Serializable {

	// Fields

	private String configId;
	private String configType;
	private String configStatus;	// on/off
	private String bpmServerHost;
	private String bpmApiHost;
	private String bpmAdminName;
	private String bpmAdminPsw;
	private String bpmAdminEmail;	// 取自管理员员工信息
	private String bpmLoginType;	// tai/basic
	private Integer bpmClientTimeout;
	private String bpmformsHost;
	private String bpmformsWebContext;
	private String schedulerHost;
	private String pushWebhook;	// enabled/disabled
	private String psubMsg;	// enabled/disabled
	private Timestamp createTime;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "CONFIG_ID", unique = true, nullable = false, length = 100)
	public String getConfigId() {
		return this.configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	@Column(name = "CONFIG_TYPE", length = 50)
	public String getConfigType() {
		return this.configType;
	}

	public void setConfigType(String configType) {
		this.configType = configType;
	}

	/**
	 * Stored as free text of up to 50 characters; the entity does not restrict it to the values
	 * noted on the field.
	 */
	@Column(name = "CONFIG_STATUS", length = 50)
	public String getConfigStatus() {
		return this.configStatus;
	}

	public void setConfigStatus(String configStatus) {
		this.configStatus = configStatus;
	}

	/**
	 * Host values get up to 500 characters each, which leaves room for a full base address with a
	 * path.
	 */
	@Column(name = "BPM_SERVER_HOST", length = 500)
	public String getBpmServerHost() {
		return this.bpmServerHost;
	}

	public void setBpmServerHost(String bpmServerHost) {
		this.bpmServerHost = bpmServerHost;
	}

	@Column(name = "BPM_API_HOST", length = 500)
	public String getBpmApiHost() {
		return this.bpmApiHost;
	}

	public void setBpmApiHost(String bpmApiHost) {
		this.bpmApiHost = bpmApiHost;
	}

	@Column(name = "BPM_ADMIN_NAME", length = 100)
	public String getBpmAdminName() {
		return this.bpmAdminName;
	}

	public void setBpmAdminName(String bpmAdminName) {
		this.bpmAdminName = bpmAdminName;
	}

	@Column(name = "BPM_ADMIN_PSW", length = 200)
	public String getBpmAdminPsw() {
		return this.bpmAdminPsw;
	}

	public void setBpmAdminPsw(String bpmAdminPsw) {
		this.bpmAdminPsw = bpmAdminPsw;
	}

	/**
	 * Saving a config never stores this e-mail, so it must be set again on each loaded instance
	 * that needs it.
	 */
	@Transient
	public String getBpmAdminEmail() {
		return this.bpmAdminEmail;
	}

	public void setBpmAdminEmail(String bpmAdminEmail) {
		this.bpmAdminEmail = bpmAdminEmail;
	}

	/**
	 * The login type is a string column, so matching it against the noted values is a string
	 * comparison.
	 */
	@Column(name = "BPM_LOGIN_TYPE", length = 50)
	public String getBpmLoginType() {
		return this.bpmLoginType;
	}

	public void setBpmLoginType(String bpmLoginType) {
		this.bpmLoginType = bpmLoginType;
	}

	/**
	 * Being an Integer, the timeout loads as null when the column is empty, unlike a primitive.
	 * Precision 8 with scale 0 allows whole numbers up to 99999999.
	 */
	@Column(name = "BPM_CLIENT_TIMEOUT", precision = 8, scale = 0)
	public Integer getBpmClientTimeout() {
		return this.bpmClientTimeout;
	}

	public void setBpmClientTimeout(Integer bpmClientTimeout) {
		this.bpmClientTimeout = bpmClientTimeout;
	}

	@Column(name = "BPMFORMS_HOST", length = 500)
	public String getBpmformsHost() {
		return this.bpmformsHost;
	}

	public void setBpmformsHost(String bpmformsHost) {
		this.bpmformsHost = bpmformsHost;
	}

	/**
	 * The web context is stored apart from the forms host, so the two parts are joined outside
	 * this entity.
	 */
	@Column(name = "BPMFORMS_WEB_CONTEXT", length = 200)
	public String getBpmformsWebContext() {
		return this.bpmformsWebContext;
	}

	public void setBpmformsWebContext(String bpmformsWebContext) {
		this.bpmformsWebContext = bpmformsWebContext;
	}

	@Column(name = "SCHEDULER_HOST", length = 500)
	public String getSchedulerHost() {
		return this.schedulerHost;
	}

	public void setSchedulerHost(String schedulerHost) {
		this.schedulerHost = schedulerHost;
	}

	/**
	 * The switch is a string, not a boolean, so code must compare it against the exact text noted
	 * on the field, such as "enabled".
	 */
	@Column(name = "PUSH_WEBHOOK", length = 50)
	public String getPushWebhook() {
		return this.pushWebhook;
	}

	public void setPushWebhook(String pushWebhook) {
		this.pushWebhook = pushWebhook;
	}

	/**
	 * Like pushWebhook, this switch is a 50-character string rather than a flag.
	 */
	@Column(name = "PSUB_MSG", length = 50)
	public String getPsubMsg() {
		return this.psubMsg;
	}

	public void setPsubMsg(String psubMsg) {
		this.psubMsg = psubMsg;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	/**
	 * Update time is an ordinary column; nothing in this entity sets it automatically when a row
	 * changes.
	 */
	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
