/*
 * Maps one row of DET_FORM_DEFINE_HISTORY: a set of form definition attributes keyed by its own
 * history id, with the form referenced only through a plain FORM_ID string rather than a mapped
 * relation. Because @Id sits on a getter, the JPA provider uses property access and reads and
 * writes every mapped value through these getters and setters, so any logic added to them runs on
 * each load and save. Large text (form content, HTML head, imports, referenced script and body
 * header) goes to CLOB columns, while most other settings are short strings. Three display-name
 * properties are @Transient and never reach the database.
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
 * 表单历史记录
 * 
 *
 */
@Entity
@Table(name = "DET_FORM_DEFINE_HISTORY")
public class DetFormDefineHistory implements Serializable {

	/**
	 * Primary key with no generator declared, so the caller must assign a unique value of at most
	 * 100 characters before persisting.
	 */
	private String histId;
	/**
	 * A plain column, not a foreign key mapping. Nothing here checks that the form exists, and
	 * since no unique constraint is declared, many history rows may share one FORM_ID.
	 */
	private String formId;
	private String formName;
	private String description;
	private Timestamp createTime;
	private String creator;
	private String creatorName;
	
	private String formContent;
	private String formTitle;
	private String htmlHead;
	private String importPack;
	private String formType;
	private String refScript;
	private String queryOpenEventCls;
	private String querySaveEventCls;
	private String querySaveEventAfterCls;
	private String postOpenEventCls;
	private String formSqlViewName;
	private String aloneForm;
	private String readRightPassOn;
	private String writeRightPassOn;
	private String isRefCss;
	private String formTheme;
	private String langResPrefix;
	private String supportMui;
	private String bodyHeader;
	private String fieldLimitPolicy;
	
	private String formEditor;
	private String formEditorName;
	private String isSubmitForm;

	/**
	 * JPA needs this no-argument constructor to create instances when loading rows; all fields
	 * start null.
	 */
	public DetFormDefineHistory() {
	}

	/**
	 * The placement of this annotation sets the access type for the whole entity, so mapping
	 * annotations placed on the fields would be ignored.
	 */
	@Id
	@Column(name = "HIST_ID", unique = true, nullable = false, length = 100)
	public String getHistId() {
		return this.histId;
	}

	public void setHistId(String histId) {
		this.histId = histId;
	}

