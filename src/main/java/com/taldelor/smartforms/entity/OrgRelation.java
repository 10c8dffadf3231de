/*
 * Maps a row of ORG_RELATION to a JPA entity identified by a string key, holding a code, a display
 * name and audit columns. Mapping annotations sit on the getters, so the provider uses property
 * access and an annotation placed on a field would be ignored. It declares no association to any
 * other entity.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 组织关系
 */
@Entity
@Table(name = "ORG_RELATION")
public class OrgRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 关系ID */
	private String relationId;
	/** 关系编码 */
	private String relationCode;
	/** 关系名称 */
	private String relationName;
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
	public OrgRelation() {
	}

	// Property accessors
	@Id
	@Column(name = "RELATION_ID", unique = true, nullable = false, length = 100)
	public String getRelationId() {
		return this.relationId;
	}

	/**
	 * The key has no generator and must be set by the caller before the first save.
	 */
	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	/**
	 * The code column carries no unique constraint here, so two relations may share a code unless
	 * the database schema forbids it.
	 */
	@Column(name = "RELATION_CODE", length = 100)
	public String getRelationCode() {
		return this.relationCode;
	}

	public void setRelationCode(String relationCode) {
		this.relationCode = relationCode;
	}

	@Column(name = "RELATION_NAME", length = 200)
	public String getRelationName() {
		return this.relationName;
	}

	public void setRelationName(String relationName) {
		this.relationName = relationName;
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
