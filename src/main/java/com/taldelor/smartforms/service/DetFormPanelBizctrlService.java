/*
 * Manages panel authorization rules (DetFormPanelBizctrl rows) and turns them into read rights on
 * documents. Rules are saved or soft-deleted here with isPush reset to "false". saveDoc2ReadRight
 * later picks up those unpushed rules, clears the panel's old rights by alias and grants new ones.
 * For each valid rule, getEmpNumDocumentIdByBizPanel reads the rule's active conditions to find
 * employees and documents, and getEmpNumByBizpanelId merges those results per panel. The same
 * matching drives addReadRights for a single new document. isPermittedToDispaly runs the rules
 * through DroolsEngineService at display time. The menu methods build an app → form → panel tree,
 * filtered by the user's roles unless the user holds "dataadmin".
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormPanelBizctrl;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 业务面板授权规则service类
 */
@Service
public class DetFormPanelBizctrlService extends BaseDataService {
    private static final Logger LOG = LoggerFactory.getLogger(DetFormPanelBizctrlService.class);
    @Autowired
    private OrgRoleService orgRoleService;


    /**
     * Self-reference to the Spring bean, so calls made through it go through the container-managed
     * instance rather than `this`.
     */
    @Autowired
    private DetFormPanelBizctrlService detFormPanelBizctrlService;
    @Autowired
    private DatRuleService datRuleService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;
    @Autowired
    private DatDocumentService datDocumentService;
    @Autowired
    private DetFormDefineService detFormDefineService;
    @Autowired
    private DetFormBizPanelService detFormBizPanelService;
    @Autowired
    private DetBizPanelOwnerService detBizPanelOwnerService;
    @Autowired
    private DatRuleConditionService datRuleConditionService;
    @Autowired
    private OrgDeptMemberService orgDeptMemberService;
    @Autowired
    private OrgCompanyService orgCompanyService;
    @Autowired
    private DatDocumentRightService datDocumentRightService;
    @Autowired
    private DatApplicationService datApplicationService;

    /**
     * Builds one level of the panel menu for the user whose number is stored in the session under
     * "_currUserNum". Any role with code "dataadmin" switches to the unfiltered admin tree.
     * Otherwise the role numbers limit what is shown.
     */
    public List<Map<String, Object>> getMenuById(String parentId) {
        String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
        List<OrgRole> roles = orgRoleService.getUserRoles(empNum);
        List<String> roleNums = new ArrayList<String>();
        Boolean isTopManager = false;
        for (OrgRole role : roles) {
            if ("dataadmin".equals(role.getRoleCode())) {
                isTopManager = true;
            }
            // Role numbers are collected for every role, including the admin one, but commonPerson
            // uses them only on the non-admin path.
            roleNums.add(role.getRoleNum());
        }
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        if (isTopManager) {
            data = adminBizMenu(parentId);
        } else {
            data = commonPerson(parentId,roleNums);
        }
        return data;
    }


    /**
     * 新增或者更新规则
     */
    @SuppressWarnings("unchecked")
    public void saveOrUpdate(DetFormPanelBizctrl detBiz) throws Exception {

        // Every write stamps the current session user as updater, and also as creator on insert.
        String CURRENT_USER_NUM = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
        // An existing rule is found only when both the panel and the caller's conditionId match a
        // valid row. Any other conditionId, including null, is treated as new.
        String hql = "from DetFormPanelBizctrl where bizpanelId = ?  and isValid = 'true' and  conditionId = ?";
        String conditionId = detBiz.getConditionId();
        List<DetFormPanelBizctrl> dbo = (List<DetFormPanelBizctrl>) gdao.queryHQL(hql, detBiz.getBizpanelId(),conditionId);
        if (dbo.isEmpty()) {
            // On insert, whatever conditionId the caller sent is replaced by a generated
            // "ffbizctrl:" + random UUID value.
            detBiz.setConditionId("ffbizctrl:" + UUID.randomUUID().toString());
            detBiz.setCreateTime(new java.sql.Timestamp(System.currentTimeMillis()));
            detBiz.setCreator(CURRENT_USER_NUM);
            detBiz.setUpdateBy(CURRENT_USER_NUM);
            detBiz.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
            detBiz.setIsValid("true");
            // isPush "false" queues the rule for saveDoc2ReadRight, which grants its read rights
            // on the next run.
            detBiz.setIsPush("false");
            gdao.save(detBiz);
        } else {
            // The loaded row is detached first so that updating the caller's separate object with
            // the same identity does not clash with the copy already held by the session.
            gdao.getSession().evict(dbo.get(0));
            // Creator, creation time and conditionId are kept from the stored row, so only the
            // other fields come from the caller.
            detBiz.setCreator(dbo.get(0).getCreator());
            detBiz.setCreateTime(dbo.get(0).getCreateTime());
            detBiz.setConditionId(dbo.get(0).getConditionId());
            detBiz.setIsValid("true");
            detBiz.setUpdateBy(CURRENT_USER_NUM);
            detBiz.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
            detBiz.setIsPush("false");
            gdao.update(detBiz);
        }
    }


