/*
 * Maps one row of DAT_DOCUMENT_RIGHT: a right of some type, granted on one document to an object
 * given by type and id, with a pass-on value, an alias and creation audit fields. It is the owning
 * side of DatDocument's rights set, and its DOCUMENT_ID join column is what links the two.
 * Property access applies because @Id is on a getter.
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

/**
 * All three indexes begin with DOCUMENT_ID. Lookups by document alone, by document and object
 * type, or by document, alias, object type and object id can each use one. None is unique, so the
 * same combination may appear in more than one row.
 */
@Entity
@Table(name = "DAT_DOCUMENT_RIGHT", indexes = {@Index(columnList="DOCUMENT_ID, RIGHT_TYPE_ALIAS, RIGHT_OBJECT_TYPE, RIGHT_OBJECT_ID", unique=false)
											  ,@Index(columnList="DOCUMENT_ID, RIGHT_OBJECT_TYPE", unique=false)
											  ,@Index(columnList="DOCUMENT_ID", unique=false)})
public class DatDocumentRight implements Serializable {

	// Fields

	private String rightId;
	private DatDocument datDocument;
	private String rightObjectType;
	private String rightObjectId;
	private Timestamp createTime;
	private String creator;
	private String rightType;
	
	private String rightPassOn;
	private String rightTypeAlias;

	// Constructors

	/** default constructor */
	public DatDocumentRight() {
	}

	/** minimal constructor */
	public DatDocumentRight(String rightId, DatDocument datDocument, String rightType) {
		// Sets the key, the owning document and the right type, the three columns the mapping
		// declares non-null.
		this.rightId = rightId;
		this.datDocument = datDocument;
		this.rightType = rightType;
	}

	/** full constructor */
	public DatDocumentRight(String rightId, DatDocument datDocument, String rightObjectType, String rightObjectId,
			Timestamp createTime, String creator, String rightType, String rightPassOn) {
		this.rightId = rightId;
		this.datDocument = datDocument;
		this.rightObjectType = rightObjectType;
		this.rightObjectId = rightObjectId;
		this.createTime = createTime;
		this.creator = creator;
		this.rightType = rightType;
		// rightTypeAlias is not a constructor argument; only setRightTypeAlias assigns it.
		this.rightPassOn=rightPassOn;
	}

	// Property accessors
	@Id
	@Column(name = "RIGHT_ID", unique = true, nullable = false, length = 100)
	public String getRightId() {
		return this.rightId;
	}

	public void setRightId(String rightId) {
		this.rightId = rightId;
	}

	// Setting this property is what fills DOCUMENT_ID on save. Lazy fetch loads the document only
	// when it is first used.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="DOCUMENT_ID", nullable=false)
	public DatDocument getDatDocument() {
		return this.datDocument;
	}

	public void setDatDocument(DatDocument datDocument) {
		this.datDocument = datDocument;
	}

	@Column(name = "RIGHT_OBJECT_TYPE", length = 50)
	public String getRightObjectType() {
		return this.rightObjectType;
	}

	public void setRightObjectType(String rightObjectType) {
		this.rightObjectType = rightObjectType;
	}

	@Column(name = "RIGHT_OBJECT_ID", length = 100)
	public String getRightObjectId() {
		return this.rightObjectId;
	}

	public void setRightObjectId(String rightObjectId) {
		this.rightObjectId = rightObjectId;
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

	@Column(name = "RIGHT_TYPE", nullable = false, length = 50)
	public String getRightType() {
		return this.rightType;
	}

	public void setRightType(String rightType) {
		this.rightType = rightType;
	}

	@Column(name = "RIGHT_PASS_ON", length = 50)
	public String getRightPassOn() {
		return this.rightPassOn;
	}

	public void setRightPassOn(String rightPassOn) {
		this.rightPassOn = rightPassOn;
	}

	// RIGHT_TYPE_ALIAS takes up to 500 characters, ten times the 50 allowed for RIGHT_TYPE.
	@Column(name = "RIGHT_TYPE_ALIAS", length = 500)
	public String getRightTypeAlias() {
		return this.rightTypeAlias;
	}

	public void setRightTypeAlias(String rightTypeAlias) {
		this.rightTypeAlias = rightTypeAlias;
	}
}
