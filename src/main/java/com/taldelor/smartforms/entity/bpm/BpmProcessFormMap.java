/*
 * JPA entity for BPM_PROCESS_FORM_MAP, linking a workflow code to an app and a form by id and
 * name. Four display properties are transient: app title, form title, creator name and updater
 * name. They are never stored or loaded, so code that shows them must fill them after each query,
 * and they are null on a freshly loaded row.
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
 * 流程表单映射
 */
@Entity
@Table(name = "BPM_PROCESS_FORM_MAP")
public class BpmProcessFormMap implements Serializable {

	// Fields

	private String PFMId;
	private String workflowCode;
	private String appId;
	private String appName;
	private String appTitle;
	private String formId;
	private String formName;
	private String formTitle;
	private String creator;
	private String creatorName;
	private Timestamp createTime;
	private String updateBy;
	private String updateByName;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "PFM_ID", unique = true, nullable = false, length = 100)
	public String getPFMId() {
		return this.PFMId;
	}

	/**
	 * Must be set before persisting, since the key is non-null and unique and no generator is
	 * declared here.
	 */
	public void setPFMId(String PFMId) {
		this.PFMId = PFMId;
	}

	@Column(name = "WORKFLOW_CODE", length = 100)
	public String getWorkflowCode() {
		return this.workflowCode;
	}

	public void setWorkflowCode(String workflowCode) {
		this.workflowCode = workflowCode;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "APP_NAME", length = 100)
	public String getAppName() {
		return this.appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Transient: titles are not stored alongside the app and form ids and names, so they must be
	 * looked up and set in memory.
	 */
	@Transient
	public String getAppTitle() {
		return this.appTitle;
	}

	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
	}

	@Column(name = "FORM_ID", length = 100)
	public String getFormId() {
		return this.formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	@Column(name = "FORM_NAME", length = 100)
	public String getFormName() {
		return this.formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	@Transient
	public String getFormTitle() {
		return this.formTitle;
	}

	public void setFormTitle(String formTitle) {
		this.formTitle = formTitle;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Only the creator id reaches the table; this display name exists only in memory.
	 */
	@Transient
	public String getCreatorName() {
		return this.creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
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

	/**
	 * As with the creator, only the updater id is stored.
	 */
	@Transient
	public String getUpdateByName() {
		return this.updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
