/*
 * Maps one ORG_ADMINISTRATIVE_AREA row: an area's id, code, short and full name, parent id, note,
 * status flag and tenant id, plus people and time stamps for creation and update. Areas form a
 * tree only through the parentId string, with no association, so the hierarchy is resolved by
 * querying on that value. Persistence goes through the getters and setters, because the @Id sits
 * on a getter.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 行政区域
 */
@Entity
@Table(name = "ORG_ADMINISTRATIVE_AREA")
public class OrgAdministrativeArea implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 区域ID */
	private String adminAreaNum;
	/** 区域编码 */
	private String areaCode;
	/** 区域名称 */
	private String areaName;
	/** 区域全称 */
	private String areaFullName;
	/** 父区域ID, 根为0 */
	private String parentId;
	/** 备注 */
	private String note;
	/** 是否停用 */
	private boolean states;
	/** 租户ID */
	private String tenentId;
	/** 负责人 */
	private String createUser;
	/** 创建人 */
	private String creator;
	/** 创建时间 */
	private Timestamp createTime;
	/** 更新人 */
	private String updateBy;
	/** 更新时间 */
	private Timestamp updateTime;

	// Constructors
	/** default constructor */
	public OrgAdministrativeArea() {
	}

	// Property accessors
	@Id
	@Column(name = "ADMIN_AREA_NUM", unique = true, nullable = false, length = 100)
	public String getAdminAreaNum() {
		// ADMIN_AREA_NUM has no generator, so callers assign it before persisting.
		return this.adminAreaNum;
	}

	public void setAdminAreaNum(String adminAreaNum) {
		this.adminAreaNum = adminAreaNum;
	}

	@Column(name = "AREA_CODE", length = 100)
	public String getAreaCode() {
		return this.areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	@Column(name = "AREA_NAME", length = 200)
	public String getAreaName() {
		return this.areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	@Column(name = "AREA_FULL_NAME", length = 500)
	public String getAreaFullName() {
		return this.areaFullName;
	}

	public void setAreaFullName(String areaFullName) {
		this.areaFullName = areaFullName;
	}

	@Column(name = "PARENT_ID", length = 100)
	public String getParentId() {
		// Stored as a plain string. The entity never resolves it to another area or checks that
		// one exists.
		return this.parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Column(name = "NOTE", length = 1000)
	public String getNote() {
		return this.note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Column(name = "STATES")
	public boolean getStates() {
		// A primitive boolean, so a new instance holds false until set, and the property can never
		// be null in memory.
		return this.states;
	}

	public void setStates(boolean states) {
		this.states = states;
	}

	@Column(name = "TENENT_ID", length = 100)
	public String getTenentId() {
		// The tenant id is stored as text, and the entity applies no tenant filtering itself.
		return this.tenentId;
	}

	public void setTenentId(String tenentId) {
		this.tenentId = tenentId;
	}

	@Column(name = "CREATE_USER", length = 100)
	public String getCreateUser() {
		// CREATE_USER is a separate column from CREATOR, so the two can hold different values, and
		// this class does not keep them in step.
		return this.createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

}
