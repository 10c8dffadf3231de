/*
 * Keeps the advanced-authorization condition for an authorization rule, together with a matching
 * DatRule that the Drools engine evaluates. createOrUpdate reads datRuleId and advancedConditions
 * from the request. It updates the existing condition for the rule or saves a new one, then
 * creates or updates the DatRule using the rule's effect and invalid times. verifyAuthorization
 * later loads the condition, fetches its DatRule, runs it against the document data and reads the
 * outcome from that map's "state" entry.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizationCondition;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizationRule;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatRuleConditionService;
import com.taldelor.smartforms.service.DatRuleService;
import com.taldelor.smartforms.service.DroolsEngineService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmAuthorizationConditionService extends BaseDataService {
    private static final Logger LOG = LoggerFactory.getLogger(BpmAuthorizationConditionService.class);

    @Autowired
    private DatRuleConditionService datRuleConditionService;
    @Autowired
    private DatRuleService datRuleService;

    /**
     * The new condition gets the id "authorize_condition:" plus a random UUID, and the raw
     * advancedConditions request parameter is stored as its display text.
     */
    public void save(HttpServletRequest request, BpmAuthorizationRule wfAuthorizationRule, String datRuleId) {
        BpmAuthorizationCondition condition = new BpmAuthorizationCondition();
        condition.setAdvancedDisplay(request.getParameter("advancedConditions"));
        condition.setAuthorizationRuleId(wfAuthorizationRule.getAuthorizationRuleId());
        condition.setConditionId("authorize_condition:" + UUID.randomUUID().toString());
        condition.setDatRuleId(datRuleId);
        gdao.save(condition);
    }

    /**
     * Only the first condition found for the rule is updated, so each rule is treated as having at
     * most one condition.
     */
    public void createOrUpdate(HttpServletRequest request, BpmAuthorizationRule wfAuthorizationRule) {
        String datRuleId = request.getParameter("datRuleId");
        List<BpmAuthorizationCondition> authorizationRules = gdao.queryHQL("from BpmAuthorizationCondition where authorizationRuleId=?", wfAuthorizationRule.getAuthorizationRuleId());
        // 如果规则已经存在,修改
        if (!authorizationRules.isEmpty()) {
            BpmAuthorizationCondition condition = authorizationRules.get(0);
            condition.setAdvancedDisplay(request.getParameter("advancedConditions"));
            condition.setDatRuleId(datRuleId);
            gdao.update(condition);
        } else {
            save(request, wfAuthorizationRule, datRuleId);
        }

        //在创建高级授权的同时,创建一个datRule，在创建datRule的时候需要用到datRule的ruleStatus，在这里默认开启
        DatRule datRule = new DatRule();
        datRule.setRuleId(datRuleId);

        List<DatRuleCondition> datRuleConditions = datRuleConditionService.getRuleConditionStatusOn(datRuleId);
        if (datRuleConditions != null) {
            String ruleProcess = datRuleConditionService.ruleProcess(datRuleConditions);
            datRule.setRuleProcess(ruleProcess);
        }

        // Each call gives the rule a fresh random name and the bizType "advAuditAuth", and turns
        // on both the activation flag and the status flag.
        String ruleName = UUID.randomUUID().toString();
        Date startTime = wfAuthorizationRule.getEffectTime();
        Date stopTime = wfAuthorizationRule.getInvalidTime();
        datRule.setRuleName(ruleName);
        datRule.setEndTime(stopTime);
        datRule.setStartTime(startTime);
        datRule.setBizType("advAuditAuth");
        datRule.setIsActivate("on");
        datRule.setRuleStatus("on");

        //创建或者更新DatRule
        datRuleService.createOrUpdate(datRule);
    }

    /**
     * A bulk HQL delete runs directly in the database, so condition objects already loaded into
     * the session do not reflect it.
     */
    public void deleteByRuleId(String authorizationRuleId) {
        String hql = "delete from BpmAuthorizationCondition where authorizationRuleId=:authorizationRuleId";
        Query query = gdao.getSession().createQuery(hql);
        query.setParameter("authorizationRuleId", authorizationRuleId);
        query.executeUpdate();
    }

    /**
     * Never returns null: when no condition exists, an unsaved new BpmAuthorizationCondition is
     * returned.
     */
    public BpmAuthorizationCondition getConditionByRuleId(String authorizationRuleId) {
        List<BpmAuthorizationCondition> authorizationRules = gdao.queryHQL("from BpmAuthorizationCondition where authorizationRuleId=?", authorizationRuleId);
        if (!authorizationRules.isEmpty()) {
            return authorizationRules.get(0);
        } else {
            return new BpmAuthorizationCondition();
        }
    }

    /**
     * 根据条件判断执行授权流程
     */
    public boolean verifyAuthorization(BpmAuthorizationRule bpmAuthorizationRule, Map<String, Object> documentData) {
        // Stays false unless the engine leaves Boolean.TRUE under "state" in documentData; a null
        // or false state, a missing DatRule or any exception also gives false.
        boolean result = false;
        try {
            //执行的过程规则不为空则执行
            BpmAuthorizationCondition conditions = getConditionByRuleId(bpmAuthorizationRule.getAuthorizationRuleId());
            DatRule datRule = datRuleService.getDatRuleById(conditions.getDatRuleId());
            if (datRule != null) {
                DroolsEngineService.execute(documentData, datRule, result);
                Boolean state = (Boolean) documentData.get("state");
                if(state!=null&&state){
                    result=state;
                }
            } else {
                LOG.error("查询不到数据规则" + conditions.getDatRuleId());
            }
        } catch (Exception e) {
            LOG.error("流程高级授权执行异常", e);
        }
        return result;
    }
}