    /**
     * 根据业务面板ID获取有效的授权规则
     *
     * @param bizpanelId
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<DetFormPanelBizctrl> getPanelBizctrlBylId(String bizpanelId) {
        String hql = "from DetFormPanelBizctrl where bizpanelId = ? and isValid = 'true'";
        List<DetFormPanelBizctrl> list = (List<DetFormPanelBizctrl>) gdao.queryHQL(hql, bizpanelId);
        return list;
    }

    /**
     * 删除规则
     *
     * @param conditionIds
     */
    @SuppressWarnings("unchecked")
    public void delete(List<String> conditionIds) {
        // Soft delete of the given rules. Rows already invalid are not matched, so deleting one
        // twice changes nothing the second time.
        String hql = "from DetFormPanelBizctrl where conditionId in (:conditionIds)  and isValid = 'true'";
        Query query = gdao.getSession().createQuery(hql);
        query.setParameterList("conditionIds", conditionIds);
        List<DetFormPanelBizctrl> bizList = (List<DetFormPanelBizctrl>) query.list();
        if (!bizList.isEmpty()) {
            List<String> ruleIds = new ArrayList<String>();
            for (DetFormPanelBizctrl biz : bizList) {
                biz.setIsValid("false");
                // isPush "false" makes saveDoc2ReadRight include this panel on its next run. That
                // run clears the panel's alias rights and rebuilds them from the rules that remain
                // valid.
                biz.setIsPush("false");
                ruleIds.add(biz.getDatRuleId());
            }
            gdao.update((List<Object>) (List<?>) bizList);
            // The Drools rules behind the deleted rows are switched off in bulk, together with
            // their conditions, so getRuleConditionStatusOn no longer returns them.
            String ruleHql = "update DatRule set isActivate = 'off' ,ruleStatus = 'off' where ruleId  in (:ruleIds)";
            Query ruleQuery = gdao.getSession().createQuery(ruleHql);
            ruleQuery.setParameterList("ruleIds", ruleIds);
            ruleQuery.executeUpdate();
            String ruleConditionHql = "update DatRuleCondition set ruleStatus = 'off'  where ruleId  in (:ruleIds)";
            Query ruleConditionQuery = gdao.getSession().createQuery(ruleConditionHql);
            ruleConditionQuery.setParameterList("ruleIds", ruleIds);
            ruleConditionQuery.executeUpdate();
        }
    }


