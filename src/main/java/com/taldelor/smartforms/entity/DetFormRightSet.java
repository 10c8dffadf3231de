/*
 * Maps one row of DET_FORM_RIGHT_SET, an entry that ties a form to a right object and a right
 * type, with creation and update audit columns. The form is a lazy many-to-one on FORM_ID. That
 * column also carries a non-unique index, so many entries may share one form and lookups by form
 * can use the index. @Id on a getter makes the provider use property access through these getters
 * and setters.
 */
package com.taldelor.smartforms.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * 表单权限定义
 * 
 *
 */
@Entity
@Table(name = "DET_FORM_RIGHT_SET", indexes = {
		@Index(columnList = "FORM_ID", unique = false) })
public class DetFormRightSet implements Serializable {

	private String rightSetId;
	// Owning side of the relation: this value is what writes FORM_ID. It must be set before
	// persisting, because the join column is declared non-nullable.
	private DetFormDefine detFormDefine;
	private String rightObjectType;
	private String rightObjectId;
	// Kept in memory only through a @Transient getter; it is null after loading.
	private String rightObjectIdName;
	private String rightType;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	private String rightPassOn;

	public DetFormRightSet() {
	}

	// Sets only the key and the form, the two values declared non-nullable; every other field
	// stays null.
	public DetFormRightSet(String rightSetId, DetFormDefine detFormDefine) {
		this.rightSetId = rightSetId;
		this.detFormDefine = detFormDefine;
	}

	// Sets every persisted column except rightPassOn, which stays null until its setter is called.
	// rightObjectIdName is also left unset.
	public DetFormRightSet(String rightSetId, DetFormDefine detFormDefine,
			String rightObjectType, String rightObjectId, String rightType,
			Timestamp createTime, String creator, Timestamp updateTime,
			String updateBy) {
		this.rightSetId = rightSetId;
		this.detFormDefine = detFormDefine;
		this.rightObjectType = rightObjectType;
		this.rightObjectId = rightObjectId;
		this.rightType = rightType;
		this.createTime = createTime;
		this.creator = creator;
		this.updateTime = updateTime;
		this.updateBy = updateBy;
	}

	@Id
	@Column(name = "RIGHT_SET_ID", unique = true, nullable = false, length = 100)
	public String getRightSetId() {
		return this.rightSetId;
	}

	public void setRightSetId(String rightSetId) {
		this.rightSetId = rightSetId;
	}

	// With LAZY fetching, a loaded entry may hold an uninitialised proxy for the form, and reading
	// its fields after the persistence context closes can fail. @JsonIgnore stops Jackson from
	// handling this property, so JSON output for an entry neither includes the form nor forces the
	// proxy to load.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FORM_ID", nullable = false)
	@JsonIgnore
	public DetFormDefine getDetFormDefine() {
		return this.detFormDefine;
	}

	public void setDetFormDefine(DetFormDefine detFormDefine) {
		this.detFormDefine = detFormDefine;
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

	@Column(name = "RIGHT_TYPE", length = 50)
	public String getRightType() {
		return this.rightType;
	}

	public void setRightType(String rightType) {
		this.rightType = rightType;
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

	@Transient
	public String getRightObjectIdName() {
		return rightObjectIdName;
	}

	public void setRightObjectIdName(String rightObjectIdName) {
		this.rightObjectIdName = rightObjectIdName;
	}
	
	@Column(name = "RIGHT_PASS_ON", length = 50)
	public String getRightPassOn() {
		return rightPassOn;
	}

	public void setRightPassOn(String rightPassOn) {
		this.rightPassOn = rightPassOn;
	}

}
