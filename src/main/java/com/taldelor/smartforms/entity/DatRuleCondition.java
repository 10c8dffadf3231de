/*
 * Maps each DAT_RULE_CONDITION row to a JPA entity that refers to its rule only through a RULE_ID
 * string, with no declared relation. It also carries its own RULE_VERSION and RULE_STATUS columns,
 * so conditions for several versions of one rule can share a RULE_ID. RULE_ID has a non-unique
 * index, so fetching all conditions of one rule can use it. Each row holds text for a left side,
 * an operator, a right side and a further condition operator, plus sortNum for ordering. This
 * class only stores those values; it does not evaluate them.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * 数据规则条件
 */
@Entity
@Table(name = "DAT_RULE_CONDITION", indexes = { @Index(columnList = "RULE_ID", unique = false) })
public class DatRuleCondition implements Serializable {

	private String conditionId;
	private String ruleId;
	// Held per condition, so filtering to one version means matching both ruleId and ruleVersion;
	// matching the id alone returns conditions of every version.
	private Integer ruleVersion;
	private String ruleStatus;
	private String conditionType;
	private String conditionGroupName;
	private String leftName;
	// LEFT_VALUE is capped at 200 characters while RIGHT_VALUE allows 2000, so a 500-character
	// literal fits only on the right side.
	private String leftValue;
	private String leftValueType;
	private String valueOperator;
	private String rightValue;
	private String rightValueType;
	private String conditionOperator;
	private String conditionOperatorName;
	// An Integer with no default: rows saved without it hold null, and where nulls fall in an
	// ORDER BY on SORT_NUM depends on the database.
	private Integer sortNum;
	// A java.util.Date rather than the Timestamp used by most of the entities here, which is why
	// its getter carries @Temporal.
	private Date createTime;
	private String creator;

	public DatRuleCondition() {
	}

	// No @GeneratedValue, so each condition needs a caller-assigned id before persisting; two
	// conditions with the same id collide on the unique key.
	@Id
	@Column(name = "CONDITION_ID", unique = true, nullable = false, length = 100)
	public String getConditionId() {
		return this.conditionId;
	}

	public void setConditionId(String conditionId) {
		this.conditionId = conditionId;
	}

	@Column(name = "RULE_ID", length = 100)
	public String getRuleId() {
		return this.ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	@Column(name = "RULE_VERSION", precision = 8, scale = 0)
	public Integer getRuleVersion() {
		return this.ruleVersion;
	}

	public void setRuleVersion(Integer ruleVersion) {
		this.ruleVersion = ruleVersion;
	}

	@Column(name = "RULE_STATUS", length = 50)
	public String getRuleStatus() {
		return this.ruleStatus;
	}

	public void setRuleStatus(String ruleStatus) {
		this.ruleStatus = ruleStatus;
	}

	@Column(name = "CONDITION_TYPE", length = 50)
	public String getConditionType() {
		return this.conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	@Column(name = "CONDITION_GROUP_NAME", length = 100)
	public String getConditionGroupName() {
		return this.conditionGroupName;
	}

	public void setConditionGroupName(String conditionGroupName) {
		this.conditionGroupName = conditionGroupName;
	}

	@Column(name = "LEFT_NAME", length = 200)
	public String getLeftName() {
		return this.leftName;
	}

	public void setLeftName(String leftName) {
		this.leftName = leftName;
	}

	@Column(name = "LEFT_VALUE", length = 200)
	public String getLeftValue() {
		return this.leftValue;
	}

	public void setLeftValue(String leftValue) {
		this.leftValue = leftValue;
	}

	@Column(name = "LEFT_VALUE_TYPE", length = 50)
	public String getLeftValueType() {
		return this.leftValueType;
	}

	public void setLeftValueType(String leftValueType) {
		this.leftValueType = leftValueType;
	}

	@Column(name = "VALUE_OPERATOR", length = 50)
	public String getValueOperator() {
		return this.valueOperator;
	}

	public void setValueOperator(String valueOperator) {
		this.valueOperator = valueOperator;
	}

	@Column(name = "RIGHT_VALUE", length = 2000)
	public String getRightValue() {
		return this.rightValue;
	}

	public void setRightValue(String rightValue) {
		this.rightValue = rightValue;
	}

	@Column(name = "RIGHT_VALUE_TYPE", length = 50)
	public String getRightValueType() {
		return this.rightValueType;
	}

	public void setRightValueType(String rightValueType) {
		this.rightValueType = rightValueType;
	}

	// Stored as free text of up to 50 characters; the human-readable form goes in
	// CONDITION_OPERATOR_NAME and is not derived from this value here.
	@Column(name = "CONDITION_OPERATOR", length = 50)
	public String getConditionOperator() {
		return this.conditionOperator;
	}

	public void setConditionOperator(String conditionOperator) {
		this.conditionOperator = conditionOperator;
	}

	@Column(name = "CONDITION_OPERATOR_NAME", length = 50)
	public String getConditionOperatorName() {
		return this.conditionOperatorName;
	}

	public void setConditionOperatorName(String conditionOperatorName) {
		this.conditionOperatorName = conditionOperatorName;
	}

	@Column(name = "SORT_NUM", precision = 8, scale = 0)
	public Integer getSortNum() {
		return this.sortNum;
	}

	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
	}

	// TIMESTAMP keeps the time of day; TemporalType.DATE would store only the date.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATE_TIME", length = 7)
	public Date getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}
}