    /**
     * 判断是否有权限进行显示
     *
     * @param data
     * @return
     */
    public String isPermittedToDispaly(Map<String, Object> data) {
        // Returns "read" as soon as any valid rule of the panel matches. Otherwise it returns
        // data's "mode" as a string, which is "null" when mode is absent. Every early exit and any
        // exception also fall back to mode.
        Map<String,Object> msg =new HashMap<String,Object>();
        StringBuffer msgs = new StringBuffer();
        try {
            if(!data.containsKey("bizpanelId")){
                msgs.append("缺乏必要字段bizpanelId");
                msg.put("msg",msgs);
                return String.valueOf(data.get("mode"));
            }
            String bizpanelId = String.valueOf(data.get("bizpanelId"));
            // Called through the bean reference rather than directly. No valid rules means no
            // override.
            List<DetFormPanelBizctrl> bizs = detFormPanelBizctrlService.getPanelBizctrlBylId(bizpanelId);
            if (bizs.isEmpty()) {
                return String.valueOf(data.get("mode"));
            }
            if(!data.containsKey("empNum")){
                return String.valueOf(data.get("mode"));
            }
            // The document's creator, not the viewer, decides the company and departments fed to
            // the rules.
            String documentId = String.valueOf(data.get("documentId"));
            //先判断查询单据所属用户所属的公司和部门
            DatDocument doc = datDocumentService.load(documentId);
            String docOwner = doc.getCreator();
            OrgEmployee emp = orgEmployeeService.getUser(docOwner);
            String companyNum="";
            List<String> deptNums = new ArrayList<String>();
            if(emp !=null){
                companyNum = emp.getCompanyNum();
                deptNums = orgDeptMemberService.getDeptIdbyEmpNum(docOwner);
            } else{
                // A creator with no employee record gets the default mode.
                return String.valueOf(data.get("mode"));
            }
            // Each department of the creator is tried in turn against every rule. A creator in no
            // department skips the loop and falls through to mode. Note that deptNum, companyNum
            // and bizpanelId are written into the caller's map.
            for(String deptNum : deptNums){
                data.put("deptNum", deptNum);
                data.put("companyNum", companyNum);
            for (DetFormPanelBizctrl biz : bizs) {
                DatRule datRule = datRuleService.getDatRuleById(biz.getDatRuleId());
                data.put("bizpanelId", bizpanelId);
                //防止后续被修改
                Map<String, Object> tempData = new HashMap<String,Object>();
                tempData.putAll(data);
               msg = DroolsEngineService.execute(tempData, datRule, false);
                // A result without "state" fails on unboxing, lands in the catch and yields mode.
                if ((Boolean) msg.get("state")) {
                    return "read";
                }
            }
            }
        } catch (Exception e) {
            LOG.error("匹配授权字段显示规则失败！", e);
            return String.valueOf(data.get("mode"));
        }
        return String.valueOf(data.get("mode"));
    }


    /**
     * 单据产生只读接口
     *
     * @param documentId
     */
    public void addReadRights(String documentId) {
        // Grants read rights on one document. It resolves the document's form, computes panel →
        // employee → documents for every panel of that form, and saves a right for each employee
        // whose list contains this document.
        Map<String, Map<String, List<String>>> datas = new HashMap<String, Map<String, List<String>>>();
        DatDocument doc = datDocumentService.load(documentId);
        //1.先获取所查询单据的表单
        if(doc !=null){
            // The form is looked up by the document's application id plus form name.
            DetFormDefine form = detFormDefineService.loadByName(doc.getDatApplication().getAppId(), doc.getFormName());
            //key:bizpanelId,value:Map<empNum,List<documentId>>
            datas = getEmpNumByFormName(form.getFormId());
            if(!datas.isEmpty()){
                // The session user is recorded as the grantor, unlike the scheduler path, which
                // uses "smartscheduler".
                String creator = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
                for (String bizPanelId : datas.keySet()) {
                    Map<String, List<String>> data = datas.get(bizPanelId);
                    // The alias ties each saved right to its panel, so delAliasReadRight can later
                    // remove exactly this panel's rights.
                    String rightTypeAlia = matchRightTypeAlias(bizPanelId);
                    Set<String> empNums = data.keySet();
                    for (String empNum : empNums) {
                        if (data.get(empNum).contains(documentId)) {
                            datDocumentRightService.saveReadRight(creator, documentId, empNum, rightTypeAlia);
                        }
                    }
                }
            }
        }
    }

    /**
     * 规则删除或者修改后，删除以前已存在并赋予只读权限
     * @param panelId
     */
    public void delAliasReadRight(String panelId) {
        // Removes every read right carrying the panel's alias. The alias is app name, form name
        // and panel name, so renaming any of them changes which rights match.
        String rightTypeAlia = matchRightTypeAlias(panelId);
        datDocumentRightService.delAliasReadRight(rightTypeAlia);
    }

