/*
 * Maps each DAT_TABLE_ROW row to a JPA entity tied to its DatDocument through a lazy many-to-one
 * join on DOCUMENT_ID, which also carries a non-unique index. The row content can be held as a DOM
 * Document in an XMLTYPE column through a custom Hibernate type, or as JSON text in a CLOB. A
 * DATA_FMT string sits alongside them. tableId, tableVersion and sortNum place the row within a
 * table of the document.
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

import org.hibernate.annotations.Type;
import org.w3c.dom.Document;

/**
 * 动态表格数据行
 */
@Entity
@Table(name = "DAT_TABLE_ROW", indexes = { @Index(columnList = "DOCUMENT_ID", unique = false) })
public class DatTableRow implements Serializable {

	private String rowId;
	// The owning document; the DOCUMENT_ID join column is declared NOT NULL, so this must be set
	// before the row is inserted.
	private DatDocument datDocument;
	private String tableId;
	// Only one of rowData and rowJsonData needs to be filled; nothing in this class keeps the two
	// in step.
	private Document rowData;
	private String rowJsonData;
	private String dataFmt;
	private String tableVersion;
	private Integer sortNum;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DatTableRow() {
	}

	// The row id has no generator, so each row needs a caller-assigned id of up to 100 characters.
	@Id
	@Column(name = "ROW_ID", unique = true, nullable = false, length = 100)
	public String getRowId() {
		return this.rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	// LAZY means the document may be an uninitialized proxy until first accessed, which needs an
	// open persistence session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DOCUMENT_ID", nullable = false)
	public DatDocument getDatDocument() {
		return this.datDocument;
	}

	public void setDatDocument(DatDocument datDocument) {
		this.datDocument = datDocument;
	}

	@Column(name = "TABLE_ID", length = 100)
	public String getTableId() {
		return this.tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	// The named user type converts between the DOM Document and the column; XMLTYPE is an Oracle
	// column type, so this mapping needs an Oracle database.
	@Type(type = "com.taldelor.smartforms.hiextype.OracleXmlType")
	@Column(name = "ROW_DATA", columnDefinition = "XMLTYPE")
	public Document getRowData() {
		return this.rowData;
	}

	public void setRowData(Document rowData) {
		this.rowData = rowData;
	}

	// The CLOB columnDefinition lets the JSON text exceed the 2000-character cap used for other
	// text columns.
	@Column(name = "ROW_JSON_DATA", columnDefinition = "CLOB")
	public String getRowJsonData() {
		return this.rowJsonData;
	}

	public void setRowJsonData(String rowJsonData) {
		this.rowJsonData = rowJsonData;
	}

	@Column(name = "DATA_FMT", length = 50)
	public String getDataFmt() {
		return this.dataFmt;
	}

	public void setDataFmt(String dataFmt) {
		this.dataFmt = dataFmt;
	}

	@Column(name = "TABLE_VERSION", length = 50)
	public String getTableVersion() {
		return this.tableVersion;
	}

	public void setTableVersion(String tableVersion) {
		this.tableVersion = tableVersion;
	}

	// Null unless set, and no default is applied, so rows saved without it sort wherever the
	// database places nulls.
	@Column(name = "SORT_NUM", precision = 8, scale = 0)
	public Integer getSortNum() {
		return this.sortNum;
	}

	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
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
