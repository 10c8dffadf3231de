/*
 * Maps one form definition to a row of DET_FORM_DEFINE through JPA property access: the
 * persistence provider reads and writes state through the getters and setters, so the mapping
 * annotations sit on the getters. Each form must belong to one DatApplication, joined by the
 * indexed, non-null APP_ID column. Its field and right-set rows point back to it and are removed
 * with it. Large text parts such as the body content, head and scripts go to CLOB columns. The
 * @Transient properties carry extra values for callers and are never written to the table.
 */
package com.taldelor.smartforms.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 表单定义
 */
@Entity
@Table(name = "DET_FORM_DEFINE", indexes = { @Index(columnList = "APP_ID", unique = false) })
public class DetFormDefine implements Serializable {

	// No generator is declared for the key, so the caller must assign a unique form id of at most
	// 100 characters before the entity is persisted.
	private String formId;
	// Loaded together with the form on every read, because the association getter is mapped EAGER.
	private DatApplication datApplication;
	private String formName;
	private String formTitle;
	private String description;
	private String formType;
	private String formTag;
	private String formUitype;
	private String formContent;
	private String htmlHead;
	private String importPack;
	private String refScript;
	private String bodyHeader;
	private String queryOpenEventCls;
	private String querySaveEventCls;
	private String querySaveEventAfterCls;
	private String postOpenEventCls;
	private String aloneForm;
	private String readRightPassOn;
	private String writeRightPassOn;
	private String isRefCss;
	private String formTheme;
	private String langResPrefix;
	private String supportMui;
	private String fieldLimitPolicy;
	private String isSubmitForm;
	private String formEditor;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	// Both sets start empty rather than null, so code that adds fields or right sets to a new form
	// does not need a null check until a setter replaces the set. DetFormField keeps Object's
	// equals and hashCode, so membership is by instance: two instances loaded for the same row
	// count as two elements.
	private Set<DetFormField> detFormFields = new HashSet<DetFormField>(0);
	private Set<DetFormRightSet> detFormRightSets = new HashSet<DetFormRightSet>(0);
	// Unlike the two sets, this list starts as null. It is not a column and stays null until a
	// caller sets it.
	private List<DetFormBizPanel> detFormBizPanel;
	// These four values are not stored. Whatever a caller puts here is lost when the form is
	// reloaded from the database.
	private String formSqlViewName;
	private String formEditorName;
	private String creatorName;
	private String updateByName;

	public DetFormDefine() {
	}

