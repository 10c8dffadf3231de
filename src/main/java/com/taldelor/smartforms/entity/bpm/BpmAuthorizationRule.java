/*
 * Stores a delegation rule in BPM_AUTHORIZATION_RULE, keyed by AUTHORIZATION_RULE_ID: an
 * authorizer id, a licensedTo id, a mode, a type, a state, a sort number and an effect and invalid
 * time window, plus creator and updater ids. Four display names (authorizer, licensedTo, creator
 * and updater) are @Transient. Only the ids reach the table, and the names are null after loading
 * until something sets them. Because annotations sit on getters, @Transient must stay on the
 * getter to keep a value out of the table.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 流程代理授权规则
 */
@Entity
@Table(name = "BPM_AUTHORIZATION_RULE")
public class BpmAuthorizationRule implements Serializable {

	// Fields

	private String authorizationRuleId;
	private String ruleName;
	private String authorizer;	// 授权人
	private String authorizerName;
	private String licensedTo;	// 被授权人
	private String licensedToName;
	private String ruleMode;
	private String ruleType;
	private String state;	// 0停止，1启用，2授权中
	private Integer sortNum;
	private Timestamp effectTime;
	private Timestamp invalidTime;
	private String creator;
	private String creatorName;
	private Timestamp createTime;
	private String updateBy;
	private String updateByName;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "AUTHORIZATION_RULE_ID", unique = true, nullable = false, length = 100)
	public String getAuthorizationRuleId() {
		return this.authorizationRuleId;
	}

	public void setAuthorizationRuleId(String authorizationRuleId) {
		this.authorizationRuleId = authorizationRuleId;
	}

	@Column(name = "RULE_NAME", length = 200)
	public String getRuleName() {
		return this.ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	@Column(name = "AUTHORIZER", length = 100)
	public String getAuthorizer() {
		return this.authorizer;
	}

	public void setAuthorizer(String authorizer) {
		this.authorizer = authorizer;
	}

	/**
	 * Setting this name and saving the rule changes no stored data; the value lives only on this
	 * instance.
	 */
	@Transient
	public String getAuthorizerName() {
		return this.authorizerName;
	}

	public void setAuthorizerName(String authorizerName) {
		this.authorizerName = authorizerName;
	}

	@Column(name = "LICENSED_TO", length = 100)
	public String getLicensedTo() {
		return this.licensedTo;
	}

	public void setLicensedTo(String licensedTo) {
		this.licensedTo = licensedTo;
	}

	@Transient
	public String getLicensedToName() {
		return this.licensedToName;
	}

	public void setLicensedToName(String licensedToName) {
		this.licensedToName = licensedToName;
	}

	@Column(name = "RULE_MODE", length = 50)
	public String getRuleMode() {
		return this.ruleMode;
	}

	public void setRuleMode(String ruleMode) {
		this.ruleMode = ruleMode;
	}

	@Column(name = "RULE_TYPE", length = 50)
	public String getRuleType() {
		return this.ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	/**
	 * The state codes are stored as strings, so a check must compare against "1", not the integer
	 * 1.
	 */
	@Column(name = "STATE", length = 50)
	public String getState() {
		return this.state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Precision 8 with scale 0 allows whole numbers up to 99999999 in a generated column. Being an
	 * Integer, the sort number can also be null.
	 */
	@Column(name = "SORT_NUM", precision = 8, scale = 0)
	public Integer getSortNum() {
		return this.sortNum;
	}

	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
	}

	/**
	 * Effect and invalid times are independent nullable columns; the entity enforces no order
	 * between them.
	 */
	@Column(name = "EFFECT_TIME", length = 7)
	public Timestamp getEffectTime() {
		return this.effectTime;
	}

	public void setEffectTime(Timestamp effectTime) {
		this.effectTime = effectTime;
	}

	@Column(name = "INVALID_TIME", length = 7)
	public Timestamp getInvalidTime() {
		return this.invalidTime;
	}

	public void setInvalidTime(Timestamp invalidTime) {
		this.invalidTime = invalidTime;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Transient
	public String getCreatorName() {
		return this.creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	/**
	 * Only the updater id is stored; its display name is the transient updateByName below.
	 */
	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	@Transient
	public String getUpdateByName() {
		return this.updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
