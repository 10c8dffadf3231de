/*
 * JPA entity for DAT_CONTENT_TEMPLATE: a named, coded content template with a title, a CLOB body
 * and audit columns, mapped through its getters.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 内容模板
 */
@Entity
@Table(name = "DAT_CONTENT_TEMPLATE")
public class DatContentTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 模板ID */
	private String ctplId;
	/** 模板名称 */
	private String ctplName;
	/** 模板编号 */
	private String ctplCode;
	/** 标题 */
	private String title;
	/** 模板内容 */
	private String textContent;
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
	public DatContentTemplate() {
	}

	// Property accessors
	@Id
	@Column(name = "CTPL_ID", unique = true, nullable = false, length = 100)
	public String getCtplId() {
		// No generator is declared, so the ID must be set before saving.
		return this.ctplId;
	}

	public void setCtplId(String ctplId) {
		this.ctplId = ctplId;
	}

	@Column(name = "CTPL_NAME", length = 200)
	public String getCtplName() {
		return this.ctplName;
	}

	public void setCtplName(String ctplName) {
		this.ctplName = ctplName;
	}

	@Column(name = "CTPL_CODE", length = 200)
	public String getCtplCode() {
		// No unique constraint is declared on the code column, so this mapping does not reject
		// duplicate codes.
		return this.ctplCode;
	}

	public void setCtplCode(String ctplCode) {
		this.ctplCode = ctplCode;
	}

	@Column(name = "TITLE", length = 1000)
	public String getTitle() {
		// The title may hold up to 1000 characters.
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(name = "TEXT_CONTENT", columnDefinition = "CLOB")
	public String getTextContent() {
		// The body is a CLOB, so no length attribute bounds its size.
		return this.textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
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
		// length has no effect on a timestamp column.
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
