package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="BPM_AUTHORIZATION_RULE_PROCESS")
public class BpmAuthorizationRuleProcess implements Serializable{
    private String ruleProcessId;
    private String authorizationRuleId;
    private String workflowId;

    public BpmAuthorizationRuleProcess() {
    }

    public BpmAuthorizationRuleProcess(String ruleProcessId) {
        this.ruleProcessId = ruleProcessId;
    }

    public BpmAuthorizationRuleProcess(String ruleProcessId, String authorizationRuleId, String workflowId) {
        this.ruleProcessId = ruleProcessId;
        this.authorizationRuleId = authorizationRuleId;
        this.workflowId = workflowId;
    }

    /**
     * Gets rule process id.
     *
     * @return the rule process id
     */
    @Id
    @Column(name = "RULE_PROCESS_ID", unique = true, nullable = false, length = 100)
    public String getRuleProcessId() {
        return ruleProcessId;
    }

    /**
     * Sets rule process id.
     *
     * @param ruleProcessId the rule process id
     */
    public void setRuleProcessId(String ruleProcessId) {
        this.ruleProcessId = ruleProcessId;
    }

    /**
     * Gets authorization rule id.
     *
     * @return the authorization rule id
     */
    @Column(name = "AUTHORIZATION_RULE_ID", length = 100)
    public String getAuthorizationRuleId() {
        return authorizationRuleId;
    }

    /**
     * Sets authorization rule id.
     *
     * @param authorizationRuleId the authorization rule id
     */
    public void setAuthorizationRuleId(String authorizationRuleId) {
        this.authorizationRuleId = authorizationRuleId;
    }

    @Column(name = "WORKFLOW_ID", length = 100)
    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }
}
