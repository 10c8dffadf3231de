/*
 * Maps one row of DET_RULE_ROLE, pairing a rule number with a role number and adding creation and
 * update audit stamps. JPA reads and writes the state through the getters and setters, because the
 * @Id sits on a getter. The class has no logic of its own, so whatever values callers set are what
 * gets stored.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 规则公共角色
 */
@Entity
@Table(name = "DET_RULE_ROLE")
public class DetRuleRole implements Serializable {

	private String rrId;
	private String ruleNum;
	private String roleNum;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DetRuleRole() {
	}

	/**
	 * The only identity is the RR_ID string, and no generator is declared, so it has to be set
	 * before the entity is persisted.
	 */
	@Id
	@Column(name = "RR_ID", unique = true, nullable = false, length = 100)
	public String getRrId() {
		return this.rrId;
	}

	public void setRrId(String rrId) {
		this.rrId = rrId;
	}

	/**
	 * RULE_NUM and ROLE_NUM are plain string columns, not associations, so this entity never loads
	 * a rule or role row or checks that one exists.
	 */
	@Column(name = "RULE_NUM", length = 100)
	public String getRuleNum() {
		return this.ruleNum;
	}

	public void setRuleNum(String ruleNum) {
		this.ruleNum = ruleNum;
	}

	@Column(name = "ROLE_NUM", length = 100)
	public String getRoleNum() {
		return this.roleNum;
	}

	public void setRoleNum(String roleNum) {
		this.roleNum = roleNum;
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
