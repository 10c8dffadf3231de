/*
 * Maps one column definition of a data view to DET_VIEW_COLUMN, holding its name, title, data
 * binding text, width, order, sort flag and audit stamps. Unlike the other fields, the owning view
 * is a real many-to-one association to DetDataView, held through the VIEW_ID foreign key, which is
 * also indexed. All state is read and written through the annotated getters.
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
 * 数据视图列
 */
@Entity
@Table(name = "DET_VIEW_COLUMN", indexes = { @Index(columnList = "VIEW_ID", unique = false) })
public class DetViewColumn implements Serializable {

	private String columnId;
	private DetDataView detDataView;
	private String columnName;
	private String columnTitle;
	private String dataBinding;
	private String columnWidth;
	private Integer columnOrder;
	private String isSort;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DetViewColumn() {
	}

	@Id
	@Column(name = "COLUMN_ID", unique = true, nullable = false, length = 100)
	public String getColumnId() {
		return this.columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	// With lazy fetching, the provider may hand back an uninitialised proxy for the view and load
	// it on first access. Touching it after the persistence context is closed can fail, so read
	// what is needed while the context is open.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "VIEW_ID", nullable = false)
	public DetDataView getDetDataView() {
		return this.detDataView;
	}

	// VIEW_ID is declared not-null, so a column must be attached to a view before it is flushed.
	// Being many-to-one, several columns may point at the same view.
	public void setDetDataView(DetDataView detDataView) {
		this.detDataView = detDataView;
	}

	@Column(name = "COLUMN_NAME", length = 200)
	public String getColumnName() {
		return this.columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	@Column(name = "COLUMN_TITLE", length = 200)
	public String getColumnTitle() {
		return this.columnTitle;
	}

	public void setColumnTitle(String columnTitle) {
		this.columnTitle = columnTitle;
	}

	// DATA_BINDING allows up to 4000 characters, the widest string column of this entity. Its
	// content is opaque text as far as this class is concerned.
	@Column(name = "DATA_BINDING", length = 4000)
	public String getDataBinding() {
		return this.dataBinding;
	}

	public void setDataBinding(String dataBinding) {
		this.dataBinding = dataBinding;
	}

	@Column(name = "COLUMN_WIDTH", length = 50)
	public String getColumnWidth() {
		return this.columnWidth;
	}

	public void setColumnWidth(String columnWidth) {
		this.columnWidth = columnWidth;
	}

	// Uses the Integer wrapper, so a missing order reads back as null rather than 0. Code that
	// sorts columns by this value has to handle null.
	@Column(name = "COLUMN_ORDER", precision = 8, scale = 0)
	public Integer getColumnOrder() {
		return this.columnOrder;
	}

	public void setColumnOrder(Integer columnOrder) {
		this.columnOrder = columnOrder;
	}

	// Stored as a string of up to 50 characters, not a boolean, so readers compare it as text.
	@Column(name = "IS_SORT", length = 50)
	public String getIsSort() {
		return this.isSort;
	}

	public void setIsSort(String isSort) {
		this.isSort = isSort;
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
}
