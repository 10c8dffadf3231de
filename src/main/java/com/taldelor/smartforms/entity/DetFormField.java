/*
 * Maps one field of a form to a row of DET_FORM_FIELD. It holds the owning side of the link to
 * DetFormDefine through the indexed FORM_ID column. Property access applies, as the @Id sits on a
 * getter. The name of its business panel is carried only in memory.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 表单字段定义
 */
@Entity
@Table(name = "DET_FORM_FIELD", indexes = { @Index(columnList = "FORM_ID", unique = false) })
public class DetFormField implements Serializable {

	// Assigned by the caller. No generator is declared, so the id must be set before persisting.
	private String fieldId;
	// Setting this reference is what writes FORM_ID. A field added only to the form's
	// detFormFields set is saved without a form, and the non-null FORM_ID column rejects it.
	private DetFormDefine detFormDefine;
	private String fieldName;
	private String fieldDescr;
	private String fieldType;
	private String fieldLength;
	private String output;
	private String isBizField;
	private String multiValue;
	private String multiSeparator;
	private String bizpanelId;
	private String bizpanelName;
	private Timestamp createTime;
	private Timestamp updateTime;

	public DetFormField() {
	}

	@Id
	@Column(name = "FIELD_ID", unique = true, nullable = false, length = 100)
	public String getFieldId() {
		return this.fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	// LAZY loading means the form is fetched only when this getter is first used on a managed
	// instance. Touching it after the persistence context has closed may fail, depending on the
	// provider.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FORM_ID", nullable = false)
	public DetFormDefine getDetFormDefine() {
		return this.detFormDefine;
	}

	public void setDetFormDefine(DetFormDefine detFormDefine) {
		this.detFormDefine = detFormDefine;
	}

	@Column(name = "FIELD_NAME", length = 100)
	public String getFieldName() {
		return this.fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Column(name = "FIELD_DESCR", length = 500)
	public String getFieldDescr() {
		return this.fieldDescr;
	}

	public void setFieldDescr(String fieldDescr) {
		this.fieldDescr = fieldDescr;
	}

	@Column(name = "FIELD_TYPE", length = 50)
	public String getFieldType() {
		return this.fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	// Kept as text rather than a number, so callers must parse it before using it as a length.
	@Column(name = "FIELD_LENGTH", length = 50)
	public String getFieldLength() {
		return this.fieldLength;
	}

	public void setFieldLength(String fieldLength) {
		this.fieldLength = fieldLength;
	}

	@Column(name = "OUTPUT", length = 50)
	public String getOutput() {
		return this.output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	@Column(name = "IS_BIZ_FIELD", length = 50)
	public String getIsBizField() {
		return this.isBizField;
	}

	public void setIsBizField(String isBizField) {
		this.isBizField = isBizField;
	}

	@Column(name = "MULTI_VALUE", length = 50)
	public String getMultiValue() {
		return this.multiValue;
	}

	public void setMultiValue(String multiValue) {
		this.multiValue = multiValue;
	}

	@Column(name = "MULTI_SEPARATOR", length = 50)
	public String getMultiSeparator() {
		return this.multiSeparator;
	}

	public void setMultiSeparator(String multiSeparator) {
		this.multiSeparator = multiSeparator;
	}

	// Plain column with no mapped association. It holds the same column name, BIZ_PANEL_ID, as
	// DetFormPanelBizctrl, and keeping the two values matched is left to callers.
	@Column(name = "BIZ_PANEL_ID", length = 100)
	public String getBizpanelId() {
		return this.bizpanelId;
	}

	public void setBizpanelId(String bizpanelId) {
		this.bizpanelId = bizpanelId;
	}

	// Not stored. Callers fill it alongside bizpanelId, and it is empty again after a reload.
	@Transient
	public String getBizpanelName() {
		return this.bizpanelName;
	}

	public void setBizpanelName(String bizpanelName) {
		this.bizpanelName = bizpanelName;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
