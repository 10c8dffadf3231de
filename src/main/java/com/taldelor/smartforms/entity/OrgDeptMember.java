/*
 * Maps one ORG_DEPT_MEMBER row linking an employee to a department, with a main-department flag
 * and audit stamps. Both sides of the link are plain string columns rather than JPA associations,
 * so neither the department nor the employee is loaded. No uniqueness is declared on the pair, so
 * duplicate memberships are not prevented at this level.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 部门成员(兼职部门)
 */
@Entity
@Table(name = "ORG_DEPT_MEMBER")
public class OrgDeptMember implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 部门成员ID */
	private String deptMemId;
	/** 部门ID */
	private String deptNum;
	/** 员工ID */
	private String empNum;
	/** 是否主部门 */
	private String isMajorDept;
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
	public OrgDeptMember() {
	}

	// Property accessors
	@Id
	@Column(name = "DEPT_MEM_ID", unique = true, nullable = false, length = 100)
	public String getDeptMemId() {
		// DEPT_MEM_ID has no generator, so each membership id is assigned by the caller.
		return this.deptMemId;
	}

	public void setDeptMemId(String deptMemId) {
		this.deptMemId = deptMemId;
	}

	@Column(name = "DEPT_NUM", length = 100)
	public String getDeptNum() {
		return this.deptNum;
	}

	public void setDeptNum(String deptNum) {
		this.deptNum = deptNum;
	}

	@Column(name = "EMP_NUM", length = 100)
	public String getEmpNum() {
		return this.empNum;
	}

	public void setEmpNum(String empNum) {
		this.empNum = empNum;
	}

	@Column(name = "IS_MAJOR_DEPT", length = 10)
	public String getIsMajorDept() {
		// A string of up to 10 characters, not a boolean. Nothing in this class ensures that at
		// most one membership per employee carries the main-department value.
		return this.isMajorDept;
	}

	public void setIsMajorDept(String isMajorDept) {
		this.isMajorDept = isMajorDept;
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
