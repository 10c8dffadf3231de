/*
 * Ties a delegation rule to an app, document, process instance, task and activity in
 * BPM_AUTHORIZE_RECORD, keyed by RECORD_ID. The rule is referenced only by its
 * AUTHORIZATION_RULE_ID string, with no JPA relationship to BpmAuthorizationRule. The rule name,
 * authorizer and licensedTo ids therefore sit in columns of their own and are not read through the
 * rule. As in that entity, the two display names are @Transient getters and stay null after
 * loading until set.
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
 * 流程代理授权记录
 */
@Entity
@Table(name = "BPM_AUTHORIZE_RECORD")
public class BpmAuthorizeRecord implements Serializable {

	// Fields

	private String recordId;
	private String appId;
	private String documentId;
	private String authorizationRuleId;
	private String ruleName;
	private String authorizer;
	private String authorizerName;
	private String licensedTo;
	private String licensedToName;
	private Timestamp effectTime;
	private String instanceId;
	private String taskId;
	private String activityBpdId;
	private String rollBack;
	private Timestamp createTime;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "RECORD_ID", unique = true, nullable = false, length = 100)
	public String getRecordId() {
		return this.recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "DOCUMENT_ID", length = 100)
	public String getDocumentId() {
		return this.documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	/**
	 * This is a plain string column, so deleting or changing a rule does not affect this record
	 * through JPA.
	 */
	@Column(name = "AUTHORIZATION_RULE_ID", length = 100)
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
	 * This name is not stored, so a record read back from the table has it null until the caller
	 * fills it.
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

	/**
	 * Like the authorizer name, this is kept only in memory on this instance.
	 */
	@Transient
	public String getLicensedToName() {
		return this.licensedToName;
	}

	public void setLicensedToName(String licensedToName) {
		this.licensedToName = licensedToName;
	}

	@Column(name = "EFFECT_TIME", length = 7)
	public Timestamp getEffectTime() {
		return this.effectTime;
	}

	public void setEffectTime(Timestamp effectTime) {
		this.effectTime = effectTime;
	}

	@Column(name = "INSTANCE_ID", length = 100)
	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Column(name = "TASK_ID", length = 100)
	public String getTaskId() {
		return this.taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * The activity id is separate from the task id, so the record can be found by either one.
	 */
	@Column(name = "ACTIVITY_BPD_ID", length = 100)
	public String getActivityBpdId() {
		return this.activityBpdId;
	}

	public void setActivityBpdId(String activityBpdId) {
		this.activityBpdId = activityBpdId;
	}

	/**
	 * Stored as a string of up to 50 characters rather than a boolean; the entity does not limit
	 * it to any set of values.
	 */
	@Column(name = "ROLL_BACK", length = 50)
	public String getRollBack() {
		return this.rollBack;
	}

	public void setRollBack(String rollBack) {
		this.rollBack = rollBack;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	/**
	 * There is no creator column here, only create and update times.
	 */
	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
