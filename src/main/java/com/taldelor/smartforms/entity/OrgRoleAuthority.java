/*
 * JPA entity for ORG_ROLE_AUTHORITY, one row per link between a role number and an employee
 * number, keyed by AUTHORITY_NUM, with creator/updater audit fields. The class declares no
 * constructor, so the compiler's implicit no-argument constructor is the one JPA uses. Nothing in
 * the mapping prevents two rows with the same role and employee pair.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ORG_ROLE_AUTHORITY")
public class OrgRoleAuthority implements Serializable {
	/**
	 * The fixed version id of 1 keeps previously serialized instances readable after recompiling.
	 * Field changes that break compatibility are not detected through this value unless it is
	 * changed.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The key is assigned by the caller, since no generator is declared.
	 */
	@Id
	@Column(name = "AUTHORITY_NUM", length = 100)
	private String authorityNum; //ID
	@Column(name = "ROLE_NUM", length = 100)
	private String roleNum; //角色编号
	@Column(name = "EMP_NUM", length = 100)
	private String empNum; //员工编号
	@Column(name = "create_time")
	private Timestamp createTime; // 创建时间
	@Column(name = "creator", length = 100)
	private String creator; // 创建人
	@Column(name = "update_time")
	private Timestamp updateTime; // 更新时间
	@Column(name = "update_by", length = 100)
	private String updateBy; // 更新人
	public String getAuthorityNum() {
		return authorityNum;
	}
	public void setAuthorityNum(String authorityNum) {
		this.authorityNum = authorityNum;
	}
	public String getRoleNum() {
		return roleNum;
	}
	public void setRoleNum(String roleNum) {
		this.roleNum = roleNum;
	}
	public String getEmpNum() {
		return empNum;
	}
	public void setEmpNum(String empNum) {
		this.empNum = empNum;
	}
	public Timestamp getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public Timestamp getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
	public String getUpdateBy() {
		return updateBy;
	}
	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	

}
