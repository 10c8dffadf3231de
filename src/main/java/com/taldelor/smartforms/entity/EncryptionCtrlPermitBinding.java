/*
 * JPA entity for one row of ENCRYPTION_CTRL_PERMIT_BINDING. Each row holds a named entry, the type
 * and id of the object it is bound to, a description and creator/updater audit fields. The class
 * has only getters and setters, so any checks happen in the code that fills it. The table-level
 * unique constraint on ENCRY_NAME makes the database reject a second row with the same name, even
 * when its ENCRY_ID differs.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * @className:EncryptionCtrlPermitBinding
 * @description:加密控件授权绑定
 */
@Entity
@Table(name = "ENCRYPTION_CTRL_PERMIT_BINDING", uniqueConstraints = { @UniqueConstraint(columnNames = { "ENCRY_NAME" }) })
public class EncryptionCtrlPermitBinding{
	
	// Putting @Id on a field gives field access, so JPQL queries must use the capitalized field
	// names (EncryId, EncryName and so on) rather than the getter-style names. There is no
	// generated-value annotation, so the caller must set this id before persisting.
	@Id
	@Column(name = "ENCRY_ID", unique = true, nullable = false, length = 100)
	private String EncryId;
	// This is the only non-null column besides the id. Its uniqueness comes from the @Table
	// constraint, not from this annotation.
	@Column(name = "ENCRY_NAME", nullable = false, length = 200)
	private String EncryName;
	@Column(name = "BINDING_OBJECT_TYPE", length = 100)
	private String BindingObjectType;
	@Column(name = "BINDING_OBJECT_ID", length = 100)
	private String BindingObjectId;
	@Column(name = "DESCRIPTION", length = 1000)
	private String Description;
	// In JPA, length only shapes string columns, so the column type here comes from the Timestamp
	// mapping. The audit times are never filled in automatically; callers set them through the
	// setters.
	@Column(name = "CREATE_TIME", length = 7)
	private Timestamp createTime;
	@Column(name = "CREATOR", length = 100)
	private String creator;
	@Column(name = "UPDATE_TIME", length = 7)
	private Timestamp updateTime;
	@Column(name = "UPDATE_BY", length = 100)
	private String updateBy;
	
	// JPA needs a no-argument constructor to create instances when it loads rows.
	public EncryptionCtrlPermitBinding(){}

	public String getEncryId() {
		return EncryId;
	}

	public void setEncryId(String encryId) {
		EncryId = encryId;
	}

	public String getEncryName() {
		return EncryName;
	}

	public void setEncryName(String encryName) {
		EncryName = encryName;
	}

	public String getBindingObjectType() {
		return BindingObjectType;
	}

	public void setBindingObjectType(String bindingObjectType) {
		BindingObjectType = bindingObjectType;
	}

	public String getBindingObjectId() {
		return BindingObjectId;
	}

	public void setBindingObjectId(String bindingObjectId) {
		BindingObjectId = bindingObjectId;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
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
	
}
