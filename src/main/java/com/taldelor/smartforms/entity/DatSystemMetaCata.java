/*
 * Maps each DAT_SYSTEM_META_CATA row to a JPA entity keyed by cataId, with annotations on the
 * getters. A row can name another through PARENT_CATA_ID, a plain string with no declared
 * relation. CATA_ID_FULL_PATH holds up to 2000 characters of text next to it. Nothing in this
 * class derives either value from the other, so code that changes one must update the other
 * itself.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 系统元数据分类
 */
@Entity
@Table(name = "DAT_SYSTEM_META_CATA")
public class DatSystemMetaCata implements Serializable {

	private String cataId;
	private String cataName;
	private String parentCataId;
	private String cataIdFullPath;
	private String description;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DatSystemMetaCata() {
	}

	/**
	 * Assigned by the caller since no generator is declared; at most 100 characters and never
	 * null.
	 */
	@Id
	@Column(name = "CATA_ID", unique = true, nullable = false, length = 100)
	public String getCataId() {
		return this.cataId;
	}

	public void setCataId(String cataId) {
		this.cataId = cataId;
	}

	@Column(name = "CATA_NAME", length = 200)
	public String getCataName() {
		return this.cataName;
	}

	public void setCataName(String cataName) {
		this.cataName = cataName;
	}

	/**
	 * Accepts any string, including null, and JPA checks it against no other row.
	 */
	@Column(name = "PARENT_CATA_ID", length = 100)
	public String getParentCataId() {
		return this.parentCataId;
	}

	public void setParentCataId(String parentCataId) {
		this.parentCataId = parentCataId;
	}

	/**
	 * Capped at 2000 characters; nothing here recomputes it when parentCataId changes.
	 */
	@Column(name = "CATA_ID_FULL_PATH", length = 2000)
	public String getCataIdFullPath() {
		return this.cataIdFullPath;
	}

	public void setCataIdFullPath(String cataIdFullPath) {
		this.cataIdFullPath = cataIdFullPath;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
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
