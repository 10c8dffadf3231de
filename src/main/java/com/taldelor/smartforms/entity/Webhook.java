/*
 * Maps one row of WEBHOOK, a push subscription, to a JPA entity accessed through its getters. Its
 * flags and kinds are all kept as short strings rather than booleans or enums, so the entity
 * accepts any text and leaves interpretation to its readers. A subscription is scoped by form and
 * application ids and tied to a subscriber by both id and account name, all plain strings with no
 * mapped associations.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * WebHook订阅
 */
@Entity
@Table(name = "WEBHOOK")
public class Webhook implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** WebHook ID */
	private String hookId;
	/** 订阅类型: 0流程 1通知 */
	private String hookType;
	/** 通知类型名称 */
	private String hookTypeName;
	/** 响应类型: 0文字 1markdown 其它透传 */
	private String type;
	/** 推送地址 */
	private String url;
	/** 是否启用: true/false */
	private String state;
	/** 生效时间(HQL中写作TriggerTime) */
	private Timestamp triggerTime;
	/** 表单ID */
	private String formId;
	/** 应用ID */
	private String appId;
	/** 订阅人ID */
	private String empNum;
	/** 订阅人账号 */
	private String empName;
	/** 推送人 */
	private String pusher;
	/** 创建人 */
	private String creator;
	/** 创建时间 */
	private Timestamp createTime;
	/** 更新人 */
	private String updateBy;
	/** 更新时间 */
	private Timestamp updateTime;

	// Constructors
	/** default constructor */
	public Webhook() {
	}

	// Property accessors
	@Id
	@Column(name = "HOOK_ID", unique = true, nullable = false, length = 100)
	public String getHookId() {
		return this.hookId;
	}

	/**
	 * Assigned key: no generator is declared, so callers supply the id.
	 */
	public void setHookId(String hookId) {
		this.hookId = hookId;
	}

	/**
	 * Code strings are limited to 10 characters; the single-digit codes fit, but nothing here
	 * rejects other values.
	 */
	@Column(name = "HOOK_TYPE", length = 10)
	public String getHookType() {
		return this.hookType;
	}

	public void setHookType(String hookType) {
		this.hookType = hookType;
	}

	@Column(name = "HOOK_TYPE_NAME", length = 200)
	public String getHookTypeName() {
		return this.hookTypeName;
	}

	public void setHookTypeName(String hookTypeName) {
		this.hookTypeName = hookTypeName;
	}

	@Column(name = "TYPE", length = 10)
	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Push addresses up to 1000 characters fit; the entity stores the address as given without
	 * parsing it.
	 */
	@Column(name = "URL", length = 1000)
	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Stored as text rather than a boolean, so an unset state is null, which is distinct from
	 * false, and no check in this class limits it to the two listed words.
	 */
	@Column(name = "STATE", length = 10)
	public String getState() {
		return this.state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * SQL must name this column TRIGGERTIME, without the underscore that the other multi-word
	 * columns use.
	 */
	@Column(name = "TRIGGERTIME", length = 7)
	public Timestamp getTriggerTime() {
		return this.triggerTime;
	}

	public void setTriggerTime(Timestamp triggerTime) {
		this.triggerTime = triggerTime;
	}

	@Column(name = "FORM_ID", length = 100)
	public String getFormId() {
		return this.formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "EMP_NUM", length = 100)
	public String getEmpNum() {
		return this.empNum;
	}

	public void setEmpNum(String empNum) {
		this.empNum = empNum;
	}

	@Column(name = "EMP_NAME", length = 200)
	public String getEmpName() {
		return this.empName;
	}

	public void setEmpName(String empName) {
		this.empName = empName;
	}

	@Column(name = "PUSHER", length = 200)
	public String getPusher() {
		return this.pusher;
	}

	public void setPusher(String pusher) {
		this.pusher = pusher;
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
