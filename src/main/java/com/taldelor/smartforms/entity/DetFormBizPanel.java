/*
 * Maps each DET_FORM_BIZ_PANEL row to a JPA entity keyed by a panel id, with annotations on the
 * getters. APP_ID and FORM_ID are plain strings with no declared relation. FORM_ID has a
 * non-unique index, so one form may have many panels and looking them up by form id can use it.
 * The two owner properties are @Transient and exist only in memory.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 表单业务控制块
 */
@Entity
@Table(name = "DET_FORM_BIZ_PANEL", indexes = { @Index(columnList = "FORM_ID", unique = false) })
public class DetFormBizPanel implements Serializable {

	// The property is spelled bizpanelId while the column is BIZ_PANEL_ID, so HQL must use
	// bizpanelId and native SQL the column name.
	private String bizpanelId;
	private String appId;
	private String formId;
	private String name;
	private String description;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	private String bizFieldOwnerId;
	private String bizFieldOwnerName;

	public DetFormBizPanel() {
	}

	// No @GeneratedValue: the id, at most 100 characters, must be set before persisting.
	@Id
	@Column(name = "BIZ_PANEL_ID", unique = true, nullable = false, length = 100)
	public String getBizpanelId() {
		return this.bizpanelId;
	}

	public void setBizpanelId(String bizpanelId) {
		this.bizpanelId = bizpanelId;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	// Plain text, so JPA does not check that a form with this id exists.
	@Column(name = "FORM_ID", length = 100)
	public String getFormId() {
		return this.formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	@Column(name = "NAME", length = 200)
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	// Never persisted; it stays null after loading until code sets it.
	@Transient
	public String getBizFieldOwnerId() {
		return this.bizFieldOwnerId;
	}

	public void setBizFieldOwnerId(String bizFieldOwnerId) {
		this.bizFieldOwnerId = bizFieldOwnerId;
	}

	// Not stored and not derived from bizFieldOwnerId here; callers set the two separately.
	@Transient
	public String getBizFieldOwnerName() {
		return this.bizFieldOwnerName;
	}

	public void setBizFieldOwnerName(String bizFieldOwnerName) {
		this.bizFieldOwnerName = bizFieldOwnerName;
	}
}
