/*
 * Maps one row of DAT_DECISION_ACL, an access-control entry that ties a decision id to an object
 * given by type and id. Each entry has a level, three string permission columns for create, delete
 * and update, and audit fields. @Id is on the getter, so JPA uses property access through the
 * annotated getters and their setters. No constructor is declared, so Java supplies the public
 * no-argument constructor that JPA needs.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "DAT_DECISION_ACL")
public class DatDecisionAcl  {

	// Fields

	private String aclId;
	private String aclLevel;
	/**
	 * decisionId is a plain string column, not a mapped association, so JPA neither loads the
	 * decision nor removes these entries along with it.
	 */
	private String decisionId;
	private String createDmnPermit;
	private String delDmnPermit;
	private String updateDmnPermit;
	private String aclObjectType;
	private String aclObjectId;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	@Id
	@Column(name = "ACL_ID", unique = true, nullable = false, length = 100)
	public String getAclId() {
		return aclId;
	}

	public void setAclId(String aclId) {
		this.aclId = aclId;
	}

	@Column(name = "ACL_LEVEL", length = 20)
	public String getAclLevel() {
		return aclLevel;
	}

	public void setAclLevel(String aclLevel) {
		this.aclLevel = aclLevel;
	}

	@Column(name = "DECISION_ID", length = 50)
	public String getDecisionId() {
		return decisionId;
	}

	public void setDecisionId(String decisionId) {
		this.decisionId = decisionId;
	}

	/**
	 * Each permission column holds up to 20 characters. This class puts no rule on their values,
	 * so the code that reads them decides what each value means.
	 */
	@Column(name = "CREATE_DMN_PERMIT", length = 20)
	public String getCreateDmnPermit() {
		return createDmnPermit;
	}

	public void setCreateDmnPermit(String createDmnPermit) {
		this.createDmnPermit = createDmnPermit;
	}

	@Column(name = "DEL_DMN_PERMIT", length = 20)
	public String getDelDmnPermit() {
		return delDmnPermit;
	}

	public void setDelDmnPermit(String delDmnPermit) {
		this.delDmnPermit = delDmnPermit;
	}

	@Column(name = "UPDATE_DMN_PERMIT", length = 20)
	public String getUpdateDmnPermit() {
		return updateDmnPermit;
	}

	public void setUpdateDmnPermit(String updateDmnPermit) {
		this.updateDmnPermit = updateDmnPermit;
	}

	@Column(name = "ACL_OBJECT_TYPE", length = 50)
	public String getAclObjectType() {
		return aclObjectType;
	}

	public void setAclObjectType(String aclObjectType) {
		this.aclObjectType = aclObjectType;
	}

	@Column(name = "ACL_OBJECT_ID", length = 100)
	public String getAclObjectId() {
		return aclObjectId;
	}

	public void setAclObjectId(String aclObjectId) {
		this.aclObjectId = aclObjectId;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

}
