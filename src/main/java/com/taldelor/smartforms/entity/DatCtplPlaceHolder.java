/*
 * JPA entity for DAT_CTPL_PLACE_HOLDER, storing a placeholder name, its value formula and audit
 * columns, mapped through its getters.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 内容模板占位符
 */
@Entity
@Table(name = "DAT_CTPL_PLACE_HOLDER")
public class DatCtplPlaceHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 占位符ID */
	private String placeHolderId;
	/** 占位符名称 */
	private String placeHolderName;
	/** 取值公式 */
	private String formula;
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
	public DatCtplPlaceHolder() {
	}

	// Property accessors
	@Id
	@Column(name = "PLACE_HOLDER_ID", unique = true, nullable = false, length = 100)
	public String getPlaceHolderId() {
		// Assigned ID with no generator; set it before saving.
		return this.placeHolderId;
	}

	public void setPlaceHolderId(String placeHolderId) {
		this.placeHolderId = placeHolderId;
	}

	@Column(name = "PLACE_HOLDER_NAME", length = 200)
	public String getPlaceHolderName() {
		// Names of up to 200 characters, with no unique constraint in this mapping.
		return this.placeHolderName;
	}

	public void setPlaceHolderName(String placeHolderName) {
		this.placeHolderName = placeHolderName;
	}

	@Column(name = "FORMULA", length = 2000)
	public String getFormula() {
		// The formula is kept as plain text of up to 2000 characters; nothing in this class parses
		// or evaluates it.
		return this.formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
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
