/*
 * Request and result holder for searching form documents: which form and user, how data is shown,
 * which main-form and subtable fields to return, an advanced-conditions string, query-engine
 * paging settings, and the total match count.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FormDocSearchTagVO implements Serializable {

	private String formId;
	private String userNum;
	private String dataShowType;
	/**
	 * A Set, so a field named twice is kept once.
	 */
	private Set<String> formFields;
	private Map<String, List<String>> tableFields;
	private String advConditions;
	// 以下四个字段为查询引擎相关的字段
	private Integer page;
	/**
	 * page and rows are boxed, so null means not given; no range is checked here.
	 */
	private Integer rows;
	private String rowsFilter;
	private String queryEngine;
	/**
	 * A primitive long, so it reads 0 until set, the same as a search that matched nothing.
	 */
	private long ttlCount;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getUserNum() {
		return userNum;
	}

	public void setUserNum(String userNum) {
		this.userNum = userNum;
	}

	public String getDataShowType() {
		return dataShowType;
	}

	public void setDataShowType(String dataShowType) {
		this.dataShowType = dataShowType;
	}

	public Set<String> getFormFields() {
		return formFields;
	}

	public void setFormFields(Set<String> formFields) {
		this.formFields = formFields;
	}

	/**
	 * tableFields的key是 关联的从表数据键名，value是其中的字段
	 * @return the tableFields
	 */
	public Map<String, List<String>> getTableFields() {
		return tableFields;
	}

	public void setTableFields(Map<String, List<String>> tableFields) {
		this.tableFields = tableFields;
	}

	public String getAdvConditions() {
		return advConditions;
	}

	public void setAdvConditions(String advConditions) {
		this.advConditions = advConditions;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public Integer getRows() {
		return rows;
	}

	public void setRows(Integer rows) {
		this.rows = rows;
	}

	public String getRowsFilter() {
		return rowsFilter;
	}

	public void setRowsFilter(String rowsFilter) {
		this.rowsFilter = rowsFilter;
	}

	public String getQueryEngine() {
		return queryEngine;
	}

	public void setQueryEngine(String queryEngine) {
		this.queryEngine = queryEngine;
	}

	public long getTtlCount() {
		return ttlCount;
	}

	/**
	 * Stored as given; negative values are not rejected.
	 */
	public void setTtlCount(long ttlCount) {
		this.ttlCount = ttlCount;
	}

}
