/*
 * JPA entity for DAT_APP_ACL, where each row is one access-control entry attached to a single
 * application through APP_ID. The table declares a non-unique index on APP_ID for lookups by
 * application. Mapping annotations sit on the getters, so Hibernate reads and writes state through
 * the accessors. The columns ACL_ID, APP_ID, IS_DEFAULT and ACL_LEVEL are declared not nullable.
 * Permit, flag and level values are kept as plain strings.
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
 * DatAppAcl entity.
 */
@Entity
@Table(name = "DAT_APP_ACL", indexes = @Index(columnList = "APP_ID", unique = false))
public class DatAppAcl implements Serializable {

	// Fields

	private String aclId;
	/**
	 * This is the owning side of DatApplication.datAppAcls, whose mapping names datApplication.
	 * Setting this field is what fills APP_ID; adding the entry only to the application's set does
	 * not.
	 */
	private DatApplication datApplication;
	/**
	 * Stored as text of up to 20 characters, not as a boolean, and required.
	 */
	private String isDefault;
	private String aclLevel;
	private String createDocPermit;
	private String deleteDocPermit;
	private String aclObjectType;
	/**
	 * Paired with aclObjectType: the type column is text of up to 50 characters, and this id is
	 * text of up to 100.
	 */
	private String aclObjectId;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	private String aclPassOn;

	// Constructors

	/** default constructor */
	public DatAppAcl() {
	}

	/** minimal constructor */
	public DatAppAcl(String aclId, DatApplication datApplication,
			String isDefault, String aclLevel) {
		// Fills exactly the fields whose columns are declared not nullable. The optional fields
		// stay null.
		this.aclId = aclId;
		this.datApplication = datApplication;
		this.isDefault = isDefault;
		this.aclLevel = aclLevel;
	}

	/** full constructor */
	public DatAppAcl(String aclId, DatApplication datApplication,
			String isDefault, String aclLevel, String createDocPermit,
			String deleteDocPermit, String aclObjectType, String aclObjectId,
			Timestamp createTime, String creator, Timestamp updateTime, String updateBy,
			String aclPassOn) {
		// Sets every mapped field, in the order the fields are declared.
		this.aclId = aclId;
		this.datApplication = datApplication;
		this.isDefault = isDefault;
		this.aclLevel = aclLevel;
		this.createDocPermit = createDocPermit;
		this.deleteDocPermit = deleteDocPermit;
		this.aclObjectType = aclObjectType;
		this.aclObjectId = aclObjectId;
		this.createTime = createTime;
		this.creator = creator;
		this.updateTime = updateTime;
		this.updateBy = updateBy;
		this.aclPassOn = aclPassOn;
	}

	// Property accessors
	@Id
	@Column(name = "ACL_ID", unique = true, nullable = false, length = 100)
	public String getAclId() {
		return this.aclId;
	}

	public void setAclId(String aclId) {
		this.aclId = aclId;
	}

	/**
	 * Lazy loading means the getter may return an uninitialized proxy. Reading the proxy's fields
	 * after its session has closed throws a lazy-initialization error. APP_ID is not nullable, so
	 * an ACL has to carry an application before it is flushed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "APP_ID", nullable = false)
	public DatApplication getDatApplication() {
		return this.datApplication;
	}

	public void setDatApplication(DatApplication datApplication) {
		this.datApplication = datApplication;
	}

	@Column(name = "IS_DEFAULT", nullable = false, length = 20)
	public String getIsDefault() {
		return this.isDefault;
	}

	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * ACL_LEVEL is required text of up to 100 characters.
	 */
	@Column(name = "ACL_LEVEL", nullable = false, length = 100)
	public String getAclLevel() {
		return this.aclLevel;
	}

	public void setAclLevel(String aclLevel) {
		this.aclLevel = aclLevel;
	}

	/**
	 * Both permit columns are optional text of up to 20 characters.
	 */
	@Column(name = "CREATE_DOC_PERMIT", length = 20)
	public String getCreateDocPermit() {
		return this.createDocPermit;
	}

	public void setCreateDocPermit(String createDocPermit) {
		this.createDocPermit = createDocPermit;
	}

	@Column(name = "DELETE_DOC_PERMIT", length = 20)
	public String getDeleteDocPermit() {
		return this.deleteDocPermit;
	}

	public void setDeleteDocPermit(String deleteDocPermit) {
		this.deleteDocPermit = deleteDocPermit;
	}

	@Column(name = "ACL_OBJECT_TYPE", length = 50)
	public String getAclObjectType() {
		return this.aclObjectType;
	}

	public void setAclObjectType(String aclObjectType) {
		this.aclObjectType = aclObjectType;
	}

	@Column(name = "ACL_OBJECT_ID", length = 100)
	public String getAclObjectId() {
		return this.aclObjectId;
	}

	public void setAclObjectId(String aclObjectId) {
		this.aclObjectId = aclObjectId;
	}

	/**
	 * Nothing in this entity sets the time fields automatically; callers must fill the create and
	 * update columns themselves.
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
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
    /**
     * Optional text of up to 100 characters, set by callers alongside updateTime.
     */
    @Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	/**
	 * ACL_PASS_ON is optional text of up to 20 characters.
	 */
	@Column(name = "ACL_PASS_ON", length = 20)
	public String getAclPassOn() {
		return this.aclPassOn;
	}

	public void setAclPassOn(String aclPassOn) {
		this.aclPassOn = aclPassOn;
	}

}
