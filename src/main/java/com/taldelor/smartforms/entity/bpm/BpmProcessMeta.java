/*
 * JPA entity for BPM_PROCESS_META, one row per workflow keyed by workflowId. Each row holds the
 * workflow's name and code, its category id and name, the process-app and BPD ids that point at
 * the process definition, and its administrators. Creator and updater names are transient display
 * values set in memory; only their ids are stored.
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
 * 流程元数据
 */
@Entity
@Table(name = "BPM_PROCESS_META")
public class BpmProcessMeta implements Serializable {

	// Fields

	private String workflowId;
	private String workflowName;
	private String workflowCode;
	/**
	 * The category name is stored in this row next to its id, so it is a copy that changes only
	 * when this row is saved again.
	 */
	private String workflowCataId;
	private String workflowCataName;
	private String processAppId;
	private String bpdId;
	/**
	 * A single string of up to 3000 characters; if it holds several administrators, their
	 * separator lives in the string's own format.
	 */
	private String workflowAdmin;
	private String creator;
	private String creatorName;
	private Timestamp createTime;
	private String updateBy;
	private String updateByName;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "WORKFLOW_ID", unique = true, nullable = false, length = 100)
	public String getWorkflowId() {
		return this.workflowId;
	}

	/**
	 * Must be set before persisting, since the key is non-null and unique and no generator is
	 * declared.
	 */
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	@Column(name = "WORKFLOW_NAME", length = 200)
	public String getWorkflowName() {
		return this.workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	@Column(name = "WORKFLOW_CODE", length = 100)
	public String getWorkflowCode() {
		return this.workflowCode;
	}

	public void setWorkflowCode(String workflowCode) {
		this.workflowCode = workflowCode;
	}

	@Column(name = "WORKFLOW_CATA_ID", length = 100)
	public String getWorkflowCataId() {
		return this.workflowCataId;
	}

	public void setWorkflowCataId(String workflowCataId) {
		this.workflowCataId = workflowCataId;
	}

	@Column(name = "WORKFLOW_CATA_NAME", length = 200)
	public String getWorkflowCataName() {
		return this.workflowCataName;
	}

	public void setWorkflowCataName(String workflowCataName) {
		this.workflowCataName = workflowCataName;
	}

	@Column(name = "PROCESS_APP_ID", length = 100)
	public String getProcessAppId() {
		return this.processAppId;
	}

	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	@Column(name = "BPD_ID", length = 100)
	public String getBpdId() {
		return this.bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	@Column(name = "WORKFLOW_ADMIN", length = 3000)
	public String getWorkflowAdmin() {
		return this.workflowAdmin;
	}

	public void setWorkflowAdmin(String workflowAdmin) {
		this.workflowAdmin = workflowAdmin;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Transient, so the name is null after loading until a caller resolves it from the creator id.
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
	 * Transient like the creator name; only UPDATE_BY reaches the table.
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