	// Placing @Id on the getter selects property access for the whole entity. Every getter and
	// setter pair below without @Transient is therefore persisted, and new mapping annotations
	// must also go on getters.
	@Id
	@Column(name = "FORM_ID", unique = true, nullable = false, length = 100)
	public String getFormId() {
		return this.formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	// EAGER fetch joins the application in when a form is loaded. nullable = false means a form
	// saved without an application is rejected by the database constraint or by schema generation.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "APP_ID", nullable = false)
	public DatApplication getDatApplication() {
		return this.datApplication;
	}

	public void setDatApplication(DatApplication datApplication) {
		this.datApplication = datApplication;
	}

	@Column(name = "FORM_NAME", nullable = false, length = 100)
	public String getFormName() {
		return this.formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	@Column(name = "FORM_TITLE", length = 100)
	public String getFormTitle() {
		return this.formTitle;
	}

	public void setFormTitle(String formTitle) {
		this.formTitle = formTitle;
	}

	// This column gives no length, so the JPA default of 255 characters applies when the schema is
	// generated.
	@Column(name = "DESCRIPTION")
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "FORM_TYPE", length = 50)
	public String getFormType() {
		return this.formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	@Column(name = "FORM_TAG", length = 2000)
	public String getFormTag() {
		return this.formTag;
	}

	public void setFormTag(String formTag) {
		this.formTag = formTag;
	}

	@Column(name = "FORM_UITYPE", length = 50)
	public String getFormUitype() {
		return this.formUitype;
	}

	public void setFormUitype(String formUitype) {
		this.formUitype = formUitype;
	}

	// columnDefinition passes CLOB straight into generated DDL, so content is not limited by a
	// length attribute but the type name must exist in the target database. The same holds for the
	// four CLOB columns below.
	@Column(name = "FORM_CONTENT", columnDefinition = "CLOB")
	public String getFormContent() {
		return this.formContent;
	}

	public void setFormContent(String formContent) {
		this.formContent = formContent;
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

	@Column(name = "BODY_HEADER", columnDefinition = "CLOB")
	public String getBodyHeader() {
		return this.bodyHeader;
	}

	public void setBodyHeader(String bodyHeader) {
		this.bodyHeader = bodyHeader;
	}

	@Column(name = "QUERY_OPEN_EVENT_CLS", length = 2000)
	public String getQueryOpenEventCls() {
		return this.queryOpenEventCls;
	}

	public void setQueryOpenEventCls(String queryOpenEventCls) {
		this.queryOpenEventCls = queryOpenEventCls;
	}

	@Column(name = "QUERY_SAVE_EVENT_CLS", length = 2000)
	public String getQuerySaveEventCls() {
		return this.querySaveEventCls;
	}

	public void setQuerySaveEventCls(String querySaveEventCls) {
		this.querySaveEventCls = querySaveEventCls;
	}

	// Sized at 100 characters, where the other three event class columns allow 2000. Longer values
	// need this length changed as well.
	@Column(name = "QUERY_SAVE_EVENT_AFTER_CLS", length = 100)
	public String getQuerySaveEventAfterCls() {
		return this.querySaveEventAfterCls;
	}

	public void setQuerySaveEventAfterCls(String querySaveEventAfterCls) {
		this.querySaveEventAfterCls = querySaveEventAfterCls;
	}

	@Column(name = "POST_OPEN_EVENT_CLS", length = 2000)
	public String getPostOpenEventCls() {
		return this.postOpenEventCls;
	}

	public void setPostOpenEventCls(String postOpenEventCls) {
		this.postOpenEventCls = postOpenEventCls;
	}

	@Column(name = "ALONE_FORM", length = 100)
	public String getAloneForm() {
		return this.aloneForm;
	}

	public void setAloneForm(String aloneForm) {
		this.aloneForm = aloneForm;
	}

	@Column(name = "READ_RIGHT_PASS_ON", length = 50)
	public String getReadRightPassOn() {
		return this.readRightPassOn;
	}

	public void setReadRightPassOn(String readRightPassOn) {
		this.readRightPassOn = readRightPassOn;
	}

	@Column(name = "WRITE_RIGHT_PASS_ON", length = 50)
	public String getWriteRightPassOn() {
		return this.writeRightPassOn;
	}

	public void setWriteRightPassOn(String writeRightPassOn) {
		this.writeRightPassOn = writeRightPassOn;
	}

	@Column(name = "IS_REF_CSS", length = 50)
	public String getIsRefCss() {
		return this.isRefCss;
	}

	public void setIsRefCss(String isRefCss) {
		this.isRefCss = isRefCss;
	}

	@Column(name = "FORM_THEME", length = 100)
	public String getFormTheme() {
		return this.formTheme;
	}

	public void setFormTheme(String formTheme) {
		this.formTheme = formTheme;
	}

	@Column(name = "LANG_RES_PREFIX", length = 100)
	public String getLangResPrefix() {
		return this.langResPrefix;
	}

	public void setLangResPrefix(String langResPrefix) {
		this.langResPrefix = langResPrefix;
	}

	@Column(name = "SUPPORT_MUI", length = 50)
	public String getSupportMui() {
		return this.supportMui;
	}

	public void setSupportMui(String supportMui) {
		this.supportMui = supportMui;
	}

	@Column(name = "FIELD_LIMIT_POLICY", length = 50)
	public String getFieldLimitPolicy() {
		return this.fieldLimitPolicy;
	}

	public void setFieldLimitPolicy(String fieldLimitPolicy) {
		this.fieldLimitPolicy = fieldLimitPolicy;
	}

	@Column(name = "IS_SUBMIT_FORM", length = 50)
	public String getIsSubmitForm() {
		return this.isSubmitForm;
	}

	public void setIsSubmitForm(String isSubmitForm) {
		this.isSubmitForm = isSubmitForm;
	}

	@Column(name = "FORM_EDITOR", length = 2000)
	public String getFormEditor() {
		return this.formEditor;
	}

	public void setFormEditor(String formEditor) {
		this.formEditor = formEditor;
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

	// The form is the inverse side, and DetFormField.detFormDefine owns the FORM_ID link. Adding a
	// field only to this set writes nothing, and because only REMOVE cascades, new fields must be
	// saved themselves. Deleting the form through the entity manager deletes its fields first.
	// @JsonIgnore keeps Jackson from loading the lazy set during serialization, and from looping
	// back when a serialized field includes its form.
	@JsonIgnore
	@OneToMany(cascade = CascadeType.REMOVE, fetch = FetchType.LAZY, mappedBy = "detFormDefine")
	public Set<DetFormField> getDetFormFields() {
		return this.detFormFields;
	}

	public void setDetFormFields(Set<DetFormField> detFormFields) {
		this.detFormFields = detFormFields;
	}

	// Same rules as the field set: mapped by a detFormDefine property on DetFormRightSet, loaded
	// lazily on first access, removed with the form, and skipped by Jackson.
	@JsonIgnore
	@OneToMany(cascade = CascadeType.REMOVE, fetch = FetchType.LAZY, mappedBy = "detFormDefine")
	public Set<DetFormRightSet> getDetFormRightSets() {
		return this.detFormRightSets;
	}

	public void setDetFormRightSets(Set<DetFormRightSet> detFormRightSets) {
		this.detFormRightSets = detFormRightSets;
	}

	// Not persisted and not linked by any mapping here. Callers fill it, for example with panels
	// looked up for this form, before handing the form on.
	@Transient
	public List<DetFormBizPanel> getDetFormBizPanel() {
		return this.detFormBizPanel;
	}

	public void setDetFormBizPanel(List<DetFormBizPanel> detFormBizPanel) {
		this.detFormBizPanel = detFormBizPanel;
	}

	@Transient
	public String getFormSqlViewName() {
		return this.formSqlViewName;
	}

	public void setFormSqlViewName(String formSqlViewName) {
		this.formSqlViewName = formSqlViewName;
	}

	@Transient
	public String getFormEditorName() {
		return this.formEditorName;
	}

	public void setFormEditorName(String formEditorName) {
		this.formEditorName = formEditorName;
	}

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
