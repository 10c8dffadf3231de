/*
 * Maps each DAT_SEARCH_SYSTEM row to a JPA entity keyed by search id, with annotations on the
 * getters. It holds name, index and description text, a disable flag and audit columns. docsNum is
 * @Transient, so JPA never writes or reads it. It stays null on every loaded instance until code
 * sets it.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 全局搜索的索引定义
 */
@Entity
@Table(name = "DAT_SEARCH_SYSTEM")
public class DatSearchSystem implements Serializable {

	/**
	 * Pins the serialization version, so a serialized instance stays readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	// Fields
	/** 搜索ID */
	private String searchId;
	/** 索引名称 */
	private String name;
	/** 索引(全小写) */
	private String indexs;
	/** 描述 */
	private String describe;
	/** 是否停用 */
	private String disable;
	/** 索引文档数(不存库, 从搜索服务读取) */
	private String docsNum;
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
	public DatSearchSystem() {
	}

	// Property accessors
	@Id
	@Column(name = "SEARCH_ID", unique = true, nullable = false, length = 100)
	public String getSearchId() {
		// The id has no @GeneratedValue, so it must be set before persisting and may hold at most
		// 100 characters.
		return this.searchId;
	}

	public void setSearchId(String searchId) {
		this.searchId = searchId;
	}

	@Column(name = "NAME", length = 200)
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "INDEXS", length = 200)
	public String getIndexs() {
		return this.indexs;
	}

	/**
	 * The text is stored exactly as passed; the lowercase form noted on the field is not enforced
	 * in this setter.
	 */
	public void setIndexs(String indexs) {
		this.indexs = indexs;
	}

	@Column(name = "DESCRIBE", length = 1000)
	public String getDescribe() {
		return this.describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	@Column(name = "DISABLE", length = 10)
	public String getDisable() {
		return this.disable;
	}

	/**
	 * A String of up to 10 characters rather than a Boolean, so callers compare text; no allowed
	 * values are fixed here.
	 */
	public void setDisable(String disable) {
		this.disable = disable;
	}

	@Transient
	public String getDocsNum() {
		// Because the getter is @Transient, changing this value never makes the entity dirty or
		// causes an update.
		return this.docsNum;
	}

	public void setDocsNum(String docsNum) {
		this.docsNum = docsNum;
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
