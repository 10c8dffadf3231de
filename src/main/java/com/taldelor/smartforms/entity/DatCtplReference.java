/*
 * Maps one row of DAT_CTPL_REFERENCE, which ties a ctplId to a referenced item by id and name and
 * carries creation and update audit fields. Because @Id sits on a getter, JPA uses property
 * access. The annotated getters, not the fields, define the mapping, and every persisted property
 * needs a matching getter and setter pair.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "DAT_CTPL_REFERENCE")
public class DatCtplReference implements Serializable {

	// Fields

	private String ctplRefId;
	/**
	 * ctplId and refItemId are plain strings, not mapped associations, so JPA neither loads nor
	 * checks the rows they name.
	 */
	private String ctplId;
	private String refItemId;
	private String refItemName;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	// Constructors

	/** default constructor */
	public DatCtplReference() {
	}

	/** minimal constructor */
	public DatCtplReference(String ctplRefId) {
		// Only the key is set here; every other column is nullable, so an entity built this way
		// can be persisted with them left null.
		this.ctplRefId = ctplRefId;
	}

	/** full constructor */
	public DatCtplReference(String ctplRefId, String ctplId, String refItemId,
			String refItemName, Timestamp createTime, String creator,
			Timestamp updateTime, String updateBy) {
		this.ctplRefId = ctplRefId;
		this.ctplId = ctplId;
		this.refItemId = refItemId;
		this.refItemName = refItemName;
		this.createTime = createTime;
		this.creator = creator;
		this.updateTime = updateTime;
		this.updateBy = updateBy;
	}

	// Property accessors
	@Id
	@Column(name = "CTPL_REF_ID", unique = true, nullable = false, length = 100)
	public String getCtplRefId() {
		return this.ctplRefId;
	}

	public void setCtplRefId(String ctplRefId) {
		this.ctplRefId = ctplRefId;
	}

	@Column(name = "CTPL_ID", length = 100)
	public String getCtplId() {
		return this.ctplId;
	}

	public void setCtplId(String ctplId) {
		this.ctplId = ctplId;
	}

	@Column(name = "REF_ITEM_ID", length = 100)
	public String getRefItemId() {
		return this.refItemId;
	}

	public void setRefItemId(String refItemId) {
		this.refItemId = refItemId;
	}

	/**
	 * REF_ITEM_NAME holds up to 1000 characters, ten times the limit of the other string columns.
	 */
	@Column(name = "REF_ITEM_NAME", length = 1000)
	public String getRefItemName() {
		return this.refItemName;
	}

	public void setRefItemName(String refItemName) {
		this.refItemName = refItemName;
	}

	/**
	 * Nothing in this class fills the audit fields; they hold only what the full constructor or
	 * the setters were given.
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

}
