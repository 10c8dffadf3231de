/*
 * Maps BPM_AUTHORIZATION_CONDITION rows with field access. Each condition points to a rule through
 * AUTHORIZATION_RULE_ID and records district, company and department codes with their names, plus
 * a pair of long ADVANCED text columns. Every reference is a plain string id with no JPA
 * association, so nothing cascades between conditions and rules.
 */
package com.taldelor.smartforms.entity.bpm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="BPM_AUTHORIZATION_CONDITION")
public class BpmAuthorizationCondition{

    @Id
    @Column(name = "CONDITION_ID", length = 100)
    private String conditionId;

    @Column(name = "AUTHORIZATION_RULE_ID", length = 100)
    private String authorizationRuleId;

    @Column(name = "DISTRICT", length = 100)
    private String district;


    /**
     * Each code column has a matching name column, both are stored, and nothing in this class
     * keeps the two in step.
     */
    @Column(name = "COMPANY_NUM", length = 100)
    private String companyNum;

    @Column(name = "COMPANY_NAME", length = 500)
    private String companyName;

    @Column(name = "DEPT_NUM", length = 100)
    private String deptNum;

    @Column(name = "DEPT_NAME", length = 500)
    private String deptName;

    /**
     * These are two separate 4000-character columns, and neither is derived from the other here,
     * so a change to one leaves the other as it was.
     */
    @Column(name = "ADVANCED_DISPLAY", length = 4000)
    private String advancedDisplay;

    @Column(name = "ADVANCED", length = 4000)
    private String advanced;

    @Column(name = "DAT_RULE_ID", length = 100)
    private String datRuleId;

    public String getConditionId() {
        return conditionId;
    }

    public void setConditionId(String conditionId) {
        this.conditionId = conditionId;
    }

    public String getAuthorizationRuleId() {
        return authorizationRuleId;
    }

    public void setAuthorizationRuleId(String authorizationRuleId) {
        this.authorizationRuleId = authorizationRuleId;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCompanyNum() {
        return companyNum;
    }

    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDeptNum() {
        return deptNum;
    }

    public void setDeptNum(String deptNum) {
        this.deptNum = deptNum;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getAdvancedDisplay() {
        return advancedDisplay;
    }

    public void setAdvancedDisplay(String advancedDisplay) {
        this.advancedDisplay = advancedDisplay;
    }

    public String getAdvanced() {
        return advanced;
    }

    public void setAdvanced(String advanced) {
        this.advanced = advanced;
    }

    public String getDatRuleId() {
        return datRuleId;
    }

    public void setDatRuleId(String datRuleId) {
        this.datRuleId = datRuleId;
    }
}
