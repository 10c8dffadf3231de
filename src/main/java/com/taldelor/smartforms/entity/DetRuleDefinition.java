/*
 * Maps a rule to a row of DET_RULE_DEFINITION, keyed by its rule number. It stores a name, a type
 * id and a visibility flag with audit columns, using property access. Other rows refer to the rule
 * by copying this number, with no mapped association.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 规则定义
 */
@Entity
@Table(name = "DET_RULE_DEFINITION")
public class DetRuleDefinition implements Serializable {

	/**
	 * The rule number is itself the primary key. It must be set by the caller, must be unique, and
	 * should not change once other rows refer to it.
	 */
	private String ruleNum;
	private String ruleName;
	private String typeId;
	private String visible;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DetRuleDefinition() {
	}

	@Id
	@Column(name = "RULE_NUM", unique = true, nullable = false, length = 100)
	public String getRuleNum() {
		return this.ruleNum;
	}

	public void setRuleNum(String ruleNum) {
		this.ruleNum = ruleNum;
	}

	@Column(name = "RULE_NAME", length = 200)
	public String getRuleName() {
		return this.ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	@Column(name = "TYPE_ID", length = 100)
	public String getTypeId() {
		return this.typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	/**
	 * A string flag of up to 50 characters, not a boolean. The meaning of its values is fixed by
	 * the code that reads it.
	 */
	@Column(name = "VISIBLE", length = 50)
	public String getVisible() {
		return this.visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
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
