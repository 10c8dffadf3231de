/*
 * Maps each DET_CSS_LIB row to a JPA entity keyed by cssId, with annotations on the getters. The
 * stylesheet text sits in CSS_CODE as a CLOB, while tags and the editor value are strings of up to
 * 2000 characters. cssEditorName is @Transient, so only the editor value itself is stored.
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
 * 共享样式库
 */
@Entity
@Table(name = "DET_CSS_LIB")
public class DetCSSLib implements Serializable {

	private String cssId;
	private String cssName;
	private String cssCode;
	private String cssTag;
	private String cssEditor;
	private String cssEditorName;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DetCSSLib() {
	}

	/**
	 * No generator is declared, so callers assign the id, at most 100 characters, before
	 * persisting.
	 */
	@Id
	@Column(name = "CSS_ID", unique = true, nullable = false, length = 100)
	public String getCssId() {
		return this.cssId;
	}

	public void setCssId(String cssId) {
		this.cssId = cssId;
	}

	@Column(name = "CSS_NAME", length = 200)
	public String getCssName() {
		return this.cssName;
	}

	public void setCssName(String cssName) {
		this.cssName = cssName;
	}

	/**
	 * The CLOB columnDefinition means the code text has no length cap, unlike CSS_TAG and
	 * CSS_EDITOR.
	 */
	@Column(name = "CSS_CODE", columnDefinition = "CLOB")
	public String getCssCode() {
		return this.cssCode;
	}

	public void setCssCode(String cssCode) {
		this.cssCode = cssCode;
	}

	@Column(name = "CSS_TAG", length = 2000)
	public String getCssTag() {
		return this.cssTag;
	}

	public void setCssTag(String cssTag) {
		this.cssTag = cssTag;
	}

	/**
	 * Holds up to 2000 characters; its readable counterpart cssEditorName is not stored.
	 */
	@Column(name = "CSS_EDITOR", length = 2000)
	public String getCssEditor() {
		return this.cssEditor;
	}

	public void setCssEditor(String cssEditor) {
		this.cssEditor = cssEditor;
	}

	/**
	 * Never written or read by JPA; null on every loaded entity until code sets it, and changing
	 * it triggers no update.
	 */
	@Transient
	public String getCssEditorName() {
		return this.cssEditorName;
	}

	public void setCssEditorName(String cssEditorName) {
		this.cssEditorName = cssEditorName;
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
