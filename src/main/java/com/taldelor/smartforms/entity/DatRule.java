/*
 * Maps each DAT_RULE row to a JPA entity keyed by rule id, with annotations on the getters so
 * access goes through the accessors. Status, type, edit-mode and activation values are plain
 * strings of up to 50 characters with no enumerated type, so any text is accepted. RULE_PROCESS
 * holds unbounded CLOB text. Two date types are mixed: the start and end times are java.util.Date
 * with @Temporal, while createTime is java.sql.Timestamp.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * 数据规则
 */
@Entity
@Table(name = "DAT_RULE")
public class DatRule implements Serializable {

	private String ruleId;
	private String ruleName;
	private String ruleType;
	private String bizType;
	private String returnType;
	/**
	 * A String, not a Boolean, so code testing it must compare the stored text; no allowed values
	 * are fixed in this class.
	 */
	private String isActivate;
	/**
	 * Nothing here checks that startTime comes before endTime, and either may be null.
	 */
	private Date startTime;
	private Date endTime;
	private String editMode;
	private String ruleProcess;
	private String ruleStatus;
	private Integer ruleVersion;
	private Timestamp createTime;
	private String creator;

	public DatRule() {
	}

	@Id
	@Column(name = "RULE_ID", unique = true, nullable = false, length = 100)
	public String getRuleId() {
		return this.ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	@Column(name = "RULE_NAME", length = 200)
	public String getRuleName() {
		return this.ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	@Column(name = "RULE_TYPE", length = 50)
	public String getRuleType() {
		return this.ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	@Column(name = "BIZ_TYPE", length = 50)
	public String getBizType() {
		return this.bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	@Column(name = "RETURN_TYPE", length = 50)
	public String getReturnType() {
		return this.returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	@Column(name = "IS_ACTIVATE", length = 50)
	public String getIsActivate() {
		return this.isActivate;
	}

	public void setIsActivate(String isActivate) {
		this.isActivate = isActivate;
	}

	/**
	 * TIMESTAMP keeps both the date and the time of day; with TemporalType.DATE the time part
	 * would be dropped when storing.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME", length = 7)
	public Date getStartTime() {
		return this.startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "END_TIME", length = 7)
	public Date getEndTime() {
		return this.endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	@Column(name = "EDIT_MODE", length = 50)
	public String getEditMode() {
		return this.editMode;
	}

	public void setEditMode(String editMode) {
		this.editMode = editMode;
	}

	/**
	 * columnDefinition only shapes generated schema; unlike the length-bounded columns, this text
	 * has no 50- or 200-character cap.
	 */
	@Column(name = "RULE_PROCESS", columnDefinition = "CLOB")
	public String getRuleProcess() {
		return this.ruleProcess;
	}

	public void setRuleProcess(String ruleProcess) {
		this.ruleProcess = ruleProcess;
	}

	@Column(name = "RULE_STATUS", length = 50)
	public String getRuleStatus() {
		return this.ruleStatus;
	}

	public void setRuleStatus(String ruleStatus) {
		this.ruleStatus = ruleStatus;
	}

	/**
	 * DatRuleCondition has its own RULE_ID and RULE_VERSION pair; this Integer is the rule-side
	 * value and stays null until set.
	 */
	@Column(name = "RULE_VERSION", precision = 8, scale = 0)
	public Integer getRuleVersion() {
		return this.ruleVersion;
	}

	public void setRuleVersion(Integer ruleVersion) {
		this.ruleVersion = ruleVersion;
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
}
