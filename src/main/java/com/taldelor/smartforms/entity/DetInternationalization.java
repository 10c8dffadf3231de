/*
 * Maps one internationalization resource to a row of DET_INTERNATIONALIZATION. It stores a key, a
 * value of up to 4000 characters and a type, with audit columns and property access.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 国际化资源
 */
@Entity
@Table(name = "DET_INTERNATIONALIZATION")
public class DetInternationalization implements Serializable {

	/**
	 * Surrogate key assigned by the caller. The resource key below is a separate column.
	 */
	private String id;
	private String key;
	private String value;
	private String type;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DetInternationalization() {
	}

	@Id
	@Column(name = "ID", unique = true, nullable = false, length = 100)
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * KEY has no unique constraint, so the same key can appear in several rows, for example once
	 * per type. Callers must decide which row wins.
	 */
	@Column(name = "KEY", length = 500)
	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Translated text is capped at 4000 characters by the column length.
	 */
	@Column(name = "VALUE", length = 4000)
	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Column(name = "TYPE", length = 100)
	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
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
