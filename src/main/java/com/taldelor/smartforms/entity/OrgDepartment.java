/*
 * Maps one ORG_DEPARTMENT row: a department's id and code, name, parent id, parent code, leader
 * and audit stamps. The tree is recorded twice, once by parent id and once by parent code. There
 * is no association, and nothing in this class keeps the pair consistent, so moving a department
 * has to update both. The leader is also a plain string, not a link to an employee entity.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 部门
 */
@Entity
@Table(name = "ORG_DEPARTMENT")
public class OrgDepartment implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 部门ID */
	private String deptNum;
	/** 部门名称 */
	private String deptName;
	/** 部门编码 */
	private String deptNumCode;
	/** 上级部门ID, 根为0 */
	private String parentDeptNum;
	/** 上级部门编码 */
	private String parentDeptNumCode;
	/** 部门领导(员工ID) */
	private String deptLeader;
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
	public OrgDepartment() {
	}

	// Property accessors
	@Id
	@Column(name = "DEPT_NUM", unique = true, nullable = false, length = 100)
	public String getDeptNum() {
		// DEPT_NUM has no generator, so the caller assigns it.
		return this.deptNum;
	}

	public void setDeptNum(String deptNum) {
		this.deptNum = deptNum;
	}

	@Column(name = "DEPT_NAME", length = 200)
	public String getDeptName() {
		return this.deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	@Column(name = "DEPT_NUM_CODE", length = 100)
	public String getDeptNumCode() {
		// The department code sits beside the id and is not declared unique here, so a lookup by
		// code may match several rows.
		return this.deptNumCode;
	}

	public void setDeptNumCode(String deptNumCode) {
		this.deptNumCode = deptNumCode;
	}

	@Column(name = "PARENT_DEPT_NUM", length = 100)
	public String getParentDeptNum() {
		return this.parentDeptNum;
	}

	public void setParentDeptNum(String parentDeptNum) {
		this.parentDeptNum = parentDeptNum;
	}

	@Column(name = "PARENT_DEPT_NUM_CODE", length = 100)
	public String getParentDeptNumCode() {
		// Must be changed together with the parent id whenever a department is re-parented, since
		// neither setter updates the other.
		return this.parentDeptNumCode;
	}

	public void setParentDeptNumCode(String parentDeptNumCode) {
		this.parentDeptNumCode = parentDeptNumCode;
	}

	@Column(name = "DEPT_LEADER", length = 100)
	public String getDeptLeader() {
		// A plain string column, so the leader is not loaded or validated through this entity.
		return this.deptLeader;
	}

	public void setDeptLeader(String deptLeader) {
		this.deptLeader = deptLeader;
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
