/*
 * JPA entity for DAT_DELETED_DOCUMENT: a copy of a document's identity, application, form, parent
 * link, XML data, audit and right pass-on columns, plus when it was deleted and by whom. Mapping
 * annotations sit on the getters, so the fields carry none. No serialVersionUID is declared, so
 * the JVM derives one from the class shape and it changes whenever the fields change.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.w3c.dom.Document;

/**
 * 被删除的数据文档备份记录
 */
@Entity
@Table(name = "DAT_DELETED_DOCUMENT")
public class DatDeletedDocument implements Serializable {

	private String documentId;
	private String appId;
	private String formName;
	private String parentDocumentId;
	/**
	 * A DOM tree held in memory; its getter maps it to an XMLTYPE column.
	 */
	private Document documentData;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	/**
	 * The two pass-on values are stored as strings of up to 50 characters each.
	 */
	private String readRightPassOn;
	private String writeRightPassOn;
	private String documentStatus;
	/**
	 * Deletion time and the operator's number and name describe the delete itself, apart from the
	 * document's own audit fields.
	 */
	private Timestamp deleteTime;
	private String optrEmpNum;
	private String optrEmpName;

	public DatDeletedDocument() {
	}

	@Id
	@Column(name = "DOCUMENT_ID", unique = true, nullable = false, length = 100)
	public String getDocumentId() {
		// DOCUMENT_ID is the primary key, so each document ID can appear in this table only once,
		// and it must be set before saving.
		return this.documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "FORM_NAME", length = 100)
	public String getFormName() {
		return this.formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	@Column(name = "PARENT_DOCUMENT_ID", length = 100)
	public String getParentDocumentId() {
		return this.parentDocumentId;
	}

	public void setParentDocumentId(String parentDocumentId) {
		this.parentDocumentId = parentDocumentId;
	}

	@Type(type = "com.taldelor.smartforms.hiextype.OracleXmlType")
	@Column(name = "DOCUMENT_DATA", columnDefinition = "XMLTYPE")
	public Document getDocumentData() {
		// The OracleXmlType user type named in @Type converts between this DOM Document and the
		// XMLTYPE column.
		return this.documentData;
	}

	public void setDocumentData(Document documentData) {
		this.documentData = documentData;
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

	@Column(name = "DOCUMENT_STATUS", length = 100)
	public String getDocumentStatus() {
		return this.documentStatus;
	}

	public void setDocumentStatus(String documentStatus) {
		this.documentStatus = documentStatus;
	}

	@Column(name = "DELETE_TIME", length = 7)
	public Timestamp getDeleteTime() {
		return this.deleteTime;
	}

	public void setDeleteTime(Timestamp deleteTime) {
		this.deleteTime = deleteTime;
	}

	@Column(name = "OPTR_EMP_NUM", length = 100)
	public String getOptrEmpNum() {
		return this.optrEmpNum;
	}

	public void setOptrEmpNum(String optrEmpNum) {
		this.optrEmpNum = optrEmpNum;
	}

	@Column(name = "OPTR_EMP_NAME", length = 100)
	public String getOptrEmpName() {
		// Operator name of up to 100 characters, stored as given alongside the operator number.
		return this.optrEmpName;
	}

	public void setOptrEmpName(String optrEmpName) {
		this.optrEmpName = optrEmpName;
	}
}