	@Column(name = "FORM_ID", length = 100)
	public String getFormId() {
		return this.formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	/**
	 * No length is given, so schema generation uses the JPA default of 255 characters.
	 */
	@Column(name = "DESCRIPTION")
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The length attribute applies only to string columns and has no effect on this Timestamp.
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

	/**
	 * columnDefinition is copied verbatim into generated DDL, so generated schemas use the CLOB
	 * type name exactly as written. The same holds for the other CLOB columns below.
	 */
	@Column(name = "FORM_CONTENT", columnDefinition = "CLOB")
	public String getFormContent() {
		return this.formContent;
	}

	public void setFormContent(String formContent) {
		this.formContent = formContent;
	}

	@Column(name = "FORM_TITLE", length = 100)
	public String getFormTitle() {
		return this.formTitle;
	}

	public void setFormTitle(String formTitle) {
		this.formTitle = formTitle;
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

	@Column(name = "FORM_TYPE", length = 50)
	public String getFormType() {
		return this.formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	@Column(name = "REF_SCRIPT", columnDefinition = "CLOB")
	public String getRefScript() {
		return this.refScript;
	}

	public void setRefScript(String refScript) {
		this.refScript = refScript;
	}

	@Column(name = "QUERY_OPEN_EVENT_CLS", length = 100)
	public String getQueryOpenEventCls() {
		return this.queryOpenEventCls;
	}

	public void setQueryOpenEventCls(String queryOpenEventCls) {
		this.queryOpenEventCls = queryOpenEventCls;
	}

	@Column(name = "QUERY_SAVE_EVENT_CLS", length = 100)
	public String getQuerySaveEventCls() {
		return this.querySaveEventCls;
	}

	public void setQuerySaveEventCls(String querySaveEventCls) {
		this.querySaveEventCls = querySaveEventCls;
	}
	
	@Transient
	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	@Transient
	public String getFormSqlViewName() {
		return formSqlViewName;
	}

	public void setFormSqlViewName(String formSqlViewName) {
		this.formSqlViewName = formSqlViewName;
	}

	@Column(name = "ALONE_FORM", length = 100)
	public String getAloneForm() {
		return aloneForm;
	}

	public void setAloneForm(String aloneForm) {
		this.aloneForm = aloneForm;
	}

	@Column(name = "READ_RIGHT_PASS_ON", length = 50)
	public String getReadRightPassOn() {
		return readRightPassOn;
	}

	public void setReadRightPassOn(String readRightPassOn) {
		this.readRightPassOn = readRightPassOn;
	}

	@Column(name = "WRITE_RIGHT_PASS_ON", length = 50)
	public String getWriteRightPassOn() {
		return writeRightPassOn;
	}

	public void setWriteRightPassOn(String writeRightPassOn) {
		this.writeRightPassOn = writeRightPassOn;
	}
	@Column(name = "QUERY_SAVE_EVENT_AFTER_CLS", length = 100)
	public String getQuerySaveEventAfterCls() {
		return querySaveEventAfterCls;
	}

	public void setQuerySaveEventAfterCls(String querySaveEventAfterCls) {
		this.querySaveEventAfterCls = querySaveEventAfterCls;
	}

	@Column(name = "POST_OPEN_EVENT_CLS", length = 100)
	public String getPostOpenEventCls() {
		return postOpenEventCls;
	}

	public void setPostOpenEventCls(String postOpenEventCls) {
		this.postOpenEventCls = postOpenEventCls;
	}
	
	@Column(name = "IS_REF_CSS", length = 50)
	public String getIsRefCss() {
		return isRefCss;
	}

	public void setIsRefCss(String isRefCss) {
		this.isRefCss = isRefCss;
	}
	@Column(name = "FORM_THEME", length = 100)
	public String getFormTheme() {
		return formTheme;
	}

	public void setFormTheme(String formTheme) {
		this.formTheme = formTheme;
	}

	@Column(name = "FORM_NAME", length = 100)
	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}
	
	/**
	 * Allows up to 2000 characters, far more than the 50 to 100 used by the other plain string
	 * columns.
	 */
	@Column(name = "FORM_EDITOR", length = 2000)
	public String getFormEditor() {
		return formEditor;
	}

	public void setFormEditor(String formEditor) {
		this.formEditor = formEditor;
	}

	@Transient
	public String getFormEditorName() {
		return formEditorName;
	}

	public void setFormEditorName(String formEditorName) {
		this.formEditorName = formEditorName;
	}
	
	@Column(name = "IS_SUBMIT_FORM", length = 50)
	public String getIsSubmitForm() {
		return isSubmitForm;
	}

	public void setIsSubmitForm(String isSubmitForm) {
		this.isSubmitForm = isSubmitForm;
	}
	
	@Column(name = "LANG_RES_PREFIX", length = 100)
	public String getLangResPrefix() {
		return langResPrefix;
	}

	public void setLangResPrefix(String langResPrefix) {
		this.langResPrefix = langResPrefix;
	}
	
	
	@Column(name = "SUPPORT_MUI", length = 50)
	public String getSupportMui() {
		return supportMui;
	}

	public void setSupportMui(String supportMui) {
		this.supportMui = supportMui;
	}
	
	@Column(name = "BODY_HEADER", columnDefinition = "CLOB")
	public String getBodyHeader() {
		return bodyHeader;
	}

	public void setBodyHeader(String bodyHeader) {
		this.bodyHeader = bodyHeader;
	}


	/**
	 * Stored as free text of at most 50 characters, like IS_REF_CSS and SUPPORT_MUI; no set of
	 * allowed values is enforced here.
	 */
	@Column(name = "FIELD_LIMIT_POLICY", length = 50)
	public String getFieldLimitPolicy() {
		return fieldLimitPolicy;
	}
	
	public void setFieldLimitPolicy(String fieldLimitPolicy) {
		this.fieldLimitPolicy = fieldLimitPolicy;
	}
}
