/*
 * Maps one row of DET_RULE_TYPE, holding an id, a name, a parent id and audit stamps. Property
 * access applies because @Id is on a getter, so persistence goes through the accessors, and there
 * is no other behaviour here.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 规则分类
 */
@Entity
@Table(name = "DET_RULE_TYPE")
public class DetRuleType implements Serializable {

	private String typeId;
	private String typeName;
	private String typeParentId;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DetRuleType() {
	}

	/**
	 * TYPE_ID has no generator, so the caller assigns it before persisting.
	 */
	@Id
	@Column(name = "TYPE_ID", unique = true, nullable = false, length = 100)
	public String getTypeId() {
		return this.typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	@Column(name = "TYPE_NAME", length = 200)
	public String getTypeName() {
		return this.typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * The parent link is a bare string column, not a self-referencing association. Walking up or
	 * down the type tree means querying by this value, and nothing in this class prevents a cycle
	 * or a parent id that names no row.
	 */
	@Column(name = "TYPE_PARENT_ID", length = 100)
	public String getTypeParentId() {
		return this.typeParentId;
	}

	public void setTypeParentId(String typeParentId) {
		this.typeParentId = typeParentId;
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
