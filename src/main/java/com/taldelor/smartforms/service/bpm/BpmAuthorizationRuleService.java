/*
 * Manages delegation rules under which one employee (the authorizer) hands workflow tasks to
 * another (licensedTo) for chosen workflows. In "advanced" mode a rule also applies only when
 * document data passes its conditions. Rules are stored through gdao, their linked workflows
 * through BpmAuthorizationRuleProcessService and their conditions through
 * BpmAuthorizationConditionService. A string state drives the lifecycle: create, update, start and
 * stop put a rule in "2", startAuthorityAtOnce and updateSate move it to "1", and
 * executeRollBackRecords moves it to "0"; getLicensedTo and findAgentMan match only state "1" at
 * routing time. authorityAtOnce and rollBack move no tasks themselves; they build maps that a
 * caller passes one by one to executeAuthorizeTransfer, which transfers the task, grants document
 * rights and can write the BpmAuthorizeRecord that rollBack later reads.
 */
package com.taldelor.smartforms.service.bpm;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizationRule;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizationRuleProcess;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizeRecord;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.router.TransferTaskRouterService;
import com.taldelor.smartforms.utils.UserDialogTagUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 代理授权规则管理
 *
 */
@Service
public class BpmAuthorizationRuleService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(BpmAuthorizationRuleService.class);

    /**
     * Each workflow linked to a rule is a BpmAuthorizationRuleProcess row kept through this
     * service; create, update and delete keep those rows in step with the rule.
     */
    @Autowired
    private BpmAuthorizationRuleProcessService wfAuthorizationRuleProcessService;
    @Autowired
    private BpmAuthorizeRecordService wfAuthorizeRecordService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;
    /**
     * Performs the actual task reassignment in executeAuthorizeTransfer; the other methods of this
     * class only prepare its arguments.
     */
    @Autowired
    private TransferTaskRouterService transferTaskRouterService;

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;

    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;
    @Autowired
    private BpmProcessMetaService bpmProcessMetaService;
    /**
     * Writes the BpmAuthorizeRecord rows that rollBack later reads by rule id to find tasks to
     * hand back.
     */
    @Autowired
    private BpmAuthorizeRecordService bpmAuthorizeRecordService;

    @Autowired
    private DatDocumentRightService datDocumentRightService;

    /**
     * Stores and checks the data conditions of rules whose ruleMode is "advanced"; rules in other
     * modes never reach it.
     */
    @Autowired
    private BpmAuthorizationConditionService bpmAuthorizationConditionService;

    @Autowired
    private DatDocumentService datDocumentService;

    /**
     * 添加规则
     *
     * @param wfAuthorizationRule
     * @param workflowIds
     * @return
     */
    public BpmAuthorizationRule create(BpmAuthorizationRule wfAuthorizationRule,
                                       List<String> workflowIds,
                                       HttpServletRequest request) throws Exception {
        // Rule names must be unique per creator: any rule with the same ruleName and creator
        // aborts the call with an exception before anything is written.
        List<BpmAuthorizationRule> wfAuthorizationRules = gdao.queryHQL("from BpmAuthorizationRule where ruleName=? and creator=?"
                , wfAuthorizationRule.getRuleName(), wfAuthorizationRule.getCreator());
        if (wfAuthorizationRules.isEmpty()) {
            // The id is the prefix "authorization_rule:" plus a random UUID, set here whatever the
            // caller sent; it must exist before the workflow links and conditions below, which are
            // keyed by it.
            wfAuthorizationRule.setAuthorizationRuleId("authorization_rule:" + UUID.randomUUID().toString());
            // New rules start in state "2", which getLicensedTo never matches and delete refuses,
            // so a fresh rule does not redirect tasks until it is moved to "1".
            wfAuthorizationRule.setState("2");
            gdao.save(wfAuthorizationRule);
            wfAuthorizationRuleProcessService.create(wfAuthorizationRule.getAuthorizationRuleId(), workflowIds);

            // Conditions are stored only for "advanced" rules; the condition service reads them
            // from the request.
            if ("advanced".equals(wfAuthorizationRule.getRuleMode())) {
                bpmAuthorizationConditionService.createOrUpdate(request, wfAuthorizationRule);
            }
        } else {
            throw new Exception("代理授权规则已经存在，无法重复添加");
        }
        return wfAuthorizationRule;
    }

    /**
     * 更新
     *
     * @param wfAuthorizationRule
     * @param workflowIds
     * @return
     */
    public BpmAuthorizationRule update(BpmAuthorizationRule wfAuthorizationRule,
                                       List<String> workflowIds,
                                       HttpServletRequest request) throws Exception {
        // The duplicate check leaves out the rule's own id, so saving a rule under its unchanged
        // name passes, while taking the name of another rule of the same creator is rejected.
        List<BpmAuthorizationRule> wfAuthorizationRules = gdao.queryHQL("from BpmAuthorizationRule where ruleName=? and creator=? and authorizationRuleId!=?",
                wfAuthorizationRule.getRuleName(), wfAuthorizationRule.getCreator(), wfAuthorizationRule.getAuthorizationRuleId());
        if (wfAuthorizationRules.isEmpty()) {
            // Changes go onto the persisted entity; if the id is not found nothing is written and
            // the incoming object is returned as is.
            BpmAuthorizationRule authorizationRule = gdao.findById(BpmAuthorizationRule.class, wfAuthorizationRule.getAuthorizationRuleId());
            if (authorizationRule != null) {
                // Every property of the incoming object is copied except creator, createTime and
                // state, so those three keep their stored values whatever the caller sent.
                BeanUtils.copyProperties(wfAuthorizationRule, authorizationRule, new String[]{"creator", "createTime", "state"});
                // The state tested is the stored one, since state was left out of the copy; a rule
                // still in "2" cannot be edited.
                if ("2".equals(authorizationRule.getState())) {
                    throw new Exception("规则" + wfAuthorizationRule.getRuleName() + "正在授权中,请稍后再更新");
                }

                // Editing puts the rule back in "2", so getLicensedTo stops matching it until it
                // is again moved to "1".
                authorizationRule.setState("2");
                gdao.update(authorizationRule);
                // Workflow links and, for advanced rules, conditions are rewritten from the
                // caller's list and request only after the rule row is updated.
                wfAuthorizationRuleProcessService.update(wfAuthorizationRule.getAuthorizationRuleId(), workflowIds);

                if ("advanced".equals(wfAuthorizationRule.getRuleMode())) {
                    bpmAuthorizationConditionService.createOrUpdate(request, wfAuthorizationRule);
                }
            }
        } else {
            throw new Exception("代理授权规则已经存在，无法重复添加");
        }

        return wfAuthorizationRule;
    }

    /**
     * 分页
     *
     * @param nowPage
     * @param pageSize
     * @param ruleName
     * @param creator
     * @return
     * @throws Exception
     */
    public Map<String, Object> findByPage(int nowPage, int pageSize, String ruleName, String creator) throws Exception {
        // The where clause is built by concatenation; single quotes in creator and name are
        // doubled so they stay inside the HQL string literal, and "1=1" lets each optional filter
        // start with "and".
        String queryHql = "from BpmAuthorizationRule where 1=1 and creator='" + StringUtils.replace(creator, "'", "''") + "'";
        Long totalNum = 0L;

        if (StringUtils.isNotBlank(ruleName)) {
            // The name filter is a contains match: a ruleName of "leave" matches every rule whose
            // name includes "leave".
            queryHql += "  and ruleName like '%" + StringUtils.replace(ruleName, "'", "''") + "%'";
        }
        // The ordered query fetches one page, while count runs on the same where clause without
        // ordering, so total counts all matching rules, not just this page.
        List<BpmAuthorizationRule> datas = gdao.findByPage(queryHql + " order by updateTime desc", nowPage, pageSize);
        totalNum = gdao.count(queryHql);

        // Four employee lookups per rule fill the display names of authorizer, creator, last
        // editor and licensee; an employee not found just leaves that name unset.
        for (BpmAuthorizationRule wfAuthorizationRule : datas) {
            OrgEmployee authorizer = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getAuthorizer());
            if (authorizer != null) {
                wfAuthorizationRule.setAuthorizerName(authorizer.getNickName());
            }

            OrgEmployee creatorName = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getCreator());
            if (creatorName != null) {
                wfAuthorizationRule.setCreatorName(creatorName.getNickName());
            }

            OrgEmployee updateBy = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getUpdateBy());
            if (updateBy != null) {
                wfAuthorizationRule.setUpdateByName(updateBy.getNickName());
            }

            OrgEmployee licensedTo = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getLicensedTo());
            if (licensedTo != null) {
                wfAuthorizationRule.setLicensedToName(licensedTo.getNickName());
            }
        }

        // The result carries "total" and "rows", the shape a paged grid reads.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("total", totalNum);
        map.put("rows", datas);

        return map;
    }

    /**
     * 分页查询全部创建人的规则
     */
    public Map<String, Object> findByPage(int nowPage, int pageSize, String ruleName) throws Exception {
        // Same as the creator-scoped overload but with no creator filter, so rules of every
        // creator are listed.
        String queryHql = "from BpmAuthorizationRule where 1=1 ";
        Long totalNum = 0L;

        if (StringUtils.isNotBlank(ruleName)) {
            queryHql += "  and ruleName like '%" + StringUtils.replace(ruleName, "'", "''") + "%'";
        }
        List<BpmAuthorizationRule> datas = gdao.findByPage(queryHql + " order by updateTime desc", nowPage, pageSize);
        totalNum = gdao.count(queryHql);

        for (BpmAuthorizationRule wfAuthorizationRule : datas) {
            OrgEmployee authorizer = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getAuthorizer());
            if (authorizer != null) {
                wfAuthorizationRule.setAuthorizerName(authorizer.getNickName());
            }

            OrgEmployee creatorName = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getCreator());
            if (creatorName != null) {
                wfAuthorizationRule.setCreatorName(creatorName.getNickName());
            }

            OrgEmployee updateBy = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getUpdateBy());
            if (updateBy != null) {
                wfAuthorizationRule.setUpdateByName(updateBy.getNickName());
            }

            OrgEmployee licensedTo = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getLicensedTo());
            if (licensedTo != null) {
                wfAuthorizationRule.setLicensedToName(licensedTo.getNickName());
            }
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("total", totalNum);
        map.put("rows", datas);

        return map;
    }


    /**
     * @param workflowCataId
     * @param authorizationRuleId ,当前规则id
     * @return
     */
    public Map<String, Object> processData(String workflowCataId, String authorizationRuleId) throws Exception {
        // Builds rows for a workflow picker: workflows of the given catalog not yet linked to the
        // rule get state "0", and every workflow linked to the rule gets state "1"; with a blank
        // catalog id all workflows are candidates.
        String queryHql = "from BpmProcessMeta where 1=1 ";


        /**
         * 1.去除已选中的流程
         */
        if (StringUtils.isNotBlank(workflowCataId)) {
            queryHql += "  and workflowCataId='" + StringUtils.replace(workflowCataId, "'", "''") + "'";
        }

        List<BpmProcessMeta> datas = gdao.queryHQL(queryHql);

        // Ids already linked to the rule. Example: catalog workflows W1, W2, W3 with linked W2 and
        // W5 give rows W1 and W3 with state "0", then W2 and W5 with state "1".
        List<BpmAuthorizationRuleProcess> wfAuthorizationRuleProcess = wfAuthorizationRuleProcessService.getProcess(authorizationRuleId);
        List<String> workflowIds = new ArrayList<>();
        for (BpmAuthorizationRuleProcess process : wfAuthorizationRuleProcess) {
            workflowIds.add(process.getWorkflowId());
        }

        List<JSONObject> bpmProcessMetas = new ArrayList<JSONObject>();
        for (BpmProcessMeta bpmProcessMeta : datas) {
            String workflowId = bpmProcessMeta.getWorkflowId();
            // The flag stays true while the workflow is not linked and is cleared on a matching
            // id; only unlinked workflows are added in this loop.
            Boolean exist = true;//是否存在
            for (String tmp : workflowIds) {
                if (tmp.equals(workflowId)) {
                    exist = false;
                }
            }
            if (exist) {
                JSONObject tmp = new JSONObject();
                tmp.put("workflowId", workflowId);
                tmp.put("workflowName", bpmProcessMeta.getWorkflowName());
                tmp.put("workflowCataId", bpmProcessMeta.getWorkflowCataId());
                tmp.put("processAppId", bpmProcessMeta.getProcessAppId());
                tmp.put("bpdId", bpmProcessMeta.getBpdId());
                tmp.put("state", "0");
                bpmProcessMetas.add(tmp);
            }
        }
        List<BpmProcessMeta> checkWorkflow = new ArrayList<>();

        // Linked workflows are loaded across all catalogs, so one outside the chosen catalog still
        // appears; the query is skipped when there are none, since an empty IN list would not give
        // a valid query.
        if (!workflowIds.isEmpty()) {
            String checkHql = "from BpmProcessMeta where workflowId in(:workflowId)";
            Query query = gdao.getSession().createQuery(checkHql);
            query.setParameterList("workflowId", workflowIds);
            checkWorkflow = query.list();
        }

        for (BpmProcessMeta bpmProcessMeta : checkWorkflow) {
            String workflowId = bpmProcessMeta.getWorkflowId();
            JSONObject tmp = new JSONObject();
            tmp.put("workflowId", workflowId);
            tmp.put("workflowName", bpmProcessMeta.getWorkflowName());
            tmp.put("workflowCataId", bpmProcessMeta.getWorkflowCataId());
            tmp.put("processAppId", bpmProcessMeta.getProcessAppId());
            tmp.put("bpdId", bpmProcessMeta.getBpdId());
            tmp.put("state", "1");
            bpmProcessMetas.add(tmp);
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("rows", bpmProcessMetas);

        return map;
    }

    /**
     * 根据id 获取代理授权规则
     *
     * @param authorizationRuleId
     * @return
     */
    public BpmAuthorizationRule getWfAuthorizationRuleById(String authorizationRuleId) {
        // The id must exist: a rule not found gives null, which is dereferenced on the next line.
        // Only licensee and authorizer names are filled here, unlike the paged lists.
        BpmAuthorizationRule wfAuthorizationRule = gdao.findById(BpmAuthorizationRule.class, authorizationRuleId);
        OrgEmployee licensedTo = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getLicensedTo());
        if (licensedTo != null) {
            wfAuthorizationRule.setLicensedToName(licensedTo.getNickName());
        }

        OrgEmployee authorizer = gdao.findById(OrgEmployee.class, wfAuthorizationRule.getAuthorizer());
        if (authorizer != null) {
            wfAuthorizationRule.setAuthorizerName(authorizer.getNickName());
        }

        return wfAuthorizationRule;
    }

    /**
     * 更新状态
     *
     * @param wfAuthorizationRule
     */
    public void updateSate(BpmAuthorizationRule wfAuthorizationRule) {
        // Puts the given rule in state "1", the only state getLicensedTo matches, and persists the
        // object as passed.
        wfAuthorizationRule.setState("1");
        gdao.update(wfAuthorizationRule);
    }

    /**
     * 删除规则，并且授权回退. 可返回最新代办
     */
    public List<Map<String, Object>> delete(List<String> authorizationRuleIds, HttpServletRequest request) throws Exception {
        // Unknown ids are skipped. A rule in state "1" or "2" throws, which also stops the
        // remaining ids, while rules handled earlier in the same call have already been deleted.
        List<Map<String, Object>> results = new ArrayList<>();
        for (String authorizationRuleId : authorizationRuleIds) {
            BpmAuthorizationRule wfAuthorizationRule = gdao.findById(BpmAuthorizationRule.class, authorizationRuleId);
            if (wfAuthorizationRule != null) {
                if ("1".equals(wfAuthorizationRule.getState())) {
                    throw new Exception("请先停止授权规则:" + wfAuthorizationRule.getRuleName());
                }

                if ("2".equals(wfAuthorizationRule.getState())) {
                    throw new Exception("授权规则:" + wfAuthorizationRule.getRuleName() + "正在授权中..,请稍等再删除");
                }

                // Rule, conditions and workflow links are removed first; the in-memory rule still
                // carries its id, which rollBack uses to find the authorize records, and those
                // records are not deleted here.
                gdao.delete(wfAuthorizationRule);

                bpmAuthorizationConditionService.deleteByRuleId(authorizationRuleId);
                wfAuthorizationRuleProcessService.delete(authorizationRuleId);
                //自动回退
                List<Map<String, Object>> tmp = rollBack(wfAuthorizationRule, request);
                // rollBack maps are only collected; the tasks go back when the caller passes each
                // map to executeAuthorizeTransfer.
                results.addAll(tmp);
            }
        }
        return results;
    }

    /**
     * 停止
     */
    public List<Map<String, Object>> stop(List<String> authorizationRuleIds, HttpServletRequest request) throws Exception {
        // Sets each found rule to state "2" and persists it; no tasks are moved and the returned
        // list is always empty.
        List<Map<String, Object>> results = new ArrayList<>();
        for (String authorizationRuleId : authorizationRuleIds) {
            BpmAuthorizationRule wfAuthorizationRule = gdao.findById(BpmAuthorizationRule.class, authorizationRuleId);
            if (wfAuthorizationRule != null) {
                wfAuthorizationRule.setState("2");
                gdao.update(wfAuthorizationRule);
            }
        }
        return results;
    }


    /**
     * 授权回退执行
     *
     * @param authorizationRuleIds
     * @return
     * @throws Exception
     */
    public List<Map<String, Object>> executeRollBackRecords(List<String> authorizationRuleIds, HttpServletRequest request) throws Exception {
        // For each rule the hand-back maps from rollBack are collected and the rule is then set to
        // "0"; a rollBack failure is only logged, so the rule still ends in "0" with its maps
        // missing from the result.
        List<Map<String, Object>> results = new ArrayList<>();
        for (String authorizationRuleId : authorizationRuleIds) {
            BpmAuthorizationRule wfAuthorizationRule = gdao.findById(BpmAuthorizationRule.class, authorizationRuleId);
            if (wfAuthorizationRule != null) {
                try {
                    results.addAll(rollBack(wfAuthorizationRule, request));
                } catch (Exception e) {
                    LOG.error("立即授权给其他用户出现异常", e);
                }
                wfAuthorizationRule.setState("0");
                gdao.update(wfAuthorizationRule);
            }
        }
        return results;
    }

    /**
     * 启用规则，状态置为授权中
     *
     * @param authorizationRuleIds
     * @param request
     * @return
     */
    public List<Map<String, Object>> start(List<String> authorizationRuleIds, HttpServletRequest request) throws Exception {
        // Sets each found rule to state "2", as stop does, and returns an empty list; moving a
        // rule to "1" is done by startAuthorityAtOnce or updateSate.
        List<Map<String, Object>> tranfers = new ArrayList<>();
        for (String authorizationRuleId : authorizationRuleIds) {
            BpmAuthorizationRule wfAuthorizationRule = gdao.findById(BpmAuthorizationRule.class, authorizationRuleId);
            if (wfAuthorizationRule != null) {
                wfAuthorizationRule.setState("2");
                gdao.update(wfAuthorizationRule);
            }
        }

        return tranfers;
    }

    /**
     * 立即授权--执行授权
     *
     * @param authorizationRuleIds
     * @param request
     */
    public List<Map<String, Object>> startAuthorityAtOnce(List<String> authorizationRuleIds, HttpServletRequest request) {
        // For each rule, its linked workflow ids go to authorityAtOnce, which builds transfer maps
        // for the authorizer's current tasks; the rule is then set to "1". Errors are logged, not
        // thrown, so the state changes even when building the maps fails.
        List<Map<String, Object>> tranfers = new ArrayList<>();
        for (String authorizationRuleId : authorizationRuleIds) {
            BpmAuthorizationRule wfAuthorizationRule = gdao.findById(BpmAuthorizationRule.class, authorizationRuleId);
            if (wfAuthorizationRule != null) {
                List<BpmAuthorizationRuleProcess> authorizationRuleProcess = wfAuthorizationRuleProcessService.getProcess(wfAuthorizationRule.getAuthorizationRuleId());
                List<String> workflowIds = new ArrayList<>();
                for (BpmAuthorizationRuleProcess ruleProcess : authorizationRuleProcess) {
                    workflowIds.add(ruleProcess.getWorkflowId());
                }
                try {
                    tranfers.addAll(authorityAtOnce(request, workflowIds, wfAuthorizationRule));
                } catch (Exception e) {
                    LOG.error("启用授权规则立即授权异常", e);
                }
                wfAuthorizationRule.setState("1");
                gdao.update(wfAuthorizationRule);
            }
        }
        return tranfers;
    }


    /**
     * 系统用户
     *
     * @param workflowId      流程id
     * @param empNum          流程所有人员
     * @param documentId      文档id
     * @param documentData    业务字段
     * @return 是否存在代理授权规则
     */
    public List<BpmAuthorizationRule> getLicensedTo(String workflowId, String empNum, String documentId, Map<String, Object> documentData) {
        // Collects the rules in force that delegate empNum's work in the given workflow.
        List<BpmAuthorizationRule> rules = new ArrayList<>();
        // Each rule-process row links one rule to workflowId; that rule then counts only if empNum
        // is its authorizer, it is in state "1", both times are set and today's date lies between
        // them.
        List<BpmAuthorizationRuleProcess> authorizationRuleProcess = wfAuthorizationRuleProcessService.getRuleByWorkflowId(workflowId);
        if (authorizationRuleProcess != null) {
            for (BpmAuthorizationRuleProcess ruleProcess : authorizationRuleProcess) {
                // Dates are compared as yyyy-MM-dd strings, so time of day is ignored and both the
                // effect day and the invalid day fall inside the range. As authorizationRuleId is
                // the id used with findById, each query returns at most that one rule.
                List<BpmAuthorizationRule> bpmAuthorizationRules = gdao.queryHQL("from BpmAuthorizationRule where authorizationRuleId=? " +
                                " and authorizer=? and state='1' and effectTime is not null and invalidTime is not null " +
                                "and TO_CHAR(effectTime,'yyyy-MM-dd')<=TO_CHAR(sysdate,'yyyy-MM-dd') and TO_CHAR(invalidTime,'yyyy-MM-dd')>=TO_CHAR(sysdate,'yyyy-MM-dd') ORDER BY updateTime DESC",
                        ruleProcess.getAuthorizationRuleId(), empNum);
                //如果存在多个授权规则，先取修改时间最推后的规则，
                for (BpmAuthorizationRule bpmAuthorizationRule : bpmAuthorizationRules) {
                    if ("advanced".equals(bpmAuthorizationRule.getRuleMode())) {
                        // Advanced rules must also pass their conditions on the document data;
                        // they get a fresh map, so entries the check adds or removes do not reach
                        // documentData. documentData must not be null here, or putAll fails.
                        Map<String, Object> tmp = new HashMap<>();
                        tmp.putAll(documentData);

                        if (bpmAuthorizationConditionService.verifyAuthorization(bpmAuthorizationRule, tmp)) {
                            rules.add(bpmAuthorizationRule);
                        }
                    } else {
                        rules.add(bpmAuthorizationRule);
                    }
                }
            }
        }

        // When any rule matched, saveNextOwnersRight is called for the document with empNum in
        // both user positions.
        if (!rules.isEmpty()) {
            datDocumentRightService.saveNextOwnersRight(empNum, documentId, empNum);
        }

        return rules;
    }

    /**
     * @param workflowId            流程id
     * @param dealers               审核人活待办人
     * @return
     */
    public List<BpmAuthorizationRule> findAgentMan(String workflowId,
                                                   List<String> dealers, String documentId, Map<String, Object> documentData) {
        // Replaces each dealer who has a delegation in force with the licensee and returns the
        // rules used.
        List<BpmAuthorizationRule> authorRules = new ArrayList<>();

        List<String> newDealers = new ArrayList<>();

        for (String ower : dealers) {

            // Each dealer is resolved to an employee number for the rule lookup; a matched
            // licensee's number is turned back with getEmployeeBpmKeyByEmpNum before it enters the
            // list, and unmatched dealers are kept exactly as given.
            String empNum = orgEmployeeService.getEmpNumByGroup(ower);

            List<BpmAuthorizationRule> rules = getLicensedTo(workflowId, empNum, documentId, documentData);

            if (rules != null && !rules.isEmpty()) {
                // Only the first matching rule counts for a dealer, and one rule is added per
                // delegated dealer, so the result can hold the same rule twice. Example: dealers
                // [d1, d2], where only d1 has a rule to employee 009, end as [key of 009, d2] with
                // one rule returned.
                authorRules.add(rules.get(0));

                String licenceToBpmKey = orgEmployeeService.getEmployeeBpmKeyByEmpNum(rules.get(0).getLicensedTo());
                newDealers.add(licenceToBpmKey);
            } else {
                newDealers.add(ower);
            }
        }

        // The caller's list is rewritten in place after every lookup, so it must be mutable; order
        // and size stay the same.
        dealers.clear();
        dealers.addAll(newDealers);

        return authorRules;
    }


    /**
     * 代理授权起始人 -事务状况 主动代办权限
     */
    public List<Map<String, Object>> authorityAtOnce(HttpServletRequest request, List<String> workflowIds, BpmAuthorizationRule rule) throws Exception {
        // Builds one transfer map for each current task of the authorizer whose workflow is linked
        // to the rule; nothing is transferred here.
        List<Map<String, Object>> results = new ArrayList<>();
        String employeeNum = rule.getAuthorizer();
        String targetUser = rule.getLicensedTo();

        List<BpmTaskInfo> bpmTaskInfos = bpmTaskInfoService.getUserAllTaskInfo(employeeNum);

        OrgEmployee employee = gdao.findById(OrgEmployee.class, employeeNum);
        // Both employees must exist, otherwise a SmartformsException ends the call before any map
        // is built.
        if (employee == null) {
            throw new SmartformsException("立即授权系统查询不到当前用户" + employeeNum);
        }

        OrgEmployee targetEmployee = gdao.findById(OrgEmployee.class, targetUser);
        if (targetEmployee == null) {
            throw new SmartformsException("立即授权不到目标用户" + targetUser);
        }

        // Workflows form the outer loop, so each task's process meta is looked up again for every
        // workflow id; a task is matched by processAppId and bpdId, and tasks without a meta are
        // skipped.
        for (String workflowId : workflowIds) {
            for (BpmTaskInfo bpmTaskInfo : bpmTaskInfos) {
                try {
                    BpmProcessMeta bpmProcessMeta = bpmProcessMetaService.getBpmProcessMeta(bpmTaskInfo.getProcessAppId(), bpmTaskInfo.getBpdId());

                    if (bpmProcessMeta == null) {
                        continue;
                    }

                    if (workflowId.equals(bpmProcessMeta.getWorkflowId())) {
                        String documentId = bpmTaskInfo.getDocumentId();
                        // targetUser takes the "nickName(empNum)" form, the same form rollBack and
                        // mergeNextOwnerAgent produce.
                        String tmpUser = targetEmployee.getNickName() + "(" + targetEmployee.getEmpNum() + ")";
                        String note = employee.getNickName() + "授权给" + targetEmployee.getNickName();
                        DatDocument datDocument = gdao.findById(DatDocument.class, documentId);

                        // Tasks whose document no longer exists are skipped.
                        if (datDocument != null) {
                            // These keys are the ones executeAuthorizeTransfer reads; fromUserId
                            // is the authorizer, so the task moves from authorizer to licensee.
                            // The rule is also stored under "wfAuthorizationRule", which
                            // executeAuthorizeTransfer itself does not read.
                            Map<String, Object> tmp = new HashMap<>();
                            tmp.put("targetUser", tmpUser);
                            tmp.put("taskId", bpmTaskInfo.getTaskId());
                            tmp.put("documentId", documentId);
                            tmp.put("appId", datDocument.getDatApplication().getAppId());
                            tmp.put("note", note);
                            tmp.put("fromUserId", employeeNum);
                            tmp.put("nodeId", bpmTaskInfo.getNodeId());
                            tmp.put("instanceId", bpmTaskInfo.getInstanceId());
                            tmp.put("wfAuthorizationRule", rule);

                            if ("advanced".equals(rule.getRuleMode())) { //高级规则需要验证文档数据是否符合授权规则
                                // For advanced rules the document data is loaded and checked per
                                // task, so only documents meeting the conditions are delegated.
                                Map<String, Object> documentData = datDocumentService.getDocumentById(documentId);
                                //匹配授权规则
                                if (bpmAuthorizationConditionService.verifyAuthorization(rule, documentData)) {
                                    results.add(tmp);
                                }
                            } else {
                                results.add(tmp);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one task is logged and the loop goes on with the next, so one
                    // bad task does not stop the rest.
                    LOG.error("立即授权获取代办信息异常", e);
                }

            }
        }
        return results;
    }

    /**
     * 回退
     *
     * @param bpmAuthorizationRule
     * @return
     */
    public List<Map<String, Object>> rollBack(BpmAuthorizationRule bpmAuthorizationRule, HttpServletRequest request) throws Exception {
        // Builds maps that hand tasks back from licensee to authorizer, one per open task found
        // for each authorize record of the rule.
        List<Map<String, Object>> results = new ArrayList<>();
        String authorizationRuleId = bpmAuthorizationRule.getAuthorizationRuleId();
        //1.查询需要回退、回收的流程实例
        List<BpmAuthorizeRecord> bpmAuthorizeRecords = gdao.queryHQL("from BpmAuthorizeRecord where authorizationRuleId=?", authorizationRuleId);

        // A record counts only while the licensee still holds the matching task: received, not
        // finished, in a running and active instance, at the recorded node and instance.
        for (BpmAuthorizeRecord bpmAuthorizeRecord : bpmAuthorizeRecords) {
            String authorizer = bpmAuthorizeRecord.getAuthorizer();
            String licensedTo = bpmAuthorizeRecord.getLicensedTo();

            String instanceId = bpmAuthorizeRecord.getInstanceId();
            String activityBpdId = bpmAuthorizeRecord.getActivityBpdId();
            bpmAuthorizeRecord.getTaskId();

            //查询当前待办
            String hql = "from BpmTaskInfo  where taskState!='STATE_FINISHED' and taskStatus='Received' " +
                    "  and instanceState='STATE_RUNNING' " +
                    " and instanceExecState='Active' " +
                    "  and  assignedTo=? and nodeId=? and instanceId=?";
            //查询文档id
            List<BpmTaskInfo> bpmTaskInfos = gdao.queryHQL(hql, licensedTo, activityBpdId, instanceId);

            // A missing employee or document throws and ends the whole rollback, dropping the maps
            // already built for earlier records.
            if (!bpmTaskInfos.isEmpty()) {
                OrgEmployee employee = gdao.findById(OrgEmployee.class, authorizer);

                if (employee == null) {
                    throw new SmartformsException("立即收回授权系统查询不到当前用户" + authorizer);
                }

                OrgEmployee targetEmployee = gdao.findById(OrgEmployee.class, licensedTo);
                if (targetEmployee == null) {
                    throw new SmartformsException("立即授权不到目标用户" + licensedTo);
                }

                for (BpmTaskInfo bpmTaskInfo : bpmTaskInfos) {
                    String documentId = bpmTaskInfo.getDocumentId();

                    DatDocument datDocument = gdao.findById(DatDocument.class, documentId);

                    if (datDocument == null) {
                        throw new SmartformsException("立即收回授权查询不到文档信息:" + documentId);
                    }

                    // The direction is the reverse of authorityAtOnce: targetUser is the
                    // authorizer and fromUserId the licensee, so passing the map to
                    // executeAuthorizeTransfer returns the task.
                    String targetUser = employee.getNickName() + "(" + employee.getEmpNum() + ")";
                    String note = employee.getNickName() + "立即收回给" + targetEmployee.getNickName() + "授权";
                    Map<String, Object> tmp = new HashMap<>();
                    tmp.put("targetUser", targetUser);
                    tmp.put("taskId", bpmTaskInfo.getTaskId());
                    tmp.put("documentId", documentId);
                    tmp.put("appId", datDocument.getDatApplication().getAppId());
                    tmp.put("note", note);
                    tmp.put("fromUserId", targetEmployee.getEmpNum());
                    tmp.put("nodeId", bpmTaskInfo.getNodeId());
                    tmp.put("instanceId", bpmTaskInfo.getInstanceId());
                    bpmAuthorizeRecord.setRollBack("off"); //回收状况更新
                    tmp.put("wfAuthorizationRule", bpmAuthorizationRule);
                    results.add(tmp);
                }

            } else {//该记录已经过时
                // When the licensee no longer holds that task, the record is marked "disabled" and
                // persisted and yields no map.
                bpmAuthorizeRecord.setRollBack("disabled");
                gdao.update(bpmAuthorizeRecord);
            }
        }

        return results;
    }


    /**
     * 执行授权转办
     */
    public void executeAuthorizeTransfer(Map<String, Object> params,
                                         HttpServletRequest request, BpmAuthorizationRule rule, boolean isRecord) throws Exception {

        // Steps run in order: transfer the task through the router with the first global activity
        // config, grant document rights, then record the transfer; an exception from the transfer
        // skips the later steps.
        BpmGlobalConfig gcfg = bpmGlobalConfigService.getFirstActConfig();

        // Each value is turned into a string by concatenation, so a missing key becomes the text
        // "null" instead of failing. The params are maps built by authorityAtOnce or rollBack.
        String targetUser = params.get("targetUser") + "";
        String taskId = params.get("taskId") + "";
        String documentId = params.get("documentId") + "";
        String appId = params.get("appId") + "";
        String note = params.get("note") + "";
        String fromUserId = params.get("fromUserId") + "";
        String nodeId = params.get("nodeId") + "";
        String instanceId = params.get("instanceId") + "";

        //1.执行授权转办
        transferTaskRouterService.executeAuthorizeTransfer(request, gcfg, targetUser, taskId, documentId, appId, note, fromUserId, "authtransfer");
        // The current user number is read from the Shiro session attribute "_currUserNum"; when it
        // is absent, null is passed to the rights service.
        Session session = SecurityUtils.getSubject().getSession();
        String currUserId = (String) session.getAttribute("_currUserNum");

        //2.授权转办给下个节点用用户有权限
        datDocumentRightService.saveNextOwnersRight(currUserId, documentId, fromUserId);

        //3.添加授权转办记录
        if (isRecord) {
            // A record is written only when isRecord is true, and only recorded transfers are
            // later found by rollBack, which reads records by rule id.
            bpmAuthorizeRecordService.create(rule, appId, documentId, nodeId, instanceId, taskId);
        }

    }

    /**
     * 合并已授权代理给下个审核人
     *
     * @param strNextOwners
     * @param authorRulesMap
     * @return
     */
    public String mergeNextOwnerAgent(String strNextOwners, Map<String, List<BpmAuthorizationRule>> authorRulesMap) {
        // Rewrites a next-owner string so that each listed employee who is the authorizer of one
        // of the given rules is replaced by that rule's licensee.
        String newNextOwners = "";

        List<OrgEmployee> nextEmps = UserDialogTagUtils.parseUserSelects(strNextOwners);

        Map<String, OrgEmployee> agentEmpMap = new HashMap<>();

        // For each authorizer only the first rule met in the map's iteration order is kept; later
        // rules for the same authorizer are ignored. The licensee is loaded once per rule, before
        // the employee loop.
        for (String rukey : authorRulesMap.keySet()) {
            List<BpmAuthorizationRule> rules = authorRulesMap.get(rukey);
            for (BpmAuthorizationRule tmpRule : rules) {
                OrgEmployee empLicensedTo = orgEmployeeService.getUser(tmpRule.getLicensedTo());
                for (OrgEmployee orgemp : nextEmps) {
                    String authorUid = tmpRule.getAuthorizer();
                    if (authorUid.equalsIgnoreCase(orgemp.getEmpNum()) && !agentEmpMap.containsKey(authorUid)) {
                        OrgEmployee agentEmp = new OrgEmployee();
                        agentEmp.setEmpNum(empLicensedTo.getEmpNum());
                        agentEmp.setNickName(empLicensedTo.getNickName());
                        agentEmpMap.put(authorUid, agentEmp);
                    }
                }
            }
        }

        // With at least one replacement the string is rebuilt as "name(number);" entries in the
        // original order; with none the input is returned unchanged. Example: owners A(001) and
        // B(002) with a rule from 001 to C(009) give "C(009);B(002);".
        if (!agentEmpMap.isEmpty()) {
            for (OrgEmployee nextOrgEmp : nextEmps) {
                String nextEmpNum = nextOrgEmp.getEmpNum();
                if (agentEmpMap.containsKey(nextEmpNum)) {
                    OrgEmployee tmpEmp = agentEmpMap.get(nextEmpNum);
                    newNextOwners += tmpEmp.getNickName() + "(" + tmpEmp.getEmpNum() + ");";
                } else {
                    newNextOwners += nextOrgEmp.getNickName() + "(" + nextOrgEmp.getEmpNum() + ");";
                }
            }
        } else {
            newNextOwners = strNextOwners;
        }

        return newNextOwners;
    }


    /**
     * 获取需要更新的代理授权记录
     *
     * @param ruleIds
     * @param request
     * @return
     * @throws Exception
     */
    public List<Map<String, Object>> getRecordsByUpdate(List<String> ruleIds, HttpServletRequest request) throws Exception {
        // Rebuilds transfer maps for the given rules without changing their state; only rules
        // whose ruleType is "inTime" contribute, others are skipped.
        List<Map<String, Object>> results = new ArrayList<>();
        for (String ruleId : ruleIds) {
            BpmAuthorizationRule wfAuthorizationRule = gdao.findById(BpmAuthorizationRule.class, ruleId);
            if (wfAuthorizationRule != null) {
                List<BpmAuthorizationRuleProcess> authorizationRuleProcess = wfAuthorizationRuleProcessService.getProcess(wfAuthorizationRule.getAuthorizationRuleId());
                List<String> workflowIds = new ArrayList<>();
                for (BpmAuthorizationRuleProcess ruleProcess : authorizationRuleProcess) {
                    workflowIds.add(ruleProcess.getWorkflowId());
                }

                if ("inTime".equals(wfAuthorizationRule.getRuleType())) {
                    // Unlike in startAuthorityAtOnce, an exception from authorityAtOnce is not
                    // caught here and ends the whole call.
                    results.addAll(authorityAtOnce(request, workflowIds, wfAuthorizationRule));
                }
            }
        }
        return results;
    }
}
