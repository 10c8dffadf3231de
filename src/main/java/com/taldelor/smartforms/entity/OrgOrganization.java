/*
 * Maps one row of ORG_ORGANIZATION to a mutable JPA entity keyed by a string organization number.
 * Because @Id sits on a getter, the provider reads and writes state through the getter and setter
 * pairs, so any new mapping annotation must go on a getter; one placed on a field would be
 * ignored. Organizations form a tree through the parent property, which holds another row's key as
 * a plain string rather than a mapped association, so no join is made and no cascade is declared
 * along it.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 组织机构
 */
@Entity
@Table(name = "ORG_ORGANIZATION")
public class OrgOrganization implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 组织机构ID */
	private String orgNum;
	/** 机构名称 */
	private String orgName;
	/** 机构全称 */
	private String orgFullName;
	/** 所属行政区域ID */
	private String adminAreaNum;
	/** 上级机构ID, 根为0 */
	private String parentId;
	/** 备注 */
	private String note;
	/** 是否停用 */
	private boolean states;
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
	public OrgOrganization() {
	}

	// Property accessors
	@Id
	@Column(name = "ORG_NUM", unique = true, nullable = false, length = 100)
	public String getOrgNum() {
		return this.orgNum;
	}

	/**
	 * No generator is declared, so the key must be assigned before the entity is persisted; the
	 * column is also the table's unique, non-null identifier.
	 */
	public void setOrgNum(String orgNum) {
		this.orgNum = orgNum;
	}

	@Column(name = "ORG_NAME", length = 200)
	public String getOrgName() {
		return this.orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	@Column(name = "ORG_FULL_NAME", length = 500)
	public String getOrgFullName() {
		return this.orgFullName;
	}

	public void setOrgFullName(String orgFullName) {
		this.orgFullName = orgFullName;
	}

	@Column(name = "ADMIN_AREA_NUM", length = 100)
	public String getAdminAreaNum() {
		return this.adminAreaNum;
	}

	public void setAdminAreaNum(String adminAreaNum) {
		this.adminAreaNum = adminAreaNum;
	}

	@Column(name = "PARENT_ID", length = 100)
	public String getParentId() {
		return this.parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Column(name = "NOTE", length = 1000)
	public String getNote() {
		return this.note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Being a primitive, the flag starts false on a new instance, so an organization is not marked
	 * as stopped until true is set.
	 */
	@Column(name = "STATES")
	public boolean getStates() {
		return this.states;
	}

	public void setStates(boolean states) {
		this.states = states;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * JPA applies length only to string-valued columns, so this value does not size the timestamp
	 * column.
	 */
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
