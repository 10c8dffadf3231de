/*
 * Maps one authorization condition for a business control panel to a row of
 * DET_FORM_PANEL_BIZCTRL. The panel is referenced by a plain, indexed BIZ_PANEL_ID string rather
 * than a JPA association, so no join, fetch or cascade is tied to it. Employee numbers and names,
 * company and department names, and a display text of the condition are stored as long text
 * columns, next to two status flags and audit columns.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * 业务控制块授权规则
 */
@Entity
@Table(name = "DET_FORM_PANEL_BIZCTRL", indexes = { @Index(columnList = "BIZ_PANEL_ID", unique = false) })
public class DetFormPanelBizctrl implements Serializable {

	// Caller-assigned primary key of up to 100 characters. No generator is declared.
	private String conditionId;
	private String bizpanelId;
	private String panelName;
	private String datRuleId;
	private String empNum;
	private String empName;
	private String companyName;
	private String deptName;
	private String conditionDisplay;
	private String isPush;
	private String isValid;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DetFormPanelBizctrl() {
	}

	@Id
	@Column(name = "CONDITION_ID", unique = true, nullable = false, length = 100)
	public String getConditionId() {
		return this.conditionId;
	}

	public void setConditionId(String conditionId) {
		this.conditionId = conditionId;
	}

	// Lookups by panel use the index on this column. Because there is no mapped relationship,
	// removing a panel leaves these rows in place unless callers delete them.
	@Column(name = "BIZ_PANEL_ID", length = 100)
	public String getBizpanelId() {
		return this.bizpanelId;
	}

	public void setBizpanelId(String bizpanelId) {
		this.bizpanelId = bizpanelId;
	}

	@Column(name = "PANEL_NAME", length = 200)
	public String getPanelName() {
		return this.panelName;
	}

	public void setPanelName(String panelName) {
		this.panelName = panelName;
	}

	@Column(name = "DAT_RULE_ID", length = 100)
	public String getDatRuleId() {
		return this.datRuleId;
	}

	public void setDatRuleId(String datRuleId) {
		this.datRuleId = datRuleId;
	}

	// This and the next four columns are each capped at 4000 characters. Anything longer, such as
	// a long list of employees packed into one string, must be cut or stored another way before
	// saving.
	@Column(name = "EMP_NUM", length = 4000)
	public String getEmpNum() {
		return this.empNum;
	}

	public void setEmpNum(String empNum) {
		this.empNum = empNum;
	}

	@Column(name = "EMP_NAME", length = 4000)
	public String getEmpName() {
		return this.empName;
	}

	public void setEmpName(String empName) {
		this.empName = empName;
	}

	@Column(name = "COMPANY_NAME", length = 4000)
	public String getCompanyName() {
		return this.companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Column(name = "DEPT_NAME", length = 4000)
	public String getDeptName() {
		return this.deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	@Column(name = "CONDITION_DISPLAY", length = 4000)
	public String getConditionDisplay() {
		return this.conditionDisplay;
	}

	public void setConditionDisplay(String conditionDisplay) {
		this.conditionDisplay = conditionDisplay;
	}

	// Stored as strings of up to 50 characters, not booleans. The values that count as set are
	// decided by the code that reads them.
	@Column(name = "IS_PUSH", length = 50)
	public String getIsPush() {
		return this.isPush;
	}

	public void setIsPush(String isPush) {
		this.isPush = isPush;
	}

	@Column(name = "IS_VALID", length = 50)
	public String getIsValid() {
		return this.isValid;
	}

	public void setIsValid(String isValid) {
		this.isValid = isValid;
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
