/*
 * Maps each DAT_SYSTEM_META row to a JPA entity. Each row holds a name, a value of up to 2000
 * characters, a type and extra text of up to 4000 characters, grouped by META_CATA_ID, whose
 * non-unique index serves look-ups by that id. The no-argument constructor serves JPA. The copy
 * constructor builds a separate instance field by field, and an object made that way from a query
 * result is not managed by the session.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * 系统元数据
 */
@Entity
@Table(name = "DAT_SYSTEM_META", indexes = { @Index(columnList = "META_CATA_ID", unique = false) })
public class DatSystemMeta implements Serializable {

	private String metaId;
	private String metaName;
	private String metaValue;
	private String metaCataId;
	private String metaType;
	private String description;
	private String extMeta;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DatSystemMeta() {
	}

	/** 供HQL "select new DatSystemMeta(m)" 使用的构造函数 */
	public DatSystemMeta(DatSystemMeta meta) {
		// Throws NullPointerException when meta is null. Only references are copied, so both
		// objects share the same Timestamp instances: calling setTime on one's createTime also
		// changes the other's.
		this.metaId = meta.getMetaId();
		this.metaName = meta.getMetaName();
		this.metaValue = meta.getMetaValue();
		this.metaCataId = meta.getMetaCataId();
		this.metaType = meta.getMetaType();
		this.description = meta.getDescription();
		this.extMeta = meta.getExtMeta();
		this.createTime = meta.getCreateTime();
		this.creator = meta.getCreator();
		this.updateTime = meta.getUpdateTime();
		this.updateBy = meta.getUpdateBy();
	}

	@Id
	@Column(name = "META_ID", unique = true, nullable = false, length = 100)
	public String getMetaId() {
		return this.metaId;
	}

	public void setMetaId(String metaId) {
		this.metaId = metaId;
	}

	@Column(name = "META_NAME", length = 200)
	public String getMetaName() {
		return this.metaName;
	}

	public void setMetaName(String metaName) {
		this.metaName = metaName;
	}

	@Column(name = "META_VALUE", length = 2000)
	public String getMetaValue() {
		return this.metaValue;
	}

	public void setMetaValue(String metaValue) {
		this.metaValue = metaValue;
	}

	// A plain string with no declared relation, so JPA does not check that the referenced id
	// exists.
	@Column(name = "META_CATA_ID", length = 100)
	public String getMetaCataId() {
		return this.metaCataId;
	}

	public void setMetaCataId(String metaCataId) {
		this.metaCataId = metaCataId;
	}

	@Column(name = "META_TYPE", length = 100)
	public String getMetaType() {
		return this.metaType;
	}

	public void setMetaType(String metaType) {
		this.metaType = metaType;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	// EXT_META allows 4000 characters, twice META_VALUE's 2000; neither setter checks length, so
	// the limit only applies at the column.
	@Column(name = "EXT_META", length = 4000)
	public String getExtMeta() {
		return this.extMeta;
	}

	public void setExtMeta(String extMeta) {
		this.extMeta = extMeta;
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
