/*
 * Maps a reusable form prototype to a row of DET_FORM_PROTOTYPE. It stores a code, a title and
 * CLOB content with audit columns, using property access. It also carries two transient name
 * fields for callers.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 表单原型
 */
@Entity
@Table(name = "DET_FORM_PROTOTYPE")
public class DetFormPrototype implements Serializable {

	/**
	 * Caller-assigned key. No generator exists, so the id must be set before persisting.
	 */
	private String prototypeId;
	private String code;
	private String title;
	private String content;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	private String creatorName;
	private String updateByName;

	public DetFormPrototype() {
	}

	@Id
	@Column(name = "PROTOTYPE_ID", unique = true, nullable = false, length = 100)
	public String getPrototypeId() {
		return this.prototypeId;
	}

	public void setPrototypeId(String prototypeId) {
		this.prototypeId = prototypeId;
	}

	/**
	 * No unique constraint is declared on CODE, so two prototypes may share the same code unless
	 * callers prevent it.
	 */
	@Column(name = "CODE", length = 100)
	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Column(name = "TITLE", length = 200)
	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * CLOB keeps the prototype body free of a length limit. The type name is passed as is into
	 * generated DDL.
	 */
	@Column(name = "CONTENT", columnDefinition = "CLOB")
	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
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

	/**
	 * Neither name is stored. Callers fill them next to creator and updateBy, and they are null
	 * after every load.
	 */
	@Transient
	public String getCreatorName() {
		return this.creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	@Transient
	public String getUpdateByName() {
		return this.updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}
}
