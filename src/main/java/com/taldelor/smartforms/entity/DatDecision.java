/*
 * Maps one row of DAT_DECISION: a named decision whose content is an XML DOM Document stored in an
 * XMLTYPE column, plus app, form, tag and audit fields. @Id sits on a field, so JPA uses field
 * access. The annotations on the fields define the mapping, and the persistence provider does not
 * go through the getters and setters.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.w3c.dom.Document;

@Entity
@Table(name = "DAT_DECISION")
public class DatDecision {

	// Fields

	@Id
	@Column(name = "DECISION_ID", unique = true, nullable = false, length = 100)
	private String decisionId;
	@Column(name = "DECISION_NAME", length = 50)
	private String decisionName;
	@Column(name = "DECISION_DEC", length = 50)
	private String decisionDec;
	/**
	 * decisionData is converted between the DOM Document and the XMLTYPE column by the Hibernate
	 * user type named here; columnDefinition only shapes generated DDL.
	 */
	@Type(type = "com.taldelor.smartforms.hiextype.OracleXmlType")
	@Column(name = "DECISION_DATA", columnDefinition = "XMLTYPE")
	public Document decisionData;
	@Column(name = "CREATE_TIME", length = 7)
	private Timestamp createTime;
	@Column(name = "CREATOR", length = 100)
	private String creator;
	@Column(name = "UPDATE_TIME", length = 7)
	private Timestamp updateTime;
	@Column(name = "UPDATE_BY", length = 100)
	private String updateBy;
	@Column(name = "APP_ID", length = 100)
	private String appId;
	@Column(name = "FORM_NAME", length = 100)
	private String formName;
	@Column(name = "TAG", length = 100)
	private String tag;
	
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getFormTitle() {
		return formTitle;
	}

	public void setFormTitle(String formTitle) {
		this.formTitle = formTitle;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	/**
	 * appName and formTitle carry no mapping annotation. Under field access, JPA treats every
	 * non-static, non-transient field as persistent, so these map to columns named by default
	 * after the fields.
	 */
	public String appName;

	public String formTitle;

	public String getDecisionId() {
		return decisionId;
	}

	public void setDecisionId(String decisionId) {
		this.decisionId = decisionId;
	}

	public String getDecisionName() {
		return decisionName;
	}

	public void setDecisionName(String decisionName) {
		this.decisionName = decisionName;
	}

	public String getDecisionDec() {
		return decisionDec;
	}

	public void setDecisionDec(String decisionDec) {
		this.decisionDec = decisionDec;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}
	
	public Document getDecisionData(){
		return decisionData;
	}
	public void setDecisionData(Document decisionData){
		this.decisionData = decisionData;
	}

	/**
	 * Lists only id, name, description and tag and leaves out the XML data; StringBuilder prints a
	 * null field as the text null. For example, decisionId "D1" with the other fields null gives
	 * {decisionId:"D1", decisionName:"null", decisionDec:"null", tag:"null"}.
	 */
	public String toString(){
		return new StringBuilder().append("{")
		.append("decisionId:\"").append(this.decisionId).append("\", ")
		.append("decisionName:\"").append(this.decisionName).append("\", ")
		.append("decisionDec:\"").append(this.decisionDec).append("\", ")
        .append("tag:\"").append(this.tag).append("\"")
		.append("}")
		.toString();
	}
}
