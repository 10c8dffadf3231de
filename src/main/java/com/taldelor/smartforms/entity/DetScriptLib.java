/*
 * Maps DET_SCRIPT_LIB rows, each holding a script's name, type, tag, editor and full code text,
 * together with an app id and audit stamps. Four properties are @Transient display fields: app
 * name, editor name, creator name and updater name. JPA never stores or loads these, so after a
 * query they are null until other code fills them. The table carries a non-unique index on APP_ID,
 * which suits fetching all scripts of one app.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 脚本库
 */
@Entity
@Table(name = "DET_SCRIPT_LIB", indexes = { @Index(columnList = "APP_ID", unique = false) })
public class DetScriptLib implements Serializable {

	private String scriptId;
	private String appId;
	private String appName;
	private String scriptName;
	private String scriptType;
	private String scriptCode;
	private String scriptTag;
	private String scriptEditor;
	private String scriptEditorName;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	private String creatorName;
	private String updateByName;

	public DetScriptLib() {
	}

	// SCRIPT_ID is assigned by the caller, since no generator is declared.
	@Id
	@Column(name = "SCRIPT_ID", unique = true, nullable = false, length = 100)
	public String getScriptId() {
		return this.scriptId;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	// Not persisted, because only the app id is stored. The name only travels with the object in
	// memory, and it is still included when the object is Java-serialised, since @Transient does
	// not make the field transient for serialisation.
	@Transient
	public String getAppName() {
		return this.appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Column(name = "SCRIPT_NAME", length = 200)
	public String getScriptName() {
		return this.scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	@Column(name = "SCRIPT_TYPE", length = 50)
	public String getScriptType() {
		return this.scriptType;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}

	// Declared with a CLOB column definition, so the code text is not capped by a length attribute
	// as the other string columns are. The getter returns it as one whole String in memory.
	@Column(name = "SCRIPT_CODE", columnDefinition = "CLOB")
	public String getScriptCode() {
		return this.scriptCode;
	}

	public void setScriptCode(String scriptCode) {
		this.scriptCode = scriptCode;
	}

	@Column(name = "SCRIPT_TAG", length = 2000)
	public String getScriptTag() {
		return this.scriptTag;
	}

	public void setScriptTag(String scriptTag) {
		this.scriptTag = scriptTag;
	}

	// SCRIPT_EDITOR is a stored string of up to 2000 characters. The matching editor name property
	// below is transient, and this class never derives it from this value.
	@Column(name = "SCRIPT_EDITOR", length = 2000)
	public String getScriptEditor() {
		return this.scriptEditor;
	}

	public void setScriptEditor(String scriptEditor) {
		this.scriptEditor = scriptEditor;
	}

	@Transient
	public String getScriptEditorName() {
		return this.scriptEditorName;
	}

	public void setScriptEditorName(String scriptEditorName) {
		this.scriptEditorName = scriptEditorName;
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

	// Transient like the other name fields. CREATOR and UPDATE_BY keep the stored values, and this
	// class never fills these two names from them.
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
