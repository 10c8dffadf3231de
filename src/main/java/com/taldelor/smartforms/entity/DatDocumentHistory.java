/*
 * Maps one row of DAT_DOCUMENT_HISTORY: a snapshot of a document's XML content with its own key,
 * the document id, and only creation audit fields. Property access applies because @Id is on a
 * getter.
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

@Entity
@Table(name = "DAT_DOCUMENT_HISTORY")
public class DatDocumentHistory  implements Serializable {

	// Fields  
	private String histId;
	/**
	 * documentId is a plain string, not an association, so JPA does not remove these rows when the
	 * document is removed.
	 */
	private String documentId;
	private Document documentData;
	private Timestamp createTime;
	private String creator;

	@Id
	@Column(name = "HIST_ID", unique = true, nullable = false, length = 100)
	public String getHistId() {
		return histId;
	}

	public void setHistId(String histId) {
		this.histId = histId;
	}
	
	@Column(name = "DOCUMENT_ID",  length = 100)
	public String getDocumentId(){
		return this.documentId;	
	}
	public void setDocumentId(String documentId){
		this.documentId = documentId;
	}
	
	/**
	 * Uses the same XML user type and XMLTYPE column definition as DatDocument's content, so both
	 * hold the same DOM Document type.
	 */
	@Type(type = "com.taldelor.smartforms.hiextype.OracleXmlType" )
	@Column(name = "DOCUMENT_DATA", columnDefinition = "XMLTYPE")
	public Document getDocumentData() {
		return documentData;
	}
	
	public void setDocumentData(Document documentData) {
		this.documentData = documentData;
	}


	@Column(name="CREATE_TIME",length=7)
	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name="CREATOR",length=100)
	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}



}
