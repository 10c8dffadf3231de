/*
 * Maintains the link rows between an authorization rule and the workflows it covers, each row a
 * BpmAuthorizationRuleProcess with its own "rule_process:" UUID id. Rows are added once per
 * workflow id, replaced as a whole set on update, listed by rule or by workflow, and deleted by
 * rule.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmAuthorizationRuleProcess;
import com.taldelor.smartforms.service.BaseDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class BpmAuthorizationRuleProcessService extends BaseDataService {

    /**
     * Saves one row for each workflow id, so repeated ids produce repeated rows and an empty list
     * saves nothing.
     */
    public void create(String authorizationRuleId, List<String> workflowIds) {
        for(String workflowId : workflowIds){
            BpmAuthorizationRuleProcess wfAuthorizationRuleProcess = new BpmAuthorizationRuleProcess();
            wfAuthorizationRuleProcess.setAuthorizationRuleId(authorizationRuleId);
            wfAuthorizationRuleProcess.setWorkflowId(workflowId);
            wfAuthorizationRuleProcess.setRuleProcessId("rule_process:" + UUID.randomUUID().toString());
            gdao.save(wfAuthorizationRuleProcess);
        }
    }

    public void update(String authorizationRuleId, List<String> workflowIds) {
        // All existing rows for the rule are deleted before the given list is inserted, so an
        // empty list leaves the rule linked to no workflow.
        gdao.deleteByHql("delete from BpmAuthorizationRuleProcess where authorizationRuleId=?", authorizationRuleId);
        for(String workflowId : workflowIds){
            BpmAuthorizationRuleProcess wfAuthorizationRuleProcess = new BpmAuthorizationRuleProcess();
            wfAuthorizationRuleProcess.setAuthorizationRuleId(authorizationRuleId);
            wfAuthorizationRuleProcess.setWorkflowId(workflowId);
            wfAuthorizationRuleProcess.setRuleProcessId("rule_process:" + UUID.randomUUID().toString());
            gdao.save(wfAuthorizationRuleProcess);
        }
    }

    public List<BpmAuthorizationRuleProcess> getProcess(String authorizationRuleId){
        List<BpmAuthorizationRuleProcess> wfAuthorizationRuleProcess = gdao.queryHQL("from BpmAuthorizationRuleProcess where authorizationRuleId=?", authorizationRuleId);
        return wfAuthorizationRuleProcess;
    }

    public void delete(String authorizationRuleId){
        gdao.deleteByHql("delete from BpmAuthorizationRuleProcess where authorizationRuleId=?", authorizationRuleId);
    }

    /**
     * Reverse lookup that returns every rule link pointing at the given workflow.
     */
    public List<BpmAuthorizationRuleProcess> getRuleByWorkflowId(String workflowId){
        List<BpmAuthorizationRuleProcess> authorizationRuleProcess = new ArrayList<>();
        authorizationRuleProcess = gdao.queryHQL("from BpmAuthorizationRuleProcess where workflowId=?", workflowId);
        return authorizationRuleProcess;
    }
}
