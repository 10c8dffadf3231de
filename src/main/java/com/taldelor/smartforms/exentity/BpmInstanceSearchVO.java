/*
 * Criteria for searching BPM instances, held as strings plus a map of document data fields;
 * isEmpty tells whether any criterion was given at all.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BpmInstanceSearchVO implements Serializable {

	private String instanceName;
	private String instanceId;
	private String datDocId;
	/**
	 * Dates are plain strings; no format and no start-before-end order is checked here.
	 */
	private String startDate;
	private String endDate;
	/**
	 * The exact value "All" counts as no status filter in isEmpty, the same as a blank value.
	 */
	private String instanceStatus;

	private String appId;
	private String formName;
	private String docDataFields;
	/**
	 * Ignored by isEmpty, so a search carrying only this map still reports empty.
	 */
	private Map<String, String> docDataFieldMap;

	/**
	 * True only when every string criterion is null, empty or whitespace and the status is blank
	 * or exactly "All"; for example name " " with status "All" gives true, while status "all"
	 * gives false because equals is case-sensitive.
	 */
	public boolean isEmpty() {
		if (StringUtils.isBlank(this.getInstanceName())
				&& StringUtils.isBlank(this.getInstanceId())
				&& StringUtils.isBlank(this.getDatDocId())
				&& StringUtils.isBlank(this.getStartDate())
				&& StringUtils.isBlank(this.getEndDate())
				&& ("All".equals(this.getInstanceStatus()) || StringUtils.isBlank(this.getInstanceStatus()))
				&& StringUtils.isBlank(this.getAppId())
				&& StringUtils.isBlank(this.getFormName())
				&& StringUtils.isBlank(this.getDocDataFields())) {
			return true;
		}
		return false;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getDatDocId() {
		return datDocId;
	}

	public void setDatDocId(String datDocId) {
		this.datDocId = datDocId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getInstanceStatus() {
		return instanceStatus;
	}

	public void setInstanceStatus(String instanceStatus) {
		this.instanceStatus = instanceStatus;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getDocDataFields() {
		return docDataFields;
	}

	public void setDocDataFields(String docDataFields) {
		this.docDataFields = docDataFields;
	}

	public Map<String, String> getDocDataFieldMap() {
		return docDataFieldMap;
	}

	public void setDocDataFieldMap(Map<String, String> docDataFieldMap) {
		this.docDataFieldMap = docDataFieldMap;
	}

}
