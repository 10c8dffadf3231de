/*
 * Maps a column of a dynamic table in a form to a row of DET_FORM_TABLE_FIELD. It uses plain
 * FORM_ID and TABLE_ID strings instead of JPA associations, with property access.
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
 * 表单动态表格的数据表字段
 */
@Entity
@Table(name = "DET_FORM_TABLE_FIELD", indexes = { @Index(columnList = "FORM_ID", unique = false) })
public class DetFormTableField implements Serializable {

	// Caller-assigned key of up to 100 characters.
	private String fieldId;
	private String formId;
	private String tableId;
	private String fieldName;
	private String fieldDescr;
	private Timestamp createTime;
	private Timestamp updateTime;

	public DetFormTableField() {
	}

	@Id
	@Column(name = "FIELD_ID", unique = true, nullable = false, length = 100)
	public String getFieldId() {
		return this.fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	// Indexed, but not mapped as a relationship. DetFormDefine cascades REMOVE only to
	// DetFormField and DetFormRightSet, so deleting a form leaves these rows behind unless callers
	// remove them.
	@Column(name = "FORM_ID", length = 100)
	public String getFormId() {
		return this.formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	// Groups the columns of one table within a form. No index or constraint is declared on it.
	@Column(name = "TABLE_ID", length = 100)
	public String getTableId() {
		return this.tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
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
