/*
 * Maps one row of DAT_DOCUMENT: a form document that belongs to one application, stores its
 * content as an XML DOM Document and owns sets of rights and table rows. Property access applies
 * because @Id is on a getter. Hibernate's second-level cache holds instances in region DatDocument
 * with READ_WRITE concurrency, so changes written through Hibernate keep the cache in step, while
 * changes made by direct SQL are not seen there.
 */
package com.taldelor.smartforms.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.w3c.dom.Document;

/**
 * Both indexes start with APP_ID, one also covering FORM_NAME, so lookups by application, or by
 * application and form, can use them. Neither is unique, so many documents may share an
 * application and form name.
 */
@Entity
@Table(name = "DAT_DOCUMENT", indexes = {@Index(columnList="APP_ID", unique=false),@Index(columnList="APP_ID, FORM_NAME", unique=false)})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="DatDocument")
public class DatDocument implements Serializable {

	// Fields

	private String documentId;
	private DatApplication datApplication;
	private String formName;
	private String parentDocumentId;
	private Document documentData;
	private Timestamp createTime;

	private String creator;

	private Timestamp updateTime;
	private String updateBy;
	
	// Starts as an empty set so rights can be added to a new document before it is saved. The full
	// constructor replaces it with the caller's set, which may be null.
	private Set<DatDocumentRight> datDocumentRights = new HashSet<DatDocumentRight>(0);

	private Set<DatTableRow> datTableRows = new HashSet<DatTableRow>(0);
	private String readRightPassOn;
	
	private String writeRightPassOn;
	// documentStatus is not taken by any constructor; only setDocumentStatus assigns it.
	private String documentStatus;



	// Constructors




	/** default constructor */
	public DatDocument() {
	}

	/** minimal constructor */
	public DatDocument(String documentId, DatApplication datApplication, String formName) {
		// Fills the three columns declared non-null: the key, the application behind APP_ID and
		// the form name.
		this.documentId = documentId;
		this.datApplication = datApplication;
		this.formName = formName;
	}

	/** full constructor */
	public DatDocument(String documentId, DatApplication datApplication, String formName, String parentDocumentId,
			Document documentData, Timestamp createTime, String creator, Timestamp updateTime, String updateBy,
			Set<DatDocumentRight> datDocumentRights, Set<DatTableRow> datTableRows, String readRightPassOn, String writeRightPassOn) 
	{
		this.documentId = documentId;
		this.datApplication = datApplication;
		this.formName = formName;
		this.parentDocumentId = parentDocumentId;
		this.documentData = documentData;
		this.createTime = createTime;
		this.creator = creator;
		this.updateTime = updateTime;
		this.updateBy = updateBy;
		this.datDocumentRights = datDocumentRights;
		this.datTableRows = datTableRows;
		this.readRightPassOn = readRightPassOn;
		this.writeRightPassOn = writeRightPassOn;
	}

	@Id
	@Column(name = "DOCUMENT_ID", unique = true, nullable = false, length = 100)
	public String getDocumentId() {
		return this.documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	// Lazy fetch loads the application only when it is first used, not together with the document.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="APP_ID", nullable=false)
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

	@Column(name = "PARENT_DOCUMENT_ID", length = 100)
	public String getParentDocumentId() {
		return this.parentDocumentId;
	}

	public void setParentDocumentId(String parentDocumentId) {
		this.parentDocumentId = parentDocumentId;
	}

	@Type(type = "com.taldelor.smartforms.hiextype.OracleXmlType" )
	@Column(name = "DOCUMENT_DATA", columnDefinition = "XMLTYPE")
	public Document getDocumentData(){
		return this.documentData;
	}

	public void setDocumentData(Document documentData){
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
	

	// mappedBy makes this set the inverse side. DOCUMENT_ID is written from each right's
	// datDocument, so adding a right here alone stores no link. CascadeType.REMOVE deletes the
	// rights when the document is removed through JPA. @JsonIgnore keeps Jackson from serializing
	// the set, whose elements point back to this document.
	@JsonIgnore
	@OneToMany(cascade = CascadeType.REMOVE, fetch = FetchType.LAZY, mappedBy = "datDocument")
	public Set<DatDocumentRight> getDatDocumentRights() {
		return this.datDocumentRights;
	}

	public void setDatDocumentRights(Set<DatDocumentRight> datDocumentRights) {
		this.datDocumentRights = datDocumentRights;
	}

	// Follows the same rules as the rights set: each row's datDocument owns the link, removal
	// cascades to the rows, and Jackson skips the set.
	@JsonIgnore
	@OneToMany(cascade = CascadeType.REMOVE, fetch = FetchType.LAZY, mappedBy = "datDocument")
	public Set<DatTableRow> getDatTableRows() {
		return this.datTableRows;
	}

	public void setDatTableRows(Set<DatTableRow> datTableRows) {
		this.datTableRows = datTableRows;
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
		return documentStatus;
	}

	public void setDocumentStatus(String documentStatus) {
		this.documentStatus = documentStatus;
	}

	// Prints empty text for a null parentDocumentId, creator, updateBy or documentStatus, but the
	// word null for a null id, form name or timestamp. For example, documentId "D1" and formName
	// "F" with all else null gives {documentId:"D1", formName:"F", parentDocumentId:"",
	// createTime:"null", creator:"", updateTime:"null", updateBy:"", documentStatus:""}. The XML
	// data and the lazy associations are left out, so printing does not load them.
	public String toString(){
		return new StringBuilder().append("{")
		.append("documentId:\"").append(this.documentId).append("\", ")
		.append("formName:\"").append(this.formName).append("\", ")
		.append("parentDocumentId:\"").append(this.parentDocumentId==null?"":this.parentDocumentId).append("\", ")
		.append("createTime:\"").append(this.createTime).append("\", ")
		.append("creator:\"").append(this.creator==null?"":this.creator).append("\", ")
		.append("updateTime:\"").append(this.updateTime).append("\", ")
		.append("updateBy:\"").append(this.updateBy==null?"":this.updateBy).append("\", ")
		.append("documentStatus:\"").append(this.documentStatus==null?"":this.documentStatus).append("\"")
		.append("}")
		.toString();
	}
}
