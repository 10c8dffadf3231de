/*
 * Maps one FMW_MENU_ITEM row: a menu entry with a name, parent id, type, URL, target, icon, sort
 * number, creator, and creation and update times. The menu tree exists only through the
 * parentItemId string. Building it means grouping rows by that value in code or queries, because
 * no association is declared.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 菜单项(菜单树)
 */
@Entity
@Table(name = "FMW_MENU_ITEM")
public class FmwMenuItem implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 菜单ID */
	private String itemId;
	/** 菜单名称 */
	private String itemName;
	/** 父菜单ID, 根为0 */
	private String parentItemId;
	/** 类型: 1基础菜单资源 2按钮资源 */
	private String itemType;
	/** 菜单URL */
	private String itemUrl;
	/** 打开方式 */
	private String itemTarget;
	/** 图标 */
	private String itemIcon;
	/** 排序序号(降序) */
	private Integer sortNum;
	/** 创建人 */
	private String creator;
	/** 创建时间 */
	private Timestamp createTime;
	/** 更新时间 */
	private Timestamp updateTime;

	// Constructors
	/** default constructor */
	public FmwMenuItem() {
	}

	// Property accessors
	@Id
	@Column(name = "ITEM_ID", unique = true, nullable = false, length = 100)
	public String getItemId() {
		// ITEM_ID is assigned by the caller, as no generator is declared.
		return this.itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	@Column(name = "ITEM_NAME", length = 200)
	public String getItemName() {
		return this.itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	@Column(name = "PARENT_ITEM_ID", length = 100)
	public String getParentItemId() {
		// Stored as plain text. Nothing in this class checks that the id names an existing item.
		return this.parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	@Column(name = "ITEM_TYPE", length = 10)
	public String getItemType() {
		// The type code is a free string of up to 10 characters, and any value given is stored
		// unchanged.
		return this.itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	@Column(name = "ITEM_URL", length = 1000)
	public String getItemUrl() {
		return this.itemUrl;
	}

	public void setItemUrl(String itemUrl) {
		this.itemUrl = itemUrl;
	}

	@Column(name = "ITEM_TARGET", length = 100)
	public String getItemTarget() {
		return this.itemTarget;
	}

	public void setItemTarget(String itemTarget) {
		this.itemTarget = itemTarget;
	}

	@Column(name = "ITEM_ICON", length = 200)
	public String getItemIcon() {
		return this.itemIcon;
	}

	public void setItemIcon(String itemIcon) {
		this.itemIcon = itemIcon;
	}

	@Column(name = "SORT_NUM")
	public Integer getSortNum() {
		// An Integer wrapper with no nullability constraint, so null is possible. Any ordering by
		// this value has to decide where nulls go.
		return this.sortNum;
	}

	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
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

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

}
