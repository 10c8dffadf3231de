/*
 * Links a rule to a department in DET_RULE_DEPT, one row per pair. It uses plain RULE_NUM and
 * DEPT_NUM strings with audit columns, and has no JPA associations.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 规则公共部门
 */
@Entity
@Table(name = "DET_RULE_DEPT")
public class DetRuleDept implements Serializable {

	/**
	 * Caller-assigned key for the pairing row.
	 */
	private String rdId;
	private String ruleNum;
	private String deptNum;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DetRuleDept() {
	}

	@Id
	@Column(name = "RD_ID", unique = true, nullable = false, length = 100)
	public String getRdId() {
		return this.rdId;
	}

	public void setRdId(String rdId) {
		this.rdId = rdId;
	}

	/**
	 * Matches DetRuleDefinition.ruleNum by value only. No index, foreign key or unique pair
	 * constraint is declared, so duplicates and orphan rows are possible unless callers prevent
	 * them.
	 */
	@Column(name = "RULE_NUM", length = 100)
	public String getRuleNum() {
		return this.ruleNum;
	}

	public void setRuleNum(String ruleNum) {
		this.ruleNum = ruleNum;
	}

	@Column(name = "DEPT_NUM", length = 100)
	public String getDeptNum() {
		return this.deptNum;
	}

	public void setDeptNum(String deptNum) {
		this.deptNum = deptNum;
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
}