    /**
     * 根据bizpanelId匹配empNum及单据
     *
     * @param bizPanelId
     */
    private Map<String, List<String>> getEmpNumByBizpanelId(String bizPanelId) {
        // Merges the employee → document lists of every valid rule of the panel. An employee named
        // by two rules gets both lists appended, so a document can appear twice.
        Map<String, List<String>> data = new HashMap<String, List<String>>();
        List<DetFormPanelBizctrl> bizctrls = getPanelBizctrlBylId(bizPanelId);
        if (!bizctrls.isEmpty()) {
            for (DetFormPanelBizctrl bizctrl : bizctrls) {
                for (Map.Entry<String, List<String>> entry : getEmpNumDocumentIdByBizPanel(bizctrl).entrySet()) {
                    if (data.containsKey(entry.getKey())) {
                        data.get(entry.getKey()).addAll(entry.getValue());
                    } else {
                        // The list from the rule is stored as-is and extended by later rules. This
                        // is possible because getEmpNumDocumentIdByBizPanel returns new lists each
                        // call.
                        data.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return data;
        } else
            return data;
    }

    /**
     * 通过业务面板权限匹配人员及单据
     *
     * @param bizctrl
     * @return
     */
    private Map<String, List<String>> getEmpNumDocumentIdByBizPanel(DetFormPanelBizctrl bizctrl) {
        // Splits the rule's active conditions by leftValue. empNum conditions name the employees
        // who receive rights. companyNum and deptNum conditions are ANDed to find the document
        // owners. Every named employee then receives the same list of owner documents.
        Map<String, List<String>> data = new HashMap<String, List<String>>();
        String ruleId = bizctrl.getDatRuleId();
        List<DatRuleCondition> conditions = datRuleConditionService.getRuleConditionStatusOn(ruleId);
        List<String> appendHQL = new ArrayList<String>();
        List<Object> params = new ArrayList<>();
        for (DatRuleCondition condition : conditions) {
            String conditionType = condition.getLeftValue();
            // Duplicate empNum conditions collapse to one key.
            if ("empNum".equals(conditionType)) {
                if (!data.containsKey(condition.getRightValue())) {
                    data.put(condition.getRightValue(), new ArrayList<String>());
                }
            }
            if ("companyNum".equals(conditionType)) {
                // The clause and its parameter are added together, so positional parameters stay
                // in the same order as the clauses.
                appendHQL.add(" companyNum  = ?");
                params.add(condition.getRightValue());
            }
            if ("deptNum".equals(conditionType)) {
                appendHQL.add(" empDept  = ?");
                params.add(condition.getRightValue());
            }
        }
        List<String> documentIds = new ArrayList<String>();
        List<String> docOwner = new ArrayList<String>();
        if (appendHQL.size() > 0) {
            // Example: conditions companyNum=C1 and deptNum=D1 give "from OrgEmployee where
            // companyNum  = ? and  empDept  = ?" with params [C1, D1].
            String documentIdHQL = new StringBuilder("from OrgEmployee where ").append(appendHQL.get(0)).toString();
            for (int i = 1; i < appendHQL.size(); i++) {
                documentIdHQL = new StringBuilder(documentIdHQL).append(" and ").append(appendHQL.get(i)).toString();
            }
            @SuppressWarnings("unchecked")
            List<OrgEmployee> orgEmps = (List<OrgEmployee>) gdao.queryHQLByList(documentIdHQL, params);
            for (OrgEmployee orgEmp : orgEmps) {
                docOwner.add(orgEmp.getEmpNum());
            }
        }
        // With no company or department condition there are no owners. The empNum keys then keep
        // empty lists and receive no rights.
        if (!docOwner.isEmpty()) {
            DetFormBizPanel bizPanel = detFormBizPanelService.getById(bizctrl.getBizpanelId());
            DetFormDefine form = detFormDefineService.load(bizPanel.getFormId());
            // Only documents that have a BpmInstanceInfo row created by one of the owners count.
            // The form filter comes from the rule's panel.
            String hasSubmitDocument = "select documentId  from BpmInstanceInfo where creator in (:creator) ";
            String documentHQL = new StringBuilder("select documentId from DatDocument where formName = ? and documentId in (").append(hasSubmitDocument).append(")").toString();
            Query documentform = (Query) gdao.getSession().createQuery(documentHQL);
            // Index 0 binds the single positional "?". The owners list binds the named :creator
            // inside the subquery.
            documentform.setParameter(0,form.getFormName());
            documentform.setParameterList("creator", docOwner);
            @SuppressWarnings("unchecked")
            List<String> documentIds1 = (List<String>) documentform.list();
            documentIds = documentIds1;
            // All employees share the same result list through addAll. Example: empNum conditions
            // A and B with 3 matched documents give A→3 and B→3.
            for (String empNum : data.keySet()) {
                List<String> docIds = data.get(empNum);
                docIds.addAll(documentIds);
            }
            return data;
        }
        return data;
    }

    /**
     * 通过formName查询所有流程已结束的单据
     *
     * @param formName
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<String> getAllDocumentIdByFormName(String formName, String bizpanelId) {
        // Parameters are bound in textual order: the form name for the inner subquery's "?", then
        // "STATE_FINISHED" for instanceState.
        List<String> params = new ArrayList<>();
        params.add(formName);
        params.add("STATE_FINISHED");
        String documentIdHQL = "select documentId from DatDocument where formName = ? ";
        String hql = new StringBuilder("select documentId from BpmInstanceInfo where documentId in  (").append(documentIdHQL).append(")" +
                "  and instanceState =  ?").toString();
        List<String> documentIds = (List<String>) gdao.queryHQLByList(hql, params);
        return documentIds;
    }

    /**
     * 通过formId查询各业务面板所涉及的empNum
     *
     * @param formId
     */
    private Map<String, Map<String, List<String>>> getEmpNumByFormName(String formId) {
        // Despite the name, this takes a formId. It maps each panel of that form to its employee →
        // documents map. A form with no panels yields an empty map.
        Map<String, Map<String, List<String>>> datas = new HashMap<String, Map<String, List<String>>>();
        List<DetFormBizPanel> panels = detFormBizPanelService.listAll(formId);
        if (!panels.isEmpty()) {
            for (DetFormBizPanel panel : panels) {
                datas.put(panel.getBizpanelId(), getEmpNumByBizpanelId(panel.getBizpanelId()));
            }
            return datas;
        }
        return datas;
    }

    /**
     * 通过业务面板获取appName、formName和面板名称拼接出权限类型别名
     *
     * @param panelId
     * @return
     */
    private String matchRightTypeAlias(String panelId) {
        // Alias format is appName-formName-panelName, e.g. app "HR", form "Leave", panel "Pay"
        // give "HR-Leave-Pay". It stays an empty string when the app or form is not found.
        String rightTypeAlias = "";
        DetFormBizPanel bizPanel = detFormBizPanelService.getById(panelId);
        DatApplication app = datApplicationService.load(bizPanel.getAppId());
        DetFormDefine form = detFormDefineService.load(bizPanel.getFormId());
        if (app != null && form != null) {
            rightTypeAlias = new StringBuilder(String.valueOf(app.getAppName())).append("-").append(form.getFormName()).append("-").append(bizPanel.getName()).toString();
        }
        return rightTypeAlias;
    }

    /**
     * 定时器保存赋予所有权限
     */
    public void saveDoc2ReadRight() {
        // Scheduled pass. Step one clears the old alias rights of every panel that has an unpushed
        // rule. Step two re-grants rights for each unpushed rule and marks it pushed. Clearing
        // must come first, or stale rights from changed or deleted rules would survive.
        List<String> params = new ArrayList<>();
        // The query does not filter on isValid, so rules soft-deleted by delete are included. This
        // lets their panels be cleared.
        String schedule = "from DetFormPanelBizctrl where isPush = ? ";
        params.add("false");
        String bizpanelIdHQL = new StringBuilder("select distinct bizpanelId ").append(schedule).toString();
        @SuppressWarnings("unchecked")
        List<String> bizpanelIds = (List<String>) gdao.queryHQLByList(bizpanelIdHQL, params);
        for (String bizpanelId : bizpanelIds) {
            detFormPanelBizctrlService.delAliasReadRight(bizpanelId);
        }

        @SuppressWarnings("unchecked")
        List<DetFormPanelBizctrl> lists = (List<DetFormPanelBizctrl>) gdao.queryHQLByList(schedule, params);
        for (DetFormPanelBizctrl list : lists) {
            // The whole panel is recomputed from all its valid rules, not just this one. A panel
            // with several unpushed rules is therefore granted again once per rule.
            pushToDocumentRight(list);
            list.setIsPush("true");
            gdao.update(list);
        }
    }

    /**
     * 将业务面板权限加入到数据库
     *
     * @param bizctrl
     */
    private void pushToDocumentRight(DetFormPanelBizctrl bizctrl) {
        //通过bizPanelId获取权限类型别名
        String rightTypeAlia = matchRightTypeAlias(bizctrl.getBizpanelId());
        //通过 bizpanelId获取涉及到的empNum和单据
        Map<String, List<String>> data = getEmpNumByBizpanelId(bizctrl.getBizpanelId());
        // For each employee, one read right is saved per listed document, with "smartscheduler" as
        // grantor and the panel alias.
        Set<String> empNums = data.keySet();
        for (String empNum : empNums) {
            List<String> documentIds = data.get(empNum);
            for (String documentId : documentIds) {
                datDocumentRightService.saveReadRight("smartscheduler", documentId, empNum, rightTypeAlia);
            }
        }
    }

    /**
     * Returns null, not an empty list, when no valid rule exists, so callers must check for null.
     */
    @SuppressWarnings("unchecked")
    public List<DetFormPanelBizctrl> listAll() {
        String hql = "from DetFormPanelBizctrl where isValid = 'true' ";
        List<DetFormPanelBizctrl> list = (List<DetFormPanelBizctrl>) gdao.queryHQL(hql);
        if (list.isEmpty()) {
            return null;
        } else {
            return list;
        }
    }


    /**
     * 判断是否有权限
     *
     * @param empNum
     * @param bizpanelId
     * @return
     */
    public Boolean checkIfHadPermission(String empNum, String bizpanelId) throws Exception {
        // True if any valid rule of the panel lists the employee in its comma-separated empNum
        // field. Matching is exact per item, so "E1,E2" matches E2 but "E1, E2" yields " E2" and
        // does not.
        String isPermissionHQL = "from DetFormPanelBizctrl where bizpanelId = ? and isValid ='true' ";
        @SuppressWarnings("unchecked")
        List<DetFormPanelBizctrl> bizCtrls = (List<DetFormPanelBizctrl>) gdao.queryHQL(isPermissionHQL, bizpanelId);
        for (DetFormPanelBizctrl bizCtrl : bizCtrls) {
            String empNums = bizCtrl.getEmpNum();
            String[] empNumArry = empNums.split(",");
            for (String empNumData : empNumArry) {
                if (empNum.equals(empNumData)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获得授权记录
     *
     * @param bizPanelId
     * @return
     */
    public List<Map<String, Object>> getAuthRecord(String empNum, String bizPanelId) {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        String authRecordHql = "";
        // Here a role code of "Admin" in any letter case grants the full view. This is a different
        // check from the "dataadmin" test in getMenuById.
        List<OrgRole> roles = orgRoleService.getUserRoles(empNum);
        Boolean isTopManager = false;
        for (OrgRole role : roles) {
            if ("Admin".equalsIgnoreCase(role.getRoleCode())) {
                isTopManager = true;
            }
        }
        List<DetFormPanelBizctrl> bizPanelCtrls = new ArrayList<DetFormPanelBizctrl>();
        if (isTopManager) {
            authRecordHql = " from DetFormPanelBizctrl where  bizpanelId = ? and isValid = 'true' ";
            @SuppressWarnings("unchecked")
            List<DetFormPanelBizctrl> bizPanelCtrls2 = (List<DetFormPanelBizctrl>) gdao.queryHQL(authRecordHql, bizPanelId);
            bizPanelCtrls = bizPanelCtrls2;
        } else {
            // Non-admins see only the valid rules they created themselves.
            authRecordHql = " from DetFormPanelBizctrl where creator = ? and bizpanelId = ? and isValid = 'true' ";
            @SuppressWarnings("unchecked")
            List<DetFormPanelBizctrl> bizPanelCtrls2 = (List<DetFormPanelBizctrl>) gdao.queryHQL(authRecordHql, empNum, bizPanelId);
            bizPanelCtrls = bizPanelCtrls2;
        }
        for (DetFormPanelBizctrl bizPanelCtrl : bizPanelCtrls) {
            Map<String, Object> temp = new HashMap<String, Object>();
            // The panel lookup uses the requested bizPanelId, so its name and description are the
            // same on every row.
            DetFormBizPanel bizPanel = detFormBizPanelService.getById(bizPanelId);
            if (bizPanel != null) {
                temp.put("panelName", bizPanel.getName());
                temp.put("bizFieldDescr", bizPanel.getDescription());
            }
            temp.put("conditionId", bizPanelCtrl.getConditionId());
            temp.put("bizPanelId", bizPanelCtrl.getBizpanelId());
            temp.put("datRuleId", bizPanelCtrl.getDatRuleId());
            temp.put("agentEmpName", bizPanelCtrl.getEmpName());
            temp.put("companys",bizPanelCtrl.getCompanyName());
            temp.put("depts",bizPanelCtrl.getDeptName());
            temp.put("isPush",bizPanelCtrl.getIsPush());
            OrgEmployee emp = orgEmployeeService.getUser(bizPanelCtrl.getCreator());
            // The creator's nickname is shown in place of the stored employee number.
            temp.put("creator", emp.getNickName());
            temp.put("createTime", bizPanelCtrl.getCreateTime());
            temp.put("updateTime", bizPanelCtrl.getUpdateTime());
            data.add(temp);
        }
        return data;
    }

    /**
     * 获得根据conditionid查询
     *
     * @param conditionId
     * @return
     */
    public DetFormPanelBizctrl getBizCtrlBylId(String conditionId) {
        // No isValid filter, so soft-deleted rules are returned too. The first match is returned,
        // or null if there is none.
        String hql = "from DetFormPanelBizctrl where conditionId = ? ";
        List<DetFormPanelBizctrl> list = new ArrayList<DetFormPanelBizctrl>();
        list = gdao.queryHQL(hql, conditionId);
        if (list.isEmpty()) {
            return null;
        } else {
            return  list.get(0);
        }
    }


    /**
     * Role-filtered menu level. parentId "0" returns the applications that have a panel owner
     * among the roles, newest first. Any other parentId is taken as an appId and returns its
     * forms, each with the role-owned panels as closed child nodes.
     */
    private List<Map<String, Object>> commonPerson(String parentId, List<String> roleNums) {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        if ("0".equals(parentId)) {
            String hqlAppID = "select distinct biz.appId from DetBizPanelOwner biz  where biz.ownerRole in (:roles) ";
            Query query = (Query) gdao.getSession().createQuery(hqlAppID);
            query.setParameterList("roles", roleNums);
            @SuppressWarnings("unchecked")
            List<String> appIdlist = (List<String>) query.list();
            // No owned applications gives an empty list.
            if (!appIdlist.isEmpty()) {
                String hqlbiz = "from DatApplication app where app.appId in (:appIds) order by app.createTime desc";
                Query query11 = (Query) gdao.getSession().createQuery(hqlbiz);
                query11.setParameterList("appIds", appIdlist);
                @SuppressWarnings("unchecked")
                List<DatApplication> bizlist = (List<DatApplication>) query11.list();
                for (DatApplication app : bizlist) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("text", app.getAppTitle());
                    map.put("id", app.getAppId());
                    data.add(map);
                }
                return data;
            }
        } else {
            String formIdHql = "select distinct biz.formId from DetBizPanelOwner biz where  biz.appId = ? and biz.ownerRole in  (:roles)";
            Query queryFormId = gdao.getSession().createQuery(formIdHql);
            queryFormId.setParameter(0, parentId);
            queryFormId.setParameterList("roles", roleNums);
            @SuppressWarnings("unchecked")
            List<String> formIds = (List<String>) queryFormId.list();
            if (!formIds.isEmpty()) {
                String formHql = "from DetFormDefine def where def.formId in (:formIds)";
                Query queryForm = gdao.getSession().createQuery(formHql);
                queryForm.setParameterList("formIds", formIds);
                @SuppressWarnings("unchecked")
                List<DetFormDefine> formlist = (List<DetFormDefine>) queryForm.list();
                for (DetFormDefine form : formlist) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("text", form.getFormTitle());
                    map.put("id", form.getFormId());
                    // The panel subquery reuses the form id as positional 0 and the same role
                    // list. This yields one query per form.
                    String bizPanelIdHQL = "select distinct bizpanelId  from DetBizPanelOwner biz where  biz.formId = ? and biz.ownerRole in (:roles)  ";
                    String bizPanelHQL = new StringBuilder("from DetFormBizPanel where bizpanelId in (").append(bizPanelIdHQL).append(")").toString();
                    Query querybizPanel = gdao.getSession().createQuery(bizPanelHQL);
                    querybizPanel.setParameter(0, form.getFormId());
                    querybizPanel.setParameterList("roles", roleNums);
                    @SuppressWarnings("unchecked")
                    List<DetFormBizPanel> bizPanels = (List<DetFormBizPanel>) querybizPanel.list();
                    List<Map<String, Object>> childrenMap = new ArrayList<Map<String, Object>>();
                    for (DetFormBizPanel bizPanel : bizPanels) {
                        Map<String, Object> childrenNode = new LinkedHashMap<String, Object>();
                        childrenNode.put("id", bizPanel.getBizpanelId());
                        // Child text is "name(description)". String.valueOf turns a null name into
                        // "null".
                        childrenNode.put("text", new StringBuilder(String.valueOf(bizPanel.getName())).append("(").append(bizPanel.getDescription()).append(")").toString());
                        childrenMap.add(childrenNode);
                    }
                    map.put("children", childrenMap);
                    map.put("state", "closed");
                    data.add(map);
                }
                return data;
            }
        }
        return data;
    }


    /**
     * Same tree shape as commonPerson, but every application, form and panel that has any
     * DetBizPanelOwner row is listed, whatever its roles.
     */
    private List<Map<String, Object>> adminBizMenu(String parentId) {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        if ("0".equals(parentId)) {
            String hqlAppID = "select distinct biz.appId from DetBizPanelOwner biz   ";
            Query query = (Query) gdao.getSession().createQuery(hqlAppID);
            @SuppressWarnings("unchecked")
            List<String> appIdlist = (List<String>) query.list();
            if (!appIdlist.isEmpty()) {
                String hqlbiz = "from DatApplication app where app.appId in (:appIds) order by app.createTime desc";
                Query query1 = (Query) gdao.getSession().createQuery(hqlbiz);
                query1.setParameterList("appIds", appIdlist);
                @SuppressWarnings("unchecked")
                List<DatApplication> bizlist = (List<DatApplication>) query1.list();
                for (DatApplication app : bizlist) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("text", app.getAppTitle());
                    map.put("id", app.getAppId());
                    data.add(map);
                }
                return data;
            }
        } else {
            String formIdHql = "select distinct biz.formId from DetBizPanelOwner biz where  biz.appId = ? ";
            Query queryFormId = gdao.getSession().createQuery(formIdHql);
            queryFormId.setParameter(0, parentId);
            @SuppressWarnings("unchecked")
            List<String> formIds = (List<String>) queryFormId.list();
            if (!formIds.isEmpty()) {
                String formHql = "from DetFormDefine def where def.formId in (:formIds)";
                Query queryForm = gdao.getSession().createQuery(formHql);
                queryForm.setParameterList("formIds", formIds);
                @SuppressWarnings("unchecked")
                List<DetFormDefine> formlist = (List<DetFormDefine>) queryForm.list();
                for (DetFormDefine form : formlist) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("text", form.getFormTitle());
                    map.put("id", form.getFormId());
                    // Only panels with at least one owner row appear under each form.
                    String bizPanelIdHQL = "select distinct bizpanelId  from DetBizPanelOwner biz where  biz.formId = ? ";
                    String bizPanelHQL = new StringBuilder("from DetFormBizPanel where bizpanelId in (").append(bizPanelIdHQL).append(")").toString();
                    Query querybizPanel = gdao.getSession().createQuery(bizPanelHQL);
                    querybizPanel.setParameter(0, form.getFormId());
                    @SuppressWarnings("unchecked")
                    List<DetFormBizPanel> bizPanels = (List<DetFormBizPanel>) querybizPanel.list();
                    List<Map<String, Object>> childrenMap = new ArrayList<Map<String, Object>>();
                    for (DetFormBizPanel bizPanel : bizPanels) {
                        Map<String, Object> childrenNode = new LinkedHashMap<String, Object>();
                        childrenNode.put("id", bizPanel.getBizpanelId());
                        childrenNode.put("text", new StringBuilder(String.valueOf(bizPanel.getName())).append("(").append(bizPanel.getDescription()).append(")").toString());
                        childrenMap.add(childrenNode);
                    }
                    map.put("children", childrenMap);
                    map.put("state", "closed");
                    data.add(map);
                }
                return data;
            }
        }
        return data;
    }


}
