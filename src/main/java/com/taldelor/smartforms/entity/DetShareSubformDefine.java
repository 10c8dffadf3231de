/*
 * Maps one row of DET_SHARE_SUBFORM_DEFINE: a subform definition whose content, HTML head, imports
 * and script are stored in CLOB columns alongside creation and update audit fields. It declares no
 * mapped relation to other entities. @Id on a getter makes the provider read and write all mapped
 * values through the getters and setters. Three display names are @Transient and exist only in
 * memory, so they are null after loading until the caller fills them.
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
 * 单据共享子表单定义
 * 
 *
 */
@Entity
@Table(name = "DET_SHARE_SUBFORM_DEFINE")
public class DetShareSubformDefine implements Serializable {

	/**
	 * Primary key with no generator, so the caller must assign a unique value of at most 100
	 * characters before persisting.
	 */
	private String subformId;
	private String subformName;
	private String description;
	private Timestamp createTime;
	private String creator;
	private String creatorName;
	private Timestamp updateTime;
	private String updateBy;
	private String updateByName;
	private String subformContent;
    private String htmlHead;
	private String importPack;
    private String refScript;
    
	/**
	 * Persisted in SUBFORM_EDITOR with up to 2000 characters, a wider limit than the other plain
	 * string columns.
	 */
	private String subformEditor;
    private String subformEditorName;

	public DetShareSubformDefine() {
	}

	public DetShareSubformDefine(String subformId) {
		this.subformId = subformId;
	}

	/**
	 * The arguments are positional and mostly Strings, so swapping two of them (for example
	 * updateBy and subformContent) still compiles but stores values in the wrong columns.
	 * creatorName, updateByName, subformEditor and subformEditorName are not set here and stay
	 * null.
	 */
	public DetShareSubformDefine(String subformId, String subformName,
			String description, Timestamp createTime, String creator,
			Timestamp updateTime, String updateBy, String subformContent,
			String htmlHead, String importPack, String refScript) {
		this.subformId = subformId;
		this.subformName = subformName;
		this.description = description;
		this.createTime = createTime;
		this.creator = creator;
		this.updateTime = updateTime;
		this.updateBy = updateBy;
		this.subformContent = subformContent;
		this.htmlHead = htmlHead;
		this.importPack = importPack;
		this.refScript = refScript;
	}

	@Id
	@Column(name = "SUBFORM_ID", unique = true, nullable = false, length = 100)
	public String getSubformId() {
		return this.subformId;
	}

	public void setSubformId(String subformId) {
		this.subformId = subformId;
	}

	@Column(name = "SUBFORM_NAME", length = 100)
	public String getSubformName() {
		return this.subformName;
	}

	public void setSubformName(String subformName) {
		this.subformName = subformName;
	}

	/**
	 * Limited to 500 characters, unlike a DESCRIPTION column declared without a length, which
	 * falls back to the default of 255.
	 */
	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The length attribute affects only string columns, so it does nothing for this Timestamp.
	 */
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
	 * columnDefinition is used verbatim in generated DDL, giving a CLOB column. HTML_HEAD,
	 * IMPORT_PACK and REF_SCRIPT below work the same way.
	 */
	@Column(name = "SUBFORM_CONTENT", columnDefinition = "CLOB")
	public String getSubformContent() {
		return this.subformContent;
	}

	public void setSubformContent(String subformContent) {
		this.subformContent = subformContent;
	}

	@Column(name = "HTML_HEAD", columnDefinition = "CLOB")
	public String getHtmlHead() {
		return this.htmlHead;
	}

	public void setHtmlHead(String htmlHead) {
		this.htmlHead = htmlHead;
	}

	@Column(name = "IMPORT_PACK", columnDefinition = "CLOB")
	public String getImportPack() {
		return this.importPack;
	}

	public void setImportPack(String importPack) {
		this.importPack = importPack;
	}

	@Column(name = "REF_SCRIPT", columnDefinition = "CLOB")
	public String getRefScript() {
		return this.refScript;
	}

	public void setRefScript(String refScript) {
		this.refScript = refScript;
	}
	@Transient
	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	@Transient
	public String getUpdateByName() {
		return updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}
	
	@Column(name = "SUBFORM_EDITOR", length = 2000)
	public String getSubformEditor() {
		return subformEditor;
	}

	public void setSubformEditor(String subformEditor) {
		this.subformEditor = subformEditor;
	}
	
	/**
	 * Not mapped to any column, so changes made through the setter are never saved.
	 */
	@Transient
	public String getSubformEditorName() {
		return subformEditorName;
	}

	public void setSubformEditorName(String subformEditorName) {
		this.subformEditorName = subformEditorName;
	}
}
