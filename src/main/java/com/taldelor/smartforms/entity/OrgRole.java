/*
 * Maps a row of ORG_ROLE to a JPA entity holding a role key, name, code and audit columns, plus
 * one property that lives only in memory. Annotations on the getters select property access, so
 * the transient marker on the app-title getter is what keeps that value out of inserts, updates
 * and loaded rows.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 角色
 */
@Entity
@Table(name = "ORG_ROLE")
public class OrgRole implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 角色ID */
	private String roleNum;
	/** 角色名称 */
	private String roleName;
	/** 角色编码 */
	private String roleCode;
	/** 角色可访问的应用名称(不存库, 列表显示用) */
	private String appTitle;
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
	public OrgRole() {
	}

	// Property accessors
	@Id
	@Column(name = "ROLE_NUM", unique = true, nullable = false, length = 100)
	public String getRoleNum() {
		return this.roleNum;
	}

	/**
	 * Assigned identifier: with no generator declared, the caller supplies the key before
	 * persisting.
	 */
	public void setRoleNum(String roleNum) {
		this.roleNum = roleNum;
	}

	@Column(name = "ROLE_NAME", length = 200)
	public String getRoleName() {
		return this.roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	@Column(name = "ROLE_CODE", length = 100)
	public String getRoleCode() {
		return this.roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	/**
	 * Because this is transient, a loaded role has a null app title until some code sets it, and
	 * setting it never changes the database.
	 */
	@Transient
	public String getAppTitle() {
		return this.appTitle;
	}

	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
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
