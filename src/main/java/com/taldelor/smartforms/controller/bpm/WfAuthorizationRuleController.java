/*
 * Spring MVC controller for delegated-authorization rules on workflows. Page endpoints return view
 * names and fill the model with the rule, its condition and the workflows it has selected. JSON
 * endpoints hand paging, create/update, delete, stop, start and rollback to
 * BpmAuthorizationRuleService. On an exception they return a map with "state" false and "msg".
 * Delete, rollback, post-edit update and immediate start each get a list of transfer maps back
 * from the service and then call executeAuthorizeTransfer on each map. So a rule change is
 * committed first and the resulting re-assignments are run afterwards. The current user always
 * comes from getEmployeeNum, inherited from BaseWebController, and most endpoints record an
 * operation log through writeLog.
 */
package com.taldelor.smartforms.controller.bpm;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizationCondition;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizationRule;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.service.DatRuleConditionService;
import com.taldelor.smartforms.service.bpm.BpmAuthorizationConditionService;
import com.taldelor.smartforms.service.bpm.BpmAuthorizationRuleService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 代理授权规则管理
 */
@Controller
@RequestMapping(value = "/workflow/bpm/AuthorizationRule")
public class WfAuthorizationRuleController extends BaseWebController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WfAuthorizationRuleController.class);

    /**
     * Central service for this controller: rule lookup, paging, create/update, state changes and
     * the execution of authorization transfers.
     */
    @Autowired
    private BpmAuthorizationRuleService wfAuthorizationRuleService;

    /**
     * Supplies the stored condition of a rule, looked up by rule id, for the config pages.
     */
    @Autowired
    private BpmAuthorizationConditionService bpmAuthorizationConditionService;

    @Autowired
    private DatRuleConditionService datRuleConditionService;

    @Autowired
    private BpmProcessMetaService bpmProcessMetaService;


    /**
     * Opens the rule list page. When wfcode resolves to process metadata, workflowId and
     * workflowName are preloaded into the model. A blank or unknown code leaves both keys absent.
     */
    @RequestMapping(value = "/index")
    public ModelAndView index(String wfcode, HttpServletRequest request) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/bpm/wfAuthorizationRule/index");

        if (StringUtils.isNotBlank(wfcode)) {
            final BpmProcessMeta bpmProcessMeta = this.bpmProcessMetaService.getBpmProcessMetaByCode(wfcode);
            if (bpmProcessMeta != null) {
                modelAndView.addObject("workflowId", bpmProcessMeta.getWorkflowId());
                modelAndView.addObject("workflowName", bpmProcessMeta.getWorkflowName());
            }
        }

        writeLog(request, "进入代理授权规则管理界面");
        return modelAndView;
    }

    @RequestMapping(value = "/admin")
    public ModelAndView admin() {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/bpm/wfAuthorizationRule/admin");
        return modelAndView;
    }

    /**
     * Builds the edit page for one rule. With an id, it loads the rule and the per-workflow rows
     * from processData (empty catalogue id). It then joins the names and ids of rows whose state
     * is "1" into two comma-separated lists. Example: rows A(state "1"), B(state "0"), C(state
     * "1") give workflowName "A,C" and workflowId "idA,idC". Without an id, the page gets only a
     * fresh condition.
     */
    @RequestMapping(value = "/config")
    public ModelAndView config(String authorizationRuleId) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/bpm/wfAuthorizationRule/config");
        modelAndView.addObject("authorizationRuleId", authorizationRuleId);
        if (StringUtils.isNotBlank(authorizationRuleId)) {
            BpmAuthorizationRule wfAuthorizationRule = wfAuthorizationRuleService.getWfAuthorizationRuleById(authorizationRuleId);
            Map<String, Object> results = new HashMap<String, Object>();
            try {
                // A service failure is only logged. results stays the empty map, so the block
                // below is skipped and the page receives the rule but no condition or workflow
                // lists.
                results = wfAuthorizationRuleService.processData("", authorizationRuleId);
            } catch (Exception e) {
                LOGGER.error("更新代理授权异常", e);
            }
            modelAndView.addObject("wfAuthorizationRule", wfAuthorizationRule);
            StringBuffer sb = new StringBuffer();
            StringBuffer tmp = new StringBuffer();
            List<JSONObject> data = new ArrayList<JSONObject>();
            // The condition and the two workflow lists are added only when the service returned a
            // non-empty map containing "rows".
            if (results.size() != 0) {
                if (results.containsKey("rows")) {
                    // The rows value is reparsed from its string form into an org.json array, and
                    // each element is cast to JSONObject.
                    JSONArray jo = new JSONArray(results.get("rows").toString());

                    for (int i1 = 0; i1 < jo.length(); i1++) {
                        JSONObject jso = (JSONObject) jo.get(i1);
                        // Only rows that carry a workflowName and have state "1" count as
                        // workflows selected for this rule.
                        if (jso.has("workflowName") && "1".equals(jso.getString("state"))) {
                            // The length check puts a comma before every entry except the first.
                            // Names and ids are appended in lockstep, so the n-th name and the
                            // n-th id belong to the same row.
                            sb.append(sb.length() == 0 ? jso.getString("workflowName") : "," + jso.getString("workflowName"));
                            tmp.append(tmp.length() == 0 ? jso.getString("workflowId") : "," + jso.getString("workflowId"));
                        }
                    }
                    BpmAuthorizationCondition condition = bpmAuthorizationConditionService.getConditionByRuleId(authorizationRuleId);
                    // A blank conditionId means no stored condition exists yet. The condition
                    // therefore gets a new "datrule:" plus random UUID id for the page to submit
                    // when saving.
                    if (StringUtils.isBlank(condition.getConditionId())) {
                        condition.setDatRuleId("datrule:" + UUID.randomUUID().toString());
                    }
                    modelAndView.addObject("condition", condition);
                    modelAndView.addObject("workflowName", sb.toString());
                    modelAndView.addObject("workflowId", tmp.toString());
                }
            }
        } else {
            // A new rule has no stored condition, so an empty one is created with a freshly
            // generated "datrule:" id.
            BpmAuthorizationCondition condition = new BpmAuthorizationCondition();
            condition.setDatRuleId("datrule:" + UUID.randomUUID().toString());
            modelAndView.addObject("condition", condition);
        }
        return modelAndView;
    }

    /**
     * Same steps and model keys as config, including the "state" "1" filter and the generated
     * datrule id. Only the rendered view, adminCfg, differs.
     */
    @RequestMapping(value = "/adminCfg")
    public ModelAndView adminCfg(String authorizationRuleId) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/bpm/wfAuthorizationRule/adminCfg");
        modelAndView.addObject("authorizationRuleId", authorizationRuleId);
        if (StringUtils.isNotBlank(authorizationRuleId)) {
            BpmAuthorizationRule wfAuthorizationRule = wfAuthorizationRuleService.getWfAuthorizationRuleById(authorizationRuleId);
            Map<String, Object> results = new HashMap<String, Object>();

            try {
                results = wfAuthorizationRuleService.processData("", authorizationRuleId);
            } catch (Exception e) {
                LOGGER.error("更新代理授权异常", e);
            }
            modelAndView.addObject("wfAuthorizationRule", wfAuthorizationRule);
            StringBuffer sb = new StringBuffer();
            StringBuffer tmp = new StringBuffer();
            List<JSONObject> data = new ArrayList<JSONObject>();
            if (results.size() != 0) {
                if (results.containsKey("rows")) {
                    JSONArray jo = new JSONArray(results.get("rows").toString());

                    for (int i1 = 0; i1 < jo.length(); i1++) {
                        JSONObject jso = (JSONObject) jo.get(i1);
                        if (jso.has("workflowName") && "1".equals(jso.getString("state"))) {
                            sb.append(sb.length() == 0 ? jso.getString("workflowName") : "," + jso.getString("workflowName"));
                            tmp.append(tmp.length() == 0 ? jso.getString("workflowId") : "," + jso.getString("workflowId"));
                        }
                    }
                    BpmAuthorizationCondition condition = bpmAuthorizationConditionService.getConditionByRuleId(authorizationRuleId);
                    if (StringUtils.isBlank(condition.getConditionId())) {
                        condition.setDatRuleId("datrule:" + UUID.randomUUID().toString());
                    }
                    modelAndView.addObject("condition", condition);
                    modelAndView.addObject("workflowName", sb.toString());
                    modelAndView.addObject("workflowId", tmp.toString());
                }
            }
        } else {
            BpmAuthorizationCondition condition = new BpmAuthorizationCondition();
            condition.setDatRuleId("datrule:" + UUID.randomUUID().toString());
            modelAndView.addObject("condition", condition);
        }
        return modelAndView;
    }

    /**
     * Passes the catalogue id and rule id straight through to the workflow-selection view; it
     * loads no data itself.
     */
    @RequestMapping(value = "/process")
    public ModelAndView process(String workflowCataId, String authorizationRuleId, HttpServletRequest request) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/bpm/wfAuthorizationRule/process");
        modelAndView.addObject("workflowCataId", workflowCataId);
        modelAndView.addObject("authorizationRuleId", authorizationRuleId);

        writeLog(request, "进入代理授权规则配置界面");
        return modelAndView;
    }

    /**
     * JSON feed of workflow rows for a catalogue, marked against the given rule. On success the
     * service's map is returned unchanged; only on failure does this method add "state" false and
     * the exception message.
     */
    @RequestMapping(value = "/processData")
    @ResponseBody
    public Map<String, Object> processData(String workflowCataId, String authorizationRuleId, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            results = wfAuthorizationRuleService.processData(workflowCataId, authorizationRuleId);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "获取流程元数据:workflowCataId=" + workflowCataId);
        return results;
    }

    /**
     * Paged rule search limited by the current employee number. page, rows and ruleName are passed
     * through as received, and may be null.
     */
    @RequestMapping(value = "/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage(
            Integer page,
            Integer rows,
            String ruleName,
            HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            results = wfAuthorizationRuleService.findByPage(page, rows, ruleName, this.getEmployeeNum());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "分页获取代理授权规则信息:page=" + page + ",rows=" + rows + ",ruleName=" + ruleName);
        return results;
    }

    /**
     * Same paging as findByPage, but it calls the service overload without the employee number
     * argument.
     */
    @RequestMapping(value = "/admin/query")
    @ResponseBody
    public Map<String, Object> adminQuery(
            Integer page,
            Integer rows,
            String ruleName,
            HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            results = wfAuthorizationRuleService.findByPage(page, rows, ruleName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "分页获取代理授权规则信息:page=" + page + ",rows=" + rows + ",ruleName=" + ruleName);
        return results;
    }

    /**
     * Creates a rule when authorizationRuleId is blank, otherwise updates that rule. The response
     * carries the resulting rule id and "state" true. workflowIds must be sent as the
     * "workflowIds[]" request parameter.
     */
    @RequestMapping(value = "/createOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(
            HttpServletRequest request,
            @RequestParam(value = "workflowIds[]") List<String> workflowIds,
            String ruleName,
            String licensedTo,
            String effectTime,
            String invalidTime,
            String authorizationRuleId,
            String ruleMode,
            String ruleType,
            String datRuleId,
            String advancedConditions,
            Integer sortNum,
            String authorizer) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {


            // Kept local to the call, so the formatter, which is not thread-safe, is never shared
            // between requests.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            BpmAuthorizationRule wfAuthorizationRule = new BpmAuthorizationRule();
            wfAuthorizationRule.setRuleName(ruleName);
            wfAuthorizationRule.setLicensedTo(licensedTo);
            wfAuthorizationRule.setSortNum(sortNum);

            // Dates are parsed as yyyy-MM-dd and stored as midnight local time of that day. A
            // blank value leaves the field unset. An unparsable one throws, which lands in the
            // catch below with "state" false, before anything is saved.
            if (StringUtils.isNotBlank(effectTime)) {
                wfAuthorizationRule.setEffectTime(new Timestamp(format.parse(effectTime).getTime()));
            }

            if (StringUtils.isNotBlank(invalidTime)) {
                wfAuthorizationRule.setInvalidTime(new Timestamp(format.parse(invalidTime).getTime()));
            }

            // Both timestamps and both user fields are set to the current time and employee on
            // every call, for create and update alike.
            wfAuthorizationRule.setCreateTime(new Timestamp(System.currentTimeMillis()));
            wfAuthorizationRule.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            wfAuthorizationRule.setCreator(this.getEmployeeNum());
            wfAuthorizationRule.setUpdateBy(this.getEmployeeNum());
            // A blank authorizer defaults to the logged-in employee, so a user creating a rule for
            // themselves need not send one.
            if (StringUtils.isBlank(authorizer)) {
                wfAuthorizationRule.setAuthorizer(this.getEmployeeNum());
            } else {
                wfAuthorizationRule.setAuthorizer(authorizer);
            }
            wfAuthorizationRule.setRuleMode(ruleMode);
            wfAuthorizationRule.setRuleType(ruleType);
            // The presence of an id is the only switch between create and update; the id is copied
            // onto the entity only for update.
            if (StringUtils.isBlank(authorizationRuleId)) {
                BpmAuthorizationRule tmp = wfAuthorizationRuleService.create(wfAuthorizationRule, workflowIds, request);
                results.put("authorizationRuleId", tmp.getAuthorizationRuleId());
            } else {
                wfAuthorizationRule.setAuthorizationRuleId(authorizationRuleId);
                BpmAuthorizationRule tmp = wfAuthorizationRuleService.update(wfAuthorizationRule, workflowIds, request);
                results.put("authorizationRuleId", tmp.getAuthorizationRuleId());
            }
            results.put("state", true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "更新或创建代理授权规则");
        return results;
    }

    /**
     * Re-runs authorization transfers for one rule after it was edited. The service first collects
     * the affected records, and each is executed with the flag set to true. A failing record is
     * logged and the next one still runs. Afterwards the rule's state is updated. A blank id does
     * nothing but still reports "state" true, and no operation log is written here.
     */
    @RequestMapping(value = "/updateAuthorizeTransfer")
    @ResponseBody
    public Map<String, Object> updateAuthorizeTransfer(String authorizationRuleId, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {

            List<Map<String, Object>> tranfers = new ArrayList<Map<String, Object>>();

            List<String> ruleIds = new ArrayList<String>();
            if (StringUtils.isNotBlank(authorizationRuleId)) { // 清除更改之前的配置，并且更新

                ruleIds.add(authorizationRuleId);
                tranfers = wfAuthorizationRuleService.getRecordsByUpdate(ruleIds, request);
                // The rule is read before the loop so every transfer of this call receives the
                // same rule object.
                BpmAuthorizationRule wfAuthorizationRule = wfAuthorizationRuleService.getWfAuthorizationRuleById(authorizationRuleId);
                for (Map<String, Object> tmp : tranfers) {
                    try {
                        wfAuthorizationRuleService.executeAuthorizeTransfer(tmp, request, wfAuthorizationRule, true);
                    } catch (Exception ex) {
                        LOGGER.error("授权转签出现异常", ex);
                    }
                }

                // The state update runs only for a rule that was found, and only after all
                // transfers were attempted.
                if (wfAuthorizationRule != null) {
                    wfAuthorizationRuleService.updateSate(wfAuthorizationRule);
                }
            }
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        return results;
    }


    /**
     * Deletes the given rules via the service. It then runs each transfer map the service returns,
     * using the rule stored in that map under "wfAuthorizationRule". The flag passed is false, as
     * in the rollback endpoint; the update and immediate-start endpoints pass true.
     */
    @RequestMapping(value = "/deletWfAuthorizationRule")
    @ResponseBody
    public Map<String, Object> deletWfAuthorizationRule(
            HttpServletRequest request,
            @RequestParam(value = "authorizationRuleIds[]") List<String> authorizationRuleIds) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {

            List<Map<String, Object>> tranfers = new ArrayList<Map<String, Object>>();

            tranfers = wfAuthorizationRuleService.delete(authorizationRuleIds, request);

            // Each transfer has its own try/catch, so one failure is logged and the rest still
            // run. The response stays "state" true once the delete itself succeeded.
            for (Map<String, Object> tmp : tranfers) {
                try {
                    BpmAuthorizationRule wfAuthorizationRule = (BpmAuthorizationRule) tmp.get("wfAuthorizationRule");
                    wfAuthorizationRuleService.executeAuthorizeTransfer(tmp, request, wfAuthorizationRule, false);
                } catch (Exception ex) {
                    LOGGER.error("授权转签出现异常", ex);
                }
            }

            results.put("state", true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "删除授权代理规则:authorizationRuleIds=" + JSON.toJSONString(authorizationRuleIds));
        return results;
    }

    /**
     * Stops the given rules through the service alone; unlike delete, no transfers are executed
     * here.
     */
    @RequestMapping(value = "/stopWfAuthorizationRule")
    @ResponseBody
    public Map<String, Object> stopWfAuthorizationRule(
            HttpServletRequest request,
            @RequestParam(value = "authorizationRuleIds[]") List<String> authorizationRuleIds) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {


            wfAuthorizationRuleService.stop(authorizationRuleIds, request);
            results.put("state", true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "停止授权代理规则:authorizationRuleIds=" + JSON.toJSONString(authorizationRuleIds));
        return results;

    }

    /**
     * Despite the name, this runs the rollback in the service and then executes each returned
     * transfer with the flag false. Each transfer has its own try/catch, so failures are logged
     * individually.
     */
    @RequestMapping(value = "/getRollBackRecords")
    @ResponseBody
    public Map<String, Object> getRollBackRecords(
            HttpServletRequest request,
            @RequestParam(value = "authorizationRuleIds[]") List<String> authorizationRuleIds) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {

            List<Map<String, Object>> tranfers = new ArrayList<Map<String, Object>>();
            tranfers = wfAuthorizationRuleService.executeRollBackRecords(authorizationRuleIds, request);

            for (Map<String, Object> tmp : tranfers) {
                try {
                    BpmAuthorizationRule wfAuthorizationRule = (BpmAuthorizationRule) tmp.get("wfAuthorizationRule");
                    wfAuthorizationRuleService.executeAuthorizeTransfer(tmp, request, wfAuthorizationRule, false);
                } catch (Exception ex) {
                    LOGGER.error("授权转签出现异常", ex);
                }
            }
            results.put("state", true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "停止授权代理规则:authorizationRuleIds=" + JSON.toJSONString(authorizationRuleIds));
        return results;

    }


    /**
     * Starts the given rules through the service only; no transfers are executed, unlike
     * startAuthorityAtOnce.
     */
    @RequestMapping(value = "/startWfAuthorizationRule")
    @ResponseBody
    public Map<String, Object> startWfAuthorizationRule(
            HttpServletRequest request,
            @RequestParam(value = "authorizationRuleIds[]") List<String> authorizationRuleIds) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {


            wfAuthorizationRuleService.start(authorizationRuleIds, request);

            results.put("state", true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "启动授权代理规则:authorizationRuleIds=" + JSON.toJSONString(authorizationRuleIds));
        return results;
    }

    /**
     * Starts the given rules and at once executes the returned transfers with the flag true, each
     * with the rule found under "wfAuthorizationRule" in its map.
     */
    @RequestMapping(value = "/startAuthorityAtOnce")
    @ResponseBody
    public Map<String, Object> startAuthorityAtOnce(
            HttpServletRequest request,
            @RequestParam(value = "authorizationRuleIds[]") List<String> authorizationRuleIds) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {

            List<Map<String, Object>> tranfers = new ArrayList<Map<String, Object>>();
            tranfers = wfAuthorizationRuleService.startAuthorityAtOnce(authorizationRuleIds, request);
            // 重新启动转签操作
            try {
                for (Map<String, Object> tmp : tranfers) {
                    BpmAuthorizationRule wfAuthorizationRule = (BpmAuthorizationRule) tmp.get("wfAuthorizationRule");
                    wfAuthorizationRuleService.executeAuthorizeTransfer(tmp, request, wfAuthorizationRule, true);
                }
            } catch (Exception ex) {
                LOGGER.error("授权转签出现异常", ex);
            }
            results.put("state", true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "启动授权代理规则:authorizationRuleIds=" + JSON.toJSONString(authorizationRuleIds));
        return results;
    }

    /**
     * Routes every log entry of this controller to the "wfAuthorizationRule" module key of the
     * base writeLog.
     */
    @Override
    public void writeLog(HttpServletRequest request, String logmsg) {
        super.writeLog(request, "wfAuthorizationRule", logmsg);
    }
}
