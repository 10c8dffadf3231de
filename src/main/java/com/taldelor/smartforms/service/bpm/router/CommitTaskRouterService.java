/*
 * Routes a form submission into a remote BPM engine: it either starts a process instance for a
 * document or commits the document's current task, then records the outcome in local tables.
 * execute prepares the shared pubBo (owners for auto-commit steps, delegate rules per owner slot)
 * and a BpmRouteConditionResult filled from gateway rules. It then hands off to startProcess,
 * executeCommitTask or, when the user is answering an over-sign request, executeOverSignCommit.
 * Each path calls the engine through short-lived client utilities and gathers their statuses in
 * one result map. Exchange, audit and sync records are written only after
 * BpmClientUtils.findErrorResult finds no error. The current user number comes from the Shiro
 * session attribute "_currUserNum".
 */
package com.taldelor.smartforms.service.bpm.router;

import com.taldelor.smartforms.constant.RedisPSubChannel;
import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.DatBpmGatewayRule;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizationRule;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizeRecord;
import com.taldelor.smartforms.entity.bpm.BpmAutoCommitRecord;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmNextTaskOwner;
import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.entity.bpm.BpmTeamworkRole;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmPubSubMsgVO;
import com.taldelor.smartforms.exentity.BpmRouteConditionResult;
import com.taldelor.smartforms.exentity.BpmSubmitParameters;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.extproperty.bpm.IBpmInstanceEvent;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatBpmGatewayRuleService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DatRuleService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.DroolsEngineService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.RedisPubSubService;
import com.taldelor.smartforms.service.SysOptrLogService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmAuditRecordService;
import com.taldelor.smartforms.service.bpm.BpmAuthorizationRuleService;
import com.taldelor.smartforms.service.bpm.BpmAuthorizeRecordService;
import com.taldelor.smartforms.service.bpm.BpmAutoCommitRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmNextTaskOwnerService;
import com.taldelor.smartforms.service.bpm.BpmOverSignRecordService;
import com.taldelor.smartforms.service.bpm.BpmProcActyMetaOrganizerService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;
import com.taldelor.smartforms.service.bpm.BpmSyncTaskFlagService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.service.bpm.BpmTeamworkRoleService;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.JWTUtil;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmOrganizeUtils;
import com.taldelor.smartforms.utils.bpm.BpmProcessUtils;
import com.taldelor.smartforms.utils.bpm.BpmRoutingBoVarUtils;
import com.taldelor.smartforms.utils.bpm.BpmServiceUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A Spring singleton whose fields are all injected collaborators, so per-call state (request,
 * pubBo, route results, result map) travels through method arguments. gdao, used for rollback and
 * session flushing, comes from BaseDataService.
 */
@Service
public class CommitTaskRouterService extends BaseDataService implements ITaskRouter {

    private static final Logger LOG = LoggerFactory.getLogger(CommitTaskRouterService.class);

    @Autowired
    private DatDocumentService datDocumentService;

    /**
     * Its records decide whether execute takes the over-sign return path, and
     * executeOverSignCommit switches the answered record off.
     */
    @Autowired
    private BpmOverSignRecordService bpmOverSignRecordService;

    @Autowired
    private OrgEmployeeService orgEmployeeService;

    @Autowired
    private BpmInstanceExchangeRecordService bpmInstExchRecordService;

    @Autowired
    private BpmAuditRecordService bpmAuditRecordService;

    @Autowired
    private BpmSyncTaskFlagService bpmSyncTaskFlagService;

    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;

    @Autowired
    private BpmAuthorizeRecordService bpmAuthorizeRecordService;

    @Autowired
    private BpmInstanceInfoService bpmInstanceInfoService;

    /**
     * findAgentMan supplies delegate rules for next owners before the engine call.
     * mergeNextOwnerAgent later combines those rules with the owner string stored for each next
     * step.
     */
    @Autowired
    private BpmAuthorizationRuleService bpmAuthorizationRuleService;

    @Autowired
    private BpmNextTaskOwnerService bpmNextTaskOwnerService;

    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;

    @Autowired
    private DatBpmGatewayRuleService datBpmGatewayRuleService;

    @Autowired
    private DatRuleService datRuleService;

    @Autowired
    private DatDocumentRightService datDocumentRightService;

    @Autowired
    private BpmProcessSnapshotService bpmProcessSnapshotService;

    @Autowired
    private BpmProcActyMetaOrganizerService bpmProcActyMetaOrganizerService;

    /**
     * Receives a timing row tagged "__startprocess", "__submittask" or "__oversignreturn" at the
     * start of each routing path. Each row carries the request attribute "__beforerouting" as
     * extra data.
     */
    @Autowired
    private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;

    @Autowired
    private SysOptrLogService sysOptrLogService;

    @Autowired
    private BpmAutoCommitRecordService bpmAutoCommitRecordService;

    @Autowired
    private BpmTeamworkRoleService bpmTeamworkRoleService;

    /**
     * Runs event handlers whose configured name begins with "GroovyScript"; any other name is
     * treated as a Java class name and loaded by reflection.
     */
    @Autowired
    private GroovyEngineService groovyEngineService;

    /**
     * Publishes over-sign return notices on the "bpm_pushmsg_chat" channel, one JSON message per
     * reassigned employee.
     */
    @Autowired
    private RedisPubSubService redisPubSubService;

    @Autowired
    private DetFormFieldService detFormFieldService;


    /**
     * Reads its inputs from params under the keys "request", "submitInfo", "bpmCfg", "appId",
     * "documentId", "pubBo" and "requestParams", each cast to its expected type, so a wrong type
     * fails with ClassCastException before the try block. pubBo is modified in place and sent to
     * the engine later, so every adjustment here must happen before the dispatch at the end.
     * Returns the status map of the chosen path; on an exception it calls rollback and rethrows.
     */
    @Override
    public Map<String, HttpReturnStatus> execute(Map<String, Object> params) throws Exception {
        HttpServletRequest request = (HttpServletRequest) params.get("request");
        BpmSubmitParameters submitInfo = (BpmSubmitParameters) params.get("submitInfo");
        BpmGlobalConfig bpmCfg = (BpmGlobalConfig) params.get("bpmCfg");
        String appId = (String) params.get("appId");
        String documentId = (String) params.get("documentId");
        BpmCommonBusObject pubBo = (BpmCommonBusObject) params.get("pubBo");
        MultiValueMap<String, String> parameters = (MultiValueMap) params.get("requestParams");

        // Auto-commit is recognised only when "autoCommit" holds the String "1". A missing key or
        // any other value keeps it false, and the flag is passed on only to executeCommitTask.
        boolean isAutoCommit = false;
        if (params.containsKey("autoCommit")) {
            String acflag = (String) params.get("autoCommit");
            if ("1".equals(acflag)) {
                isAutoCommit = true;
            }
        }

        JWTUtil.needToReplaceJwtTicket(request);

        Map<String, HttpReturnStatus> resultMap = new HashMap<>();
        // Declared outside the try so the finally block can close the admin client; it stays null
        // if construction throws, which the null check covers.
        BpmProcessUtils procAdminUtils = null;

        try {
            String workflowCode = parameters.getFirst("__wfcode");

            procAdminUtils = new BpmProcessUtils(bpmCfg, true, request.getServletContext());

            Session session = SecurityUtils.getSubject().getSession();
            // Read from the Shiro session. The auto-commit check and the over-sign check both call
            // equals on it, so it must be set whenever those branches run.
            String currUserNum = (String) session.getAttribute("_currUserNum");

            //把参数转换为Map
            Map<String, Object> requestDataMap = new HashMap<>();
            // Only the first value of each multi-valued parameter is kept. findAgentMan receives
            // this flattened map when it evaluates delegation rules.
            for (String key : parameters.keySet()) {
                String oval = parameters.getFirst(key);
                requestDataMap.put(key, oval);
            }

            //下一环节为自动提交且唯一处理人是当前用户时，改由BPM管理员作为处理人
            Map<String, String> tmpNextNodesMap = submitInfo.getNextNodeIds();
            // Stops the current user from being the sole owner of a following auto-commit step. A
            // next step qualifies when its metadata has autoCommit "on", its owner slot (numbered
            // by the map key) holds exactly one entry, and that entry resolves through
            // getEmpNumByGroup to the current user; the slot is then replaced by the configured
            // BPM admin. Example: nextNodeIds {"1": "actX"}, actX has autoCommit "on",
            // nextOwners_1 = ["grpA"] and grpA resolves to the current user, so nextOwners_1
            // becomes [bpmAdminName].
            if (!CollectionUtils.isEmpty(tmpNextNodesMap)) {
                for (String skey : tmpNextNodesMap.keySet()) {
                    String nextActyBpdId = tmpNextNodesMap.get(skey);
                    BpmActivityMeta nextActy = bpmActivityMetaService.getBpmActivityMeta(nextActyBpdId, submitInfo.getSnapshotId());
                    String autoCommit = "";
                    if (nextActy != null) {
                        autoCommit = nextActy.getAutoCommit();
                    }
                    if ("on".equals(autoCommit)) {
                        int ikey = 0;
                        try {
                            ikey = Integer.valueOf(skey);
                        } catch (NumberFormatException ex) {
                            LOG.error("下一环节列表序号KEY转换为Int失败！skey=" + skey);
                            // A non-numeric key is logged and mapped to slot -1, which is then
                            // passed unchanged to getNextOwners and setNextOwners.
                            ikey = -1;
                        }
                        List<String> owners = BpmRoutingBoVarUtils.getNextOwners(ikey, pubBo);
                        if (!CollectionUtils.isEmpty(owners) && owners.size() == 1) {
                            String nextEmpNum = orgEmployeeService.getEmpNumByGroup(owners.get(0));
                            if (currUserNum.equals(nextEmpNum)) {
                                // Without an admin account only a warning is logged, and the step
                                // keeps the current user as its only owner.
                                if (StringUtils.isNotBlank(bpmCfg.getBpmAdminName())) {
                                    List<String> bpmAdminOwnerNums = new ArrayList<>();
                                    bpmAdminOwnerNums.add(bpmCfg.getBpmAdminName());
                                    BpmRoutingBoVarUtils.setNextOwners(ikey, pubBo, bpmAdminOwnerNums);
                                } else {
                                    LOG.warn("BPM管理员帐号为空，环节不能进行自动提交！documentId=" + documentId + "activityName=" + nextActy.getActivityName());
                                }
                            }
                        }
                    }
                }
            } //~if NextNodeId


            //检查下一个环节的处理人是否被设置了被授权人
            Map<String, List<BpmAuthorizationRule>> authorRulesMap = new HashMap<>();
            // Pre-fills the slots "0" through "20" (21 entries). The later get calls here, and the
            // rule loops in startProcess and executeCommitTask, therefore always receive a list,
            // even for slots with no rules.
            for (int i = 0; i <= 20; i++) {
                authorRulesMap.put("" + i, new ArrayList<>());
            }
            // Reaches nextOwners_0 through nextOwners_20 by reflection, so pubBo's class must
            // expose a getter and a List setter for each of those 21 numbers. Any reflection or
            // lookup failure becomes a SmartformsException, which aborts the whole submit and
            // triggers the rollback below.
            for (int i = 0; i <= 20; i++) {
                try {
                    Method md = pubBo.getClass().getMethod("getNextOwners_" + i);
                    List<String> owners = (List) md.invoke(pubBo);
                    if (owners != null && !owners.isEmpty()) {
                        //查询是否存在被授权人
                        List<BpmAuthorizationRule> rules = bpmAuthorizationRuleService.findAgentMan(submitInfo.getWorkflowId(), owners, documentId, requestDataMap);
                        if (!rules.isEmpty()) {
                            //加入到备份记录列表中，供提交成功后create使用
                            authorRulesMap.get("" + i).addAll(rules);

                            //把处理人列表重新设置回流程变量中
                            md = pubBo.getClass().getMethod("setNextOwners_" + i, new Class[]{List.class});
                            md.invoke(pubBo, owners);
                        }
                    }
                } catch (Exception ex) {
                    String msg = "程序在获取处理人授权审批记录的时候发生异常！";
                    LOG.error(msg, ex);
                    throw new SmartformsException(msg);
                }
            }

            //先查询当前环节信息，根据相关环节信息获取网关规则目标值
            List<BpmActivityMeta> currActivities = new ArrayList<>();
            // With a task id, routing is evaluated from the task's own activity. Without one, a
            // new instance is being started, so routing starts from the first human activity of
            // the workflow named by the "__wfcode" parameter.
            if (StringUtils.isNotBlank(submitInfo.getTaskId())) {
                currActivities = bpmActivityMetaService.getBpmActivityMeta(submitInfo.getTaskActivityBpdId(),
                        submitInfo.getSnapshotId(), submitInfo.getBpdId());
            } else {
                //还没有任务时（启动流程），从流程的第一个人工环节开始
                currActivities = bpmActivityMetaService.getFirstHumanActivity(workflowCode, "");
            }

            // Starts with used unset; it is switched on only when the process model declares a
            // routeBo variable in both its inputs and its outputs.
            BpmRouteConditionResult routeBo = new BpmRouteConditionResult();

            if (!currActivities.isEmpty()) {
                BpmActivityMeta firstActivity = (BpmActivityMeta) currActivities.get(0);

                //先检查流程模型的输入输出中是否存在路由BO
                HttpReturnStatus modelStatus = procAdminUtils.getProcessModel(request,
                        submitInfo.getProcessAppId(), submitInfo.getBpdId(), submitInfo.getSnapshotId());
                // If the model lookup returns an error, the route object stays unused, but gateway
                // results are still computed into it below.
                if (!BpmClientUtils.isErrorResult(modelStatus)) {
                    JSONObject jsoBoMsg = new JSONObject(modelStatus.getMsg());
                    JSONObject jsoBoDataMdl = jsoBoMsg.getJSONObject("data").getJSONObject("DataModel");

                    int isUseRouteBo = 0;
                    JSONObject jsoBoIn = jsoBoDataMdl.optJSONObject("inputs");
                    if (jsoBoIn != null) {
                        JSONObject jsoRouteBo = jsoBoIn.optJSONObject("routeBo");
                        if (jsoRouteBo != null) {
                            isUseRouteBo++;
                        }
                    }
                    JSONObject jsoBoOut = jsoBoDataMdl.optJSONObject("outputs");
                    if (jsoBoOut != null) {
                        JSONObject jsoRouteBo = jsoBoOut.optJSONObject("routeBo");
                        if (jsoRouteBo != null) {
                            isUseRouteBo++;
                        }
                    }
                    //包含路由信息
                    if (isUseRouteBo == 2) {
                        routeBo.setUsed(true);
                    }
                } //~modelStatus

                //如果是网关，则查找网关规则并根据网关规则进行计算
                //将计算的路由结果分别设置到路由BO的route变量中
                Map<String, Object> paramDataMap = new HashMap<>();
                for (String key : parameters.keySet()) {
                    paramDataMap.put(key, parameters.getFirst(key));
                }

                String activityTo = firstActivity.getActivityTo();
                // activityTo is a comma-separated list of activity ids, and blank entries are
                // skipped. For each id, the first metadata row found in the activity's snapshot
                // starts the recursive search for downstream gateways.
                String[] nextActyIds = activityTo.split(",");
                for (String nactyId : nextActyIds) {
                    if (StringUtils.isNotBlank(nactyId)) {
                        //检查下一个环节是否一个网关
                        List<BpmActivityMeta> tmpMetas = bpmActivityMetaService.getBpmActivityMetaBySnapshot(nactyId, firstActivity.getSnapshotUid());
                        if (!CollectionUtils.isEmpty(tmpMetas)) {
                            findRouteBoByActivityMeta(tmpMetas.get(0), routeBo, paramDataMap);
                        }
                    }
                }

                //检查所有下一环节的处理人
                Map<String, String> nextNodeIds = submitInfo.getNextNodeIds();
                // Second auto-commit pass: a next step with autoCommit "on" and an empty owner
                // slot gets the BPM admin as owner. An exception for one key, including a
                // non-numeric key, is only logged, and the remaining keys are still checked.
                if (nextNodeIds != null && !nextNodeIds.isEmpty()) {
                    for (String key : nextNodeIds.keySet()) {
                        String nodeId = nextNodeIds.get(key);
                        try {
                            int num = Integer.parseInt(key);
                            List<String> owners = BpmRoutingBoVarUtils.getNextOwners(num, pubBo);
                            if (CollectionUtils.isEmpty(owners)) {
                                //查询下一环节的配置
                                BpmActivityMeta nextActyMeta = bpmActivityMetaService.getBpmActivityMeta(nodeId, submitInfo.getSnapshotId());
                                if (nextActyMeta != null) {
                                    String autoCommit = nextActyMeta.getAutoCommit();
                                    if ("on".equals(autoCommit)) {
                                        String bpmAdminName = bpmCfg.getBpmAdminName();
                                        if (StringUtils.isNotBlank(bpmAdminName)) {
                                            //自动提交环节没有处理人时，加入BPM管理员到处理人列表中
                                            owners.add(bpmAdminName);
                                            BpmRoutingBoVarUtils.setNextOwners(num, pubBo, owners);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            LOG.error("检查下一环节处理人是否为空时发生异常！key=" + key + ", nodeId=" + nodeId, ex);
                        }
                    }
                } //~nextNodes


            } //if currActivities

            //根据任务执行任务提交或者流程启动
            if (StringUtils.isNotBlank(submitInfo.getTaskId())) {
                String note = submitInfo.getSubmitNote();
                // Here a blank note is sent as an empty string; startProcess substitutes a default
                // note instead.
                note = (StringUtils.isNotBlank(note)) ? note : "";

                //判断是否现在处于加签返回环节
                //如果当前用户处于加签返回的，则进行特殊处理
                List<BpmOverSignRecord> osrecs = bpmOverSignRecordService.listAll(documentId, submitInfo.getTaskActivityBpdId());
                boolean isOverSignReturn = false;
                for (BpmOverSignRecord rec : osrecs) {
                    if (currUserNum.equals(rec.getToUserId())) {
                        if ("on".equals(rec.getStatus())) {
                            isOverSignReturn = true;
                            break;
                        }
                    }
                }
                if (isOverSignReturn) {
                    resultMap.putAll(executeOverSignCommit(request, documentId, appId, note, currUserNum, submitInfo, pubBo, bpmCfg));
                    // This return comes before the commit-event block below. Commit events are
                    // therefore not fired, and the gathered delegate rules and route results are
                    // not used.
                    return resultMap; //由于是特殊处理，故直接返回
                }

                //不是加签返回的正常处理
                resultMap.putAll(executeCommitTask(request, documentId, appId, note, currUserNum, submitInfo, pubBo, authorRulesMap, routeBo, bpmCfg, isAutoCommit));

                //如果成功，则需要触发任务提交后事件
                Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
                if (errorResult.isEmpty()) {
                    try {
                        ServletContext servletContext = request.getServletContext();
                        WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
                        BpmActivityMeta taskActyMeta = bpmActivityMetaService.getActivityByTaskId(submitInfo.getTaskId(), documentId);
                        if (taskActyMeta != null) {
                            String eventCls = taskActyMeta.getCommitTaskEventCls();
                            if (StringUtils.isNotBlank(eventCls)) {
                                if (eventCls.startsWith("GroovyScript")) {
                                    groovyEngineService.execute(eventCls, wac, documentId, request,
                                            submitInfo.getInstanceId(), submitInfo.getTaskId());
                                } else {
                                    Class<?> clz = Class.forName(eventCls);
                                    Object obj = clz.newInstance();
                                    if (obj instanceof IBpmInstanceEvent) {
                                        // getDeclaredMethod sees only methods declared by the
                                        // concrete class. A handler that inherits execute from a
                                        // superclass therefore ends in NoSuchMethodException,
                                        // which the catch below logs.
                                        Method md = obj.getClass().getDeclaredMethod("execute", WebApplicationContext.class, String.class,
                                                HttpServletRequest.class, String.class, String.class);
                                        md.invoke(obj, wac, documentId, request, submitInfo.getInstanceId(), submitInfo.getTaskId());
                                    } else {
                                        LOG.error("环节提交后事件类不是IBpmInstanceEvent接口的实现类！className=" + eventCls);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LOG.error("触发流程审批任务提交后事件时发生异常！", ex);
                    }
                } else {
                    // The error is already in resultMap for the caller, so here its message is
                    // only logged.
                    HttpReturnStatus errstat = errorResult.get("errorResult");
                    LOG.error("流程审批任务提交流程启动失败，无法触发任务提交后事件！详细信息：" + errstat.getMsg());
                }
            } else {
                resultMap.putAll(startProcess(request, documentId, appId, submitInfo, pubBo, authorRulesMap, routeBo, bpmCfg));
            }
        } catch (Exception ex) {
            // Calls rollback on the inherited gdao and rethrows the original exception unchanged.
            gdao.rollback();
            throw ex;
        } finally {
            // The admin client is released on every outcome, including the early return of the
            // over-sign path.
            if (procAdminUtils != null) {
                procAdminUtils.closeClient();
            }
        }

        return resultMap;
    }


    /**
     * Starts a new instance for a document and immediately commits its first task as the current
     * user. If a BpmInstanceInfo already exists for the document, it returns an errorResult with
     * code -1 and a JSON errorMsg and contacts no engine. If the start response is not a success,
     * the returned map holds only the start call's statuses. Instance info and document rights are
     * saved before the first task is committed, so they remain even when that commit reports an
     * error.
     */
    public Map<String, HttpReturnStatus> startProcess(HttpServletRequest request, String documentId, String appId, BpmSubmitParameters submitInfo, BpmCommonBusObject pubBo,
                                                      Map<String, List<BpmAuthorizationRule>> authorRulesMap, BpmRouteConditionResult routeBo, BpmGlobalConfig bpmCfg) throws SmartformsException{

        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);

        Map<String, String> nextNodes = submitInfo.getNextNodeIds();
        Map<String, String> nextOwners = submitInfo.getNextOwners();

        Session session = SecurityUtils.getSubject().getSession();
        String currUserNum = (String) session.getAttribute("_currUserNum");

        if (instInfo == null) {

            //保存路由时间处理记录，用于分析路由性能
            BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
            rtimeRec.setDocumentId(documentId);
            rtimeRec.setRoutingType("__startprocess");
            // The marker is null when the request has no "__beforerouting" attribute; it is reused
            // for the second timing record below.
            String marker = (String)request.getAttribute("__beforerouting");
            rtimeRec.setExtData(marker);
            rtimeRec.setCreator(currUserNum);
            bpmRoutingTimeRecordDao.create(rtimeRec);

            BpmProcessUtils procUtils = new BpmProcessUtils(bpmCfg, false, request.getServletContext());

            // The client is closed right after the single start call. Its statuses, including
            // "startProcessMsg", become part of the returned map.
            resultMap.putAll(procUtils.startProcess(request, submitInfo.getProcessAppId(), submitInfo.getBpdId(), "", pubBo, routeBo));
            procUtils.closeClient();

            //如果启动流程成功，则记录流程实例信息并提交第一个任务
            if (resultMap.containsKey("startProcessMsg")) {
                HttpReturnStatus result = resultMap.get("startProcessMsg");
                // A successful start needs HTTP code 200, a non-blank body and a JSON "status" of
                // "200". If any of these is missing, the method returns only what the start call
                // produced.
                if ((result.getCode() == 200) && StringUtils.isNotBlank(result.getMsg())) {
                    JSONObject jsoResult = new JSONObject(result.getMsg());
                    String status = String.valueOf(jsoResult.get("status"));
                    if ("200".equals(status)) {
                        JSONObject jsoData = jsoResult.getJSONObject("data");
                        String instanceId = String.valueOf(jsoData.get("piid"));
                        String snapshotId = String.valueOf(jsoData.get("snapshotID"));
                        // Expects the start response to list at least one task. The first task is
                        // the one committed below, and its flowObjectID is the activity searched
                        // for following countersign steps.
                        JSONArray jayTasks = jsoData.getJSONArray("tasks");
                        JSONObject jsoTask = jayTasks.getJSONObject(0);
                        String tkiid = String.valueOf(jsoTask.get("tkiid"));
                        String curNodeId = String.valueOf(jsoTask.get("flowObjectID")); //当前环节ID
                        String note = submitInfo.getSubmitNote();
                        // Unlike a regular commit, a blank note is replaced here by a fixed
                        // default text.
                        note = (StringUtils.isNotBlank(note)) ? note : "提交申请";

                        //添加审批评论
                        BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                        JSONObject jsoComment = new JSONObject();
                        jsoComment.put("actionType", "startproc");
                        jsoComment.put("creator", currUserNum);
                        jsoComment.put("createTime", System.currentTimeMillis());
                        jsoComment.put("documentId", documentId);
                        jsoComment.put("taskId", tkiid);
                        jsoComment.put("note", note);
                        //pubBo 需要转换为Map才能Json化
                        Map<String, Object> tmap = null;
                        try {
                            // BeanUtils.describe turns pubBo's readable properties into a map that
                            // org.json can serialise. If it fails, an empty map is used and the
                            // comment is still posted.
                            tmap = BeanUtils.describe(pubBo);
                        } catch (Exception ex) {
                            LOG.error("无法将pubBo转换为Map对象！", ex);
                            tmap = new HashMap<>();
                        }
                        jsoComment.put("pubBo", tmap);
                        // When the commit succeeds, the submit comment further down overwrites
                        // this status under the same key.
                        resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()));


                        String ipAddr = HttpRequestUtils.getRemoteHost(request);
                        String logmsg = "启动流程，instanceId=" + instanceId + "，documentId=" + documentId + "，taskId=" + tkiid;
                        sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currUserNum);

                        //查询最新的流程快照，触发流程实例启动事件
                        BpmProcessSnapshot snapshotMeta = bpmProcessSnapshotService.getLastProcessSnapshot(submitInfo.getProcessAppId(), submitInfo.getBpdId());
                        // instanceStartEvent holds handler names separated by semicolons, each run
                        // like the commit events. The try wraps the whole loop, so an exception in
                        // one handler skips the handlers after it; the exception is logged and the
                        // start continues.
                        try {
                            String instStartEventClz = snapshotMeta.getInstanceStartEvent();
                            if (StringUtils.isNotBlank(instStartEventClz)) {
                                String[] eventClzs = instStartEventClz.split(";");
                                ServletContext servletContext = request.getServletContext();
                                WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
                                for (String clzName : eventClzs) {
                                    if (StringUtils.isNotBlank(clzName)) {
                                        if (clzName.startsWith("GroovyScript")) {
                                            groovyEngineService.execute(clzName, wac, documentId, request, instanceId, tkiid);
                                        } else {
                                            Class<?> clz = Class.forName(clzName);
                                            Object obj = clz.newInstance();
                                            if (obj instanceof IBpmInstanceEvent) {
                                                Method md = obj.getClass().getDeclaredMethod("execute", WebApplicationContext.class, String.class,
                                                        HttpServletRequest.class, String.class, String.class);
                                                Boolean b = (Boolean) md.invoke(obj, wac, documentId, request, instanceId, tkiid);
                                            } else {
                                                LOG.error("流程实例启动事件类不是IBpmInstanceEvent接口的实现类！className=" + clzName);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            LOG.error("在触发流程实例启动事件的时候发生异常！", ex);
                        }

                        //保存流程实例信息
                        bpmInstanceInfoService.create(request, documentId, appId, instanceId, tkiid);

                        //创建者有权阅读，管理员有权编辑和阅读，读者有权阅读
                        datDocumentRightService.save(currUserNum, documentId, currUserNum, "employee", "read", "_bpm_inst_creator_read");

                        Map<String, String> orgizers = bpmProcActyMetaOrganizerService.getByProcActyMetaId(snapshotMeta.getSnapshotId(), "snap_admin");
                        List<OrgEmployee> adminEmps = UserDialogTagUtils.parseUserSelects(orgizers.get("empId"));
                        for (OrgEmployee instOwner : adminEmps) {
                            datDocumentRightService.save(currUserNum, documentId, instOwner.getEmpNum(), "employee", "write", "_bpm_inst_owner");
                            datDocumentRightService.save(currUserNum, documentId, instOwner.getEmpNum(), "employee", "read", "_bpm_inst_owner_read");
                        }
                        orgizers.clear();
                        orgizers = bpmProcActyMetaOrganizerService.getByProcActyMetaId(snapshotMeta.getSnapshotId(), "snap_reader");
                        List<OrgEmployee> readerEmps = UserDialogTagUtils.parseUserSelects(orgizers.get("empId"));
                        for (OrgEmployee instOwner : readerEmps) {
                            datDocumentRightService.save(currUserNum, documentId, instOwner.getEmpNum(), "employee", "read", "_bpm_inst_reader");
                        }


                        //保存路由时间处理记录，用于分析路由性能
                        rtimeRec = new BpmRoutingTimeRecord();
                        rtimeRec.setDocumentId(documentId);
                        rtimeRec.setInstanceId(instanceId);
                        rtimeRec.setTaskId(tkiid);
                        rtimeRec.setRoutingType("__submittask");
                        rtimeRec.setExtData(marker);
                        rtimeRec.setCreator(currUserNum);
                        bpmRoutingTimeRecordDao.create(rtimeRec);

                        //获取下一个环节是否存在会签环节
                        BpmActivityMeta curActivity = bpmActivityMetaService.getBpmActivityMeta(curNodeId, snapshotId);
                        List<BpmActivityMeta> nextActivities = bpmActivityMetaService.getNextToActivity(curActivity);
                        List<BpmActivityMeta> signCountActivities = bpmActivityMetaService.findSignCountActivity(nextActivities);

                        BpmTaskUtils taskUtils = new BpmTaskUtils(bpmCfg, false, request.getServletContext());

                        // Waits one second on the request thread before committing the first task.
                        // An interrupt is only logged, the thread's interrupt flag is not
                        // restored, and the commit still proceeds.
                        try {
                            //暂停一秒钟再提交第一个任务
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            LOG.error("提交第一个任务时的暂停等待发生异常！", e);
                        }

                        // For each sequential countersign step among the next activities, finds
                        // the owner slot whose key maps to that step's bpd id (compared ignoring
                        // case) and cuts it to its first owner. Example: nextNodes {"2": "actS"},
                        // actS is sequential and nextOwners_2 = [u1, u2, u3], so nextOwners_2
                        // becomes [u1]. Parallel countersign steps keep all their owners.
                        if (!signCountActivities.isEmpty()) {
                            Map<String, List<BpmActivityMeta>> signCountActysMap = bpmActivityMetaService.findSignCountActivityGroupByLoop(signCountActivities);
                            List<BpmActivityMeta> seqActyList = signCountActysMap.get("sequential");
                            for (BpmActivityMeta ameta : seqActyList) {
                                //查找串行会签环节在下一环节列表中的序号
                                String actyBpdId = ameta.getActivityBpdId();
                                String snum = "";
                                for (String key : nextNodes.keySet()) {
                                    if (actyBpdId.equalsIgnoreCase(nextNodes.get(key))) {
                                        snum = key;
                                        break;
                                    }
                                }
                                if (StringUtils.isNotBlank(snum)) {
                                    int inum = Integer.parseInt(snum);
                                    //只需要把第一个审批人作为会签任务的处理人
                                    List<String> tmpOwners = BpmRoutingBoVarUtils.getNextOwners(inum, pubBo);
                                    if (!tmpOwners.isEmpty()) {
                                        String firstUser = tmpOwners.get(0);
                                        tmpOwners.clear();
                                        tmpOwners.add(firstUser);
                                        BpmRoutingBoVarUtils.setNextOwners(inum, pubBo, tmpOwners);
                                    }
                                }
                            }

                            // Task data is pushed before the commit only when a sequential step
                            // exists. Otherwise the commit alone carries pubBo and the route
                            // results.
                            if (!seqActyList.isEmpty()) {
                                //任务提交之前需要设置任务的数据
                                resultMap.putAll(taskUtils.setTaskData(request, tkiid, pubBo, routeBo));
                            }

                            resultMap.putAll(taskUtils.commitTask(request, tkiid, note, pubBo, routeBo));
                        } else {
                            resultMap.putAll(taskUtils.commitTask(request, tkiid, note, pubBo, routeBo));
                            taskUtils.closeClient();
                        }

                        taskUtils.closeClient();

                        // The submit comment is added only if none of the statuses collected so
                        // far reports an error.
                        if (BpmClientUtils.findErrorResult(resultMap).isEmpty()) {
                            //添加审批评论
                            jsoComment = new JSONObject();
                            jsoComment.put("actionType", "submit");
                            jsoComment.put("creator", currUserNum);
                            jsoComment.put("createTime", System.currentTimeMillis());
                            jsoComment.put("documentId", documentId);
                            jsoComment.put("taskId", tkiid);
                            jsoComment.put("note", note);
                            //pubBo 需要转换为Map才能Json化
                            Map<String, Object> tmap2 = null;
                            try {
                                tmap2 = BeanUtils.describe(pubBo);
                            } catch (Exception ex) {
                                LOG.error("无法将pubBo转换为Map对象！", ex);
                                tmap2 = new HashMap<>();
                            }
                            jsoComment.put("pubBo", tmap2);
                            resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()));
                        }

                        instUtils.closeClient();

                        // Everything below runs only after a clean start and commit. On error,
                        // only the main error is kept in the result under "errorResult".
                        Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
                        if (errorResult.isEmpty()) {
                            try {
                                ServletContext servletContext = request.getServletContext();
                                WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
                                BpmActivityMeta taskActyMeta = bpmActivityMetaService.getActivityByTaskId(tkiid, documentId);
                                if (taskActyMeta != null) {
                                    String eventCls = taskActyMeta.getCommitTaskEventCls();
                                    if (StringUtils.isNotBlank(eventCls)) {
                                        if (eventCls.startsWith("GroovyScript")) {
                                            groovyEngineService.execute(eventCls, wac, documentId, request, instanceId, tkiid);
                                        } else {
                                            Class<?> clz = Class.forName(eventCls);
                                            Object obj = clz.newInstance();
                                            if (obj instanceof IBpmInstanceEvent) {
                                                Method md = obj.getClass().getDeclaredMethod("execute", WebApplicationContext.class, String.class,
                                                        HttpServletRequest.class, String.class, String.class);
                                                md.invoke(obj, wac, documentId, request, instanceId, tkiid);
                                            } else {
                                                LOG.error("环节提交后事件类不是IBpmInstanceEvent接口的实现类！className=" + eventCls);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                LOG.error("触发流程审批任务提交后事件时发生异常！", ex);
                            }


                            //为下一环节的被授权人创建授权审批记录
                            for (String key : authorRulesMap.keySet()) {
                                List<BpmAuthorizationRule> authorRules = authorRulesMap.get(key);
                                if (!authorRules.isEmpty()) {
                                    String nodeId = submitInfo.getNextNodeIds().get(key);

                                    for (BpmAuthorizationRule rule : authorRules) {
                                        bpmAuthorizeRecordService.create(rule, appId, documentId, nodeId, instanceId, submitInfo.getTaskId());
                                    }
                                }
                            }

                            logmsg = "第一次提交任务，instanceId=" + instanceId + "，documentId=" + documentId + "，taskId=" + tkiid;
                            sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currUserNum);

                            //创建流程流转记录
                            String recordId = bpmInstExchRecordService.create(request, documentId, tkiid, appId, "", "submit", "", "提交任务", currUserNum);

                            for (String key : nextNodes.keySet()) {
                                //创建下一个任务环节的处理人信息
                                String nextActivityBpdId = nextNodes.get(key);
                                String owners = nextOwners.get(key);

                                //合并下一环节处理人与被授权人
                                String newNextOwners = bpmAuthorizationRuleService.mergeNextOwnerAgent(owners, authorRulesMap);

                                bpmNextTaskOwnerService.create(
                                        request,
                                        instanceId,
                                        documentId,
                                        tkiid,
                                        nextActivityBpdId,
                                        newNextOwners,
                                        recordId);
                            }

                            //创建流程审批意见
                            bpmAuditRecordService.createAuditRecord(request, appId, documentId, tkiid, false, "", note, "submit", recordId, currUserNum);

                            //创建流程同步标志
                            bpmSyncTaskFlagService.create(documentId, instanceId, tkiid);

                            //更新任务列表中已经发出的审批关闭
                            List<String> taskIds = new ArrayList<>();
                            taskIds.add(tkiid);
                            bpmTaskInfoService.updateTaskInfoClosedState(documentId, instanceId, taskIds);

                        } else {
                            resultMap.put("errorResult", errorResult.get("errorResult")); //只取主要错误信息
                        }

                    }//if "200".equals(status)
                } //~if 200 && msg
            } //if
        } else {
            // Reached when instance info already exists for the document; nothing is sent to the
            // engine.
            HttpReturnStatus errorResult = new HttpReturnStatus();
            errorResult.setCode(-1);
            JSONObject jsoMsg = new JSONObject();
            String msg = "流程实例已经存在，无法再次启动流程，请确认是否有参数缺失！documentId=" + documentId;
            jsoMsg.put("errorMsg", msg);
            errorResult.setMsg(jsoMsg.toString());
            resultMap.put("errorResult", errorResult);

            LOG.error(msg);
        }

        return resultMap;
    }

    /**
     * Commits an existing task and records it locally. For countersign activities (handle sign
     * type "count"), only the current signer's open owner row is closed, and the method decides
     * whether this is the last signature. Other activities commit directly and close every open
     * owner row. lastTheActivityCommit controls whether owner rows for the next steps are created.
     * After a clean engine call it writes delegate, exchange, audit, sync and task-closed records,
     * plus an auto-commit record when flagged.
     */
    public Map<String, HttpReturnStatus> executeCommitTask(HttpServletRequest request, String documentId, String appId, String note, String currUserNum, BpmSubmitParameters submitInfo, BpmCommonBusObject pubBo, Map<String, List<BpmAuthorizationRule>> authorRulesMap, BpmRouteConditionResult routeBo, BpmGlobalConfig bpmCfg, boolean isAutoCommit) throws SmartformsException {
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        //查询当前环节信息
        BpmActivityMeta currActyMeta = bpmActivityMetaService.getBpmActivityMeta(submitInfo.getTaskActivityBpdId(), submitInfo.getSnapshotId());
        boolean lastTheActivityCommit = false;

        //查询当前环节仍处于open状态的处理人记录
        List<BpmNextTaskOwner> nextOwners = bpmNextTaskOwnerService.getNextOwnerListByProcStatus(submitInfo.getInstanceId(), submitInfo.getTaskActivityBpdId(), "open");

        //保存路由时间处理记录，用于分析路由性能
        BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
        rtimeRec.setDocumentId(documentId);
        rtimeRec.setInstanceId(submitInfo.getInstanceId());
        rtimeRec.setTaskId(submitInfo.getTaskId());
        rtimeRec.setRoutingType("__submittask");
        String marker = (String)request.getAttribute("__beforerouting");
        rtimeRec.setExtData(marker);
        rtimeRec.setCreator(currUserNum);
        bpmRoutingTimeRecordDao.create(rtimeRec);

        if ("count".equalsIgnoreCase(currActyMeta.getHandleSignType())) {
            //会签环节不记录自动提交
            isAutoCommit = false;

            //获得签名的总人数
            int iSignCount = 0;
            if (!CollectionUtils.isEmpty(nextOwners)) {
                BpmNextTaskOwner tmpOwner = nextOwners.get(0);
                long lcount = bpmNextTaskOwnerService.calcSignCountManQty(tmpOwner.getExchangeRecordId(), submitInfo.getTaskActivityBpdId());
                iSignCount = (int) lcount;
            }
            //同时需要设置到ownerSignCount参数中
            String signCountVarName = currActyMeta.getSignCountVarName();
            // Written into pubBo under the activity's configured variable name, or under
            // OWNER_SIGN_COUNT[0] when that name is blank.
            signCountVarName = (StringUtils.isBlank(signCountVarName)) ? BpmCommonBusObject.OWNER_SIGN_COUNT[0] : signCountVarName;
            BpmRoutingBoVarUtils.setOwnerSignCount(signCountVarName, pubBo, iSignCount);

            BpmNextTaskOwner theSigner = null;
            BpmNextTaskOwner nextSignCountOwner = null; //备用的签名人员
            int openCount = 0;
            // openCount counts every open row, including the current user's. theSigner is the
            // first row whose employee number matches the current user ignoring case.
            // nextSignCountOwner is the first row not taken as theSigner. Example: rows [B, A, C]
            // with current user A give theSigner A, nextSignCountOwner B and openCount 3.
            for (BpmNextTaskOwner nowner : nextOwners) {
                openCount++;

                if (theSigner == null) {
                    if (nowner.getOwnerEmpNum().equalsIgnoreCase(currUserNum)) {
                        theSigner = nowner;
                        continue;
                    }
                }

                if (nextSignCountOwner == null) {
                    //第一个不是当前签名人的处理人作为备用的签名人员
                    nextSignCountOwner = nowner;
                }
            }

            //设置当前签名人员为processStatus=closed
            if (theSigner != null) {
                // Only the current signer's row is closed here; the other open rows stay open for
                // the remaining signers.
                theSigner.setProcessStatus("closed");
                bpmNextTaskOwnerService.update(theSigner);
            }

            //串行会签（simpleLoop 或者多实例串行）需要逐个把任务交给下一个签名人员
            if ("simpleLoop".equalsIgnoreCase(currActyMeta.getLoopType())
                    || ("MultiInstanceLoop".equalsIgnoreCase(currActyMeta.getLoopType()) && "sequential".equalsIgnoreCase(currActyMeta.getMiOrder()))) {
                // More than one open row means signers remain. The task is committed with the next
                // signer as its sole owner, and lastTheActivityCommit stays false, so no next-step
                // owners are recorded.
                if (openCount > 1) {
                    if (nextSignCountOwner == null) {
                        String msg = "找不到未进行会签处理的人员，无法继续进行会签审批！\n instanceId=" + submitInfo.getInstanceId() + ", taskId=" + submitInfo.getTaskId();
                        throw new SmartformsException(msg);
                    } else {
                        //把备用签名人员设置为下一个任务的处理者
                        String ownerBpmName = nextSignCountOwner.getOwnerBpmName();
                        List<String> owners = new ArrayList<>();
                        owners.add(ownerBpmName);
                        String assignVarName = currActyMeta.getAssignVarName();
                        // The next signer is written only into a variable whose name starts with
                        // "nextOwners"; with any other assign variable name, this branch sends no
                        // commit.
                        if (assignVarName.startsWith("nextOwners")) {
                            BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, owners);
                            BpmTaskUtils taskUtils = new BpmTaskUtils(bpmCfg, false, request.getServletContext());
                            resultMap.putAll(taskUtils.commitTask(request, submitInfo.getTaskId(), note, pubBo, routeBo));
                            taskUtils.closeClient();
                        }
                    }
                } else {
                    //当前用户是最后一个签名人员，此时可以设置下一环节的审批人员了
                    lastTheActivityCommit = true;
                    if (lastTheActivityCommit) {
                        findNextActivityOwner(submitInfo.getTaskActivityBpdId(), submitInfo.getSnapshotId(), pubBo);
                    }

                    BpmTaskUtils taskUtils = new BpmTaskUtils(bpmCfg, false, request.getServletContext());
                    resultMap.putAll(taskUtils.commitTask(request, submitInfo.getTaskId(), note, pubBo, routeBo));
                    taskUtils.closeClient();
                } //else
            } else {
                //如果是MultiInstanceLoop 并行，直接提交
                if (openCount <= 1) {
                    lastTheActivityCommit = true;
                }
                if (lastTheActivityCommit) {
                    findNextActivityOwner(submitInfo.getTaskActivityBpdId(), submitInfo.getSnapshotId(), pubBo);
                }

                BpmTaskUtils taskUtils = new BpmTaskUtils(bpmCfg, false, request.getServletContext());
                resultMap.putAll(taskUtils.commitTask(request, submitInfo.getTaskId(), note, pubBo, routeBo));
                taskUtils.closeClient();
            }

            if (BpmClientUtils.findErrorResult(resultMap).isEmpty()) {
                //添加审批评论
                BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                JSONObject jsoComment = new JSONObject();
                jsoComment.put("actionType", "submit");
                jsoComment.put("creator", currUserNum);
                jsoComment.put("createTime", System.currentTimeMillis());
                jsoComment.put("documentId", documentId);
                jsoComment.put("taskId", submitInfo.getTaskId());
                jsoComment.put("note", note);
                //pubBo 需要转换为Map才能Json化
                Map<String, Object> tmap = null;
                try {
                    tmap = BeanUtils.describe(pubBo);
                } catch (Exception ex) {
                    LOG.error("无法将pubBo转换为Map对象！", ex);
                    tmap = new HashMap<>();
                }
                jsoComment.put("pubBo", tmap);
                resultMap.put("addComment", instUtils.addComment(request, submitInfo.getInstanceId(), jsoComment.toString()));

                instUtils.closeClient();
            }

        } else {
            //非会签环节，直接设置下一环节的审批人员并提交
            lastTheActivityCommit = true;
            findNextActivityOwner(submitInfo.getTaskActivityBpdId(), submitInfo.getSnapshotId(), pubBo);

            BpmTaskUtils taskUtils = new BpmTaskUtils(bpmCfg, false, request.getServletContext());
            resultMap.putAll(taskUtils.commitTask(request, submitInfo.getTaskId(), note, pubBo, routeBo));
            taskUtils.closeClient();

            if (BpmClientUtils.findErrorResult(resultMap).isEmpty()) {
                //添加审批评论
                BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                JSONObject jsoComment = new JSONObject();
                jsoComment.put("actionType", "submit");
                jsoComment.put("creator", currUserNum);
                jsoComment.put("createTime", System.currentTimeMillis());
                jsoComment.put("documentId", documentId);
                jsoComment.put("taskId", submitInfo.getTaskId());
                jsoComment.put("note", note);
                //pubBo 需要转换为Map才能Json化
                Map<String, Object> tmap = null;
                try {
                    tmap = BeanUtils.describe(pubBo);
                } catch (Exception ex) {
                    LOG.error("无法将pubBo转换为Map对象！", ex);
                    tmap = new HashMap<>();
                }
                jsoComment.put("pubBo", tmap);
                resultMap.put("addComment", instUtils.addComment(request, submitInfo.getInstanceId(), jsoComment.toString()));

                instUtils.closeClient();
            }

            //关闭当前环节所有open状态的处理人记录
            for (BpmNextTaskOwner nowner : nextOwners) {
                nowner.setUpdateBy(currUserNum);
                nowner.setProcessStatus("closed");
                bpmNextTaskOwnerService.update(nowner);
            }
        } //else


        Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
        if (errorResult.isEmpty()) {
            // The instance id comes from data.piid of the status stored under "applyTaskMsg", so
            // the commit calls above must have put that entry into the result map.
            HttpReturnStatus applyStatus = resultMap.get("applyTaskMsg");
            JSONObject jsoMsg = new JSONObject(applyStatus.getMsg());
            String instanceId = String.valueOf(jsoMsg.getJSONObject("data").get("piid"));

            //为下一环节的被授权人创建授权审批记录
            for (String key : authorRulesMap.keySet()) {
                List<BpmAuthorizationRule> authorRules = authorRulesMap.get(key);
                if (!authorRules.isEmpty()) {
                    String nodeId = submitInfo.getNextNodeIds().get(key);
                    for (BpmAuthorizationRule rule : authorRules) {
                        bpmAuthorizeRecordService.create(rule, appId, documentId, nodeId, instanceId, submitInfo.getTaskId());
                    }
                }
            }

            //检查是否代理审批
            boolean isAgent = false;
            if (StringUtils.isNotBlank(submitInfo.getTaskActivityBpdId())) {
                List<BpmAuthorizeRecord> authorRecords = bpmAuthorizeRecordService.getAuthorizeRecord(documentId, currUserNum, submitInfo.getTaskActivityBpdId());
                isAgent = (!authorRecords.isEmpty());
            }

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = "提交任务，instanceId=" + instanceId + "，documentId=" + documentId + "，taskId=" + submitInfo.getTaskId();
            sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currUserNum);

            //创建流程流转记录
            String recordId = bpmInstExchRecordService.create(request, documentId, submitInfo.getTaskId(), appId, "", ((isAgent) ? "agentsubmit" : "submit"), "", "提交任务", currUserNum);

            //当前环节最后一次提交时，才记录下一环节处理人
            if (lastTheActivityCommit) {
                Map<String, String> submitNextNodes = submitInfo.getNextNodeIds();
                Map<String, String> submitNextOwners = submitInfo.getNextOwners();
                for (String key : submitNextNodes.keySet()) {
                    //创建下一个任务环节的处理人信息
                    String nextActivityBpdId = submitNextNodes.get(key);
                    String owners = submitNextOwners.get(key);

                    //合并下一环节处理人与被授权人
                    String newNextOwners = bpmAuthorizationRuleService.mergeNextOwnerAgent(owners, authorRulesMap);

                    bpmNextTaskOwnerService.create(
                            request,
                            submitInfo.getInstanceId(),
                            documentId,
                            submitInfo.getTaskId(),
                            nextActivityBpdId,
                            newNextOwners,
                            recordId);
                }
            }

            //创建流程审批意见
            bpmAuditRecordService.createAuditRecord(request, appId, documentId, submitInfo.getTaskId(), isAgent, "", note, ((isAgent) ? "agentsubmit" : "submit"), recordId, currUserNum);

            //创建流程同步标志
            bpmSyncTaskFlagService.create(documentId, instanceId, submitInfo.getTaskId());

            //更新任务列表中已经发出的审批关闭
            List<String> taskIds = new ArrayList<>();
            taskIds.add(submitInfo.getTaskId());
            bpmTaskInfoService.updateTaskInfoClosedState(documentId, instanceId, taskIds);

            //如果是自动提交的，则保存自动提交记录
            if (isAutoCommit) {
                BpmAutoCommitRecord acrecord = new BpmAutoCommitRecord();
                acrecord.setDocumentId(documentId);
                acrecord.setInstanceId(instanceId);
                acrecord.setTaskId(submitInfo.getTaskId());
                acrecord.setCreator(currUserNum);
                acrecord.setUpdateBy(currUserNum);
                bpmAutoCommitRecordService.saveOrUpdate(acrecord);
            }

        } else {
            // Only the primary error is kept in the returned map, under "errorResult".
            resultMap.put("errorResult", errorResult.get("errorResult")); //只取主要错误信息
        }

        return resultMap;

    }


    /**
     * Hands a task back to the user who requested the over-sign instead of moving it to the next
     * step. It finds the current user's open over-sign record for this task, asks the engine
     * whether the task is assigned to a user or a group, and reassigns it. A user task goes
     * straight back to the requester; a group task goes to a new teamwork group of the remaining
     * members. On success it writes local records, notifies each new assignee through Redis and
     * switches the record off. Errors are returned as "errorResult" entries, not thrown.
     */
    public Map<String, HttpReturnStatus> executeOverSignCommit(HttpServletRequest request, String documentId, String appId, String note, String currUserNum, BpmSubmitParameters submitInfo, BpmCommonBusObject pubBo, BpmGlobalConfig bpmCfg) {
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        String taskId = submitInfo.getTaskId();
        // taskNodeId is the task's activity bpd id taken from the local task list; a record
        // matches only when its activity id equals it, ignoring case.
        String taskNodeId = bpmTaskInfoService.getTaskActivityBpdId(request, taskId);

        // The current user's engine name, which is removed from the member list when a group is
        // rebuilt.
        String currUserBpmName = orgEmployeeService.getEmployeeBpmKeyByEmpNum(currUserNum);

        //保存路由时间处理记录，用于分析路由性能
        BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
        rtimeRec.setDocumentId(documentId);
        rtimeRec.setInstanceId(submitInfo.getInstanceId());
        rtimeRec.setTaskId(taskId);
        rtimeRec.setRoutingType("__oversignreturn");
        String marker = (String)request.getAttribute("__beforerouting");
        rtimeRec.setExtData(marker);
        rtimeRec.setCreator(currUserNum);
        bpmRoutingTimeRecordDao.create(rtimeRec);

        //查询加签记录，找到当前用户在当前任务上第一条有效的加签记录
        List<BpmOverSignRecord> osRecordList = bpmOverSignRecordService.listAll(documentId);
        boolean osfound = false;
        String osTargetUserNum = ""; //原始加签的目标人员工号
        String osRecordId = ""; //加签记录id
        String twroleId = ""; //同步groupName的小组角色id
        String osRoundId = ""; //加签轮数id
        List<OrgEmployee> newOverSignUsers = new ArrayList<>(); //更新任务分配人和推送消息时使用
        for (BpmOverSignRecord osrec : osRecordList) {
            //确认加签的环节和用户是否正确
            String nodeId = osrec.getActivityBpdId();
            nodeId = (nodeId == null) ? "" : nodeId;
            // A record matches when its activity, recipient and task all fit. Only the first
            // matching record with status "on" is used, and its fromUserId is the user the task
            // goes back to.
            if (taskNodeId.equalsIgnoreCase(nodeId) && (currUserNum.equalsIgnoreCase(osrec.getToUserId()))
                    && (taskId.equals(osrec.getTaskId()))) {
                //检查状态
                if ("on".equals(osrec.getStatus())) {
                    osRecordId = osrec.getRecordId();
                    osTargetUserNum = osrec.getFromUserId();
                    osRoundId = (StringUtils.isBlank(osrec.getRoundId())) ? "" : osrec.getRoundId();
                    osfound = true;
                    break;
                }
            }
        }
        if (osfound) {
            String userBpmKey = orgEmployeeService.getEmployeeBpmKeyByEmpNum(osTargetUserNum);
            //任务的处理人可能是组或者人，可用 getTaskDetails(request, tkid, true) 返回结果中的 assignedToType 来判断
            //assignType=user，则类型为人员，直接分配到人即可
            //assignType=group, 则类型为小组，需要提取小组信息，然后去除当前人员，然后创建一个新的小组，最后分配过去
            BpmTaskUtils taskUtils = new BpmTaskUtils(bpmCfg, true, request.getServletContext());
            HttpReturnStatus taskHttpStatus = taskUtils.getTaskDetails(request, taskId, true);
            resultMap.put("getTaskDataMsg", taskHttpStatus);
            if (!BpmClientUtils.isErrorResult(taskHttpStatus)) {
                JSONObject jsoTaskMsg = new JSONObject(taskHttpStatus.getMsg());
                JSONObject jsoTaskData = jsoTaskMsg.getJSONObject("data");
                String assignType = jsoTaskData.optString("assignedToType", "");
                // A task assigned to a single user is simply reassigned to the requester's engine
                // key.
                if ("user".equals(assignType)) {
                    HttpReturnStatus applyHttpStatus = taskUtils.applyTask(request, taskId, "toUser", userBpmKey);
                    resultMap.put("applyTaskMsg", applyHttpStatus);

                    //添加审批评论
                    if (BpmClientUtils.findErrorResult(resultMap).isEmpty()) {
                        BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                        JSONObject jsoComment = new JSONObject();
                        jsoComment.put("actionType", "oversignreturn");
                        jsoComment.put("creator", currUserNum);
                        jsoComment.put("createTime", System.currentTimeMillis());
                        jsoComment.put("documentId", documentId);
                        jsoComment.put("taskId", taskId);
                        jsoComment.put("note", note);
                        jsoComment.put("targetType", "toUser");
                        jsoComment.put("targetUser", userBpmKey);
                        resultMap.put("addComment", instUtils.addComment(request, submitInfo.getInstanceId(), jsoComment.toString()));
                        instUtils.closeClient();
                    }

                    //如果重新分配失败，则返回错误信息
                    if (BpmClientUtils.isErrorResult(applyHttpStatus)) {
                        String msg = "重新分配任务处理人给加签人员时发生错误！assignTo={0}, taskId={1}";
                        String fmtmsg = MessageFormat.format(msg, userBpmKey, taskId);
                        LOG.error(fmtmsg);
                        HttpReturnStatus errorResult = new HttpReturnStatus();
                        errorResult.setCode(-1);
                        errorResult.setMsg(fmtmsg);
                        resultMap.put("errorResult", errorResult);
                    } else {
                        // The requester is added to the notification list only when the
                        // reassignment succeeded and the employee record exists.
                        OrgEmployee emp = orgEmployeeService.getUser(osTargetUserNum);
                        if (emp != null) {
                            newOverSignUsers.add(emp);
                        }
                    }
                } else if ("group".equals(assignType)) {
                    String assignTo = jsoTaskData.optString("assignedTo", "");
                    BpmOrganizeUtils orgutils = new BpmOrganizeUtils(bpmCfg, true, request.getServletContext());
                    HttpReturnStatus twgroupStatus = orgutils.getGroupDetails(request, assignTo);
                    orgutils.closeClient();

                    resultMap.put("getTwgroup", twgroupStatus);
                    if (!BpmClientUtils.isErrorResult(twgroupStatus)) {
                        JSONObject jsoGroupMsg = new JSONObject(twgroupStatus.getMsg());
                        JSONObject jsoGroupData = jsoGroupMsg.optJSONObject("data");
                        JSONArray jayMembers = jsoGroupData.optJSONArray("members");

                        Set<String> memberBpmNames = new HashSet<>();
                        // The new members are the current group members minus the current user's
                        // engine name (compared ignoring case) and minus blanks; the set removes
                        // duplicates.
                        for (int i = 0; i < jayMembers.length(); i++) {
                            String memname = jayMembers.optString(i, "");
                            if (StringUtils.isNotBlank(memname) && (!memname.equalsIgnoreCase(currUserBpmName))) {
                                memberBpmNames.add(memname);
                            }
                        }
                        //没有加签轮数，或者同一轮中已没有其他有效的加签记录时，加入原始加签的目标人员
                        if (StringUtils.isBlank(osRoundId)) {
                            memberBpmNames.add(userBpmKey);
                        } else {
                            String fRoundId = osRoundId;
                            String fRecordId = osRecordId;
                            List<BpmOverSignRecord> sameRoundRecords = osRecordList.stream().filter(osrec -> {
                                return (!fRecordId.equals(osrec.getRecordId())
                                        && "on".equals(osrec.getStatus())
                                        && fRoundId.equals(osrec.getRoundId()));
                            }).collect(Collectors.toList());
                            if (sameRoundRecords.isEmpty()) {
                                memberBpmNames.add(userBpmKey);
                            }
                        }

                        if (!memberBpmNames.isEmpty()) {
                            //新小组名称使用时间戳加一位随机数
                            Random random = new Random();
                            int rnum = random.nextInt(10);
                            // The group name is built from the current millisecond time plus one
                            // random digit from 0 to 9. Example: time 123456789 and digit 7 give
                            // "twrole_123456789r7".
                            String twgrpName = "twrole_" + new Date().getTime() + "r" + rnum;

                            //使用剩余的成员创建新的小组
                            BpmServiceUtils srvUtils = new BpmServiceUtils(bpmCfg, true, request.getServletContext());
                            List<String> tmpNames = new ArrayList<>();
                            tmpNames.addAll(memberBpmNames);
                            HttpReturnStatus roleHttpStatus = srvUtils.createTwRole(request, twgrpName, tmpNames, "");
                            resultMap.put("createTwgroup", roleHttpStatus);
                            srvUtils.closeClient();
                            if (!BpmClientUtils.isErrorResult(roleHttpStatus)) {
                                // The task is reassigned only after the engine has created the
                                // group.
                                HttpReturnStatus applyHttpStatus = taskUtils.applyTask(request, taskId, "toGroup", twgrpName);
                                resultMap.put("applyTaskMsg", applyHttpStatus);

                                //添加审批评论
                                if (BpmClientUtils.findErrorResult(resultMap).isEmpty()) {
                                    BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                                    JSONObject jsoComment = new JSONObject();
                                    jsoComment.put("actionType", "oversignreturn");
                                    jsoComment.put("creator", currUserNum);
                                    jsoComment.put("createTime", System.currentTimeMillis());
                                    jsoComment.put("documentId", documentId);
                                    jsoComment.put("taskId", taskId);
                                    jsoComment.put("note", note);
                                    jsoComment.put("targetType", "toGroup");
                                    jsoComment.put("targetGroup", twgrpName);
                                    resultMap.put("addComment", instUtils.addComment(request, submitInfo.getInstanceId(), jsoComment.toString()));
                                    instUtils.closeClient();
                                }

                                //如果重新分配失败，则返回错误信息
                                if (BpmClientUtils.isErrorResult(applyHttpStatus)) {
                                    String msg = "重新分配任务处理人给加签人员时发生错误！twgroupName={0}, taskId={1} \r\n{2}";
                                    String fmtmsg = MessageFormat.format(msg, twgrpName, taskId, applyHttpStatus.getMsg());
                                    LOG.error(fmtmsg);
                                    HttpReturnStatus errorResult = new HttpReturnStatus();
                                    errorResult.setCode(-1);
                                    errorResult.setMsg(fmtmsg);
                                    resultMap.put("errorResult", errorResult);
                                } else {
                                    //保存TeamworkRole到本地数据库
                                    twroleId = bpmTeamworkRoleService.createTwRole(twgrpName, tmpNames, "");
                                    gdao.getSession().flush();

                                    // Every member of the new group, including the requester when
                                    // added, is collected for the notice.
                                    for (String bpmname : tmpNames) {
                                        OrgEmployee emp = orgEmployeeService.getEmployeeByBpmName(bpmname);
                                        if (emp != null) {
                                            newOverSignUsers.add(emp);
                                        }
                                    }
                                }
                            } else {
                                String msg = "创建TWRole失败！\r\n" + roleHttpStatus.getMsg();
                                LOG.error(msg);
                                HttpReturnStatus errorResult = new HttpReturnStatus();
                                errorResult.setCode(-1);
                                errorResult.setMsg(msg);
                                resultMap.put("errorResult", errorResult);
                            }
                        } else {
                            // Reached when removing the current user leaves nobody, and the
                            // requester was not added because other records of the same round are
                            // still on.
                            String msg = "没有加签人员可以重新分配到待办任务中！taskId=" + taskId;
                            LOG.error(msg);
                            HttpReturnStatus errorResult = new HttpReturnStatus();
                            errorResult.setCode(-1);
                            errorResult.setMsg(msg);
                            resultMap.put("errorResult", errorResult);
                        }
                    } else {
                        String msg = "获取TWGrgoup详细信息失败！twgroupName=" + assignTo + " \r\n" + twgroupStatus.getMsg();
                        LOG.error(msg);
                        HttpReturnStatus errorResult = new HttpReturnStatus();
                        errorResult.setCode(-1);
                        errorResult.setMsg(msg);
                        resultMap.put("errorResult", errorResult);
                    }
                } else {
                    // Any assignedToType other than "user" or "group", including a missing one, is
                    // rejected.
                    String msg = "审批任务的处理用户类型不支持加签返回操作！assignType=" + assignType;
                    LOG.error(msg);
                    HttpReturnStatus errorResult = new HttpReturnStatus();
                    errorResult.setCode(-1);
                    errorResult.setMsg(msg);
                    resultMap.put("errorResult", errorResult);
                }
            }
            taskUtils.closeClient();
        } else {
            HttpReturnStatus errorResult = new HttpReturnStatus();
            errorResult.setCode(-1);
            errorResult.setMsg("找不到加签记录，加签操作无法完成！");
            resultMap.put("errorResult", errorResult);
        }

        Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
        // Local records are written only when no error was collected. The instance id is read from
        // data.piid of the reassignment status stored under "applyTaskMsg".
        if (errorResult.isEmpty()) {
            HttpReturnStatus httpStatus = resultMap.get("applyTaskMsg");
            JSONObject jsoMsg = new JSONObject(httpStatus.getMsg());
            String instanceId = String.valueOf(jsoMsg.getJSONObject("data").get("piid"));

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = "任务加签返回，instanceId={0}，documentId={1}，taskId={2}";
            String logfmtmsg = MessageFormat.format(logmsg, instanceId, documentId, taskId);
            sysOptrLogService.create("bpmrouting", logfmtmsg, ipAddr, currUserNum);

            //创建流程流转记录
            String recordId = "";
            // A failure to create the exchange record is only logged. recordId then stays empty
            // for the audit record, and the new group is not linked to it.
            try {
                recordId = bpmInstExchRecordService.create(request, documentId, taskId, appId, "", "oversignreturn", osTargetUserNum, note, currUserNum);
                if (StringUtils.isNotBlank(twroleId)) {
                    BpmTeamworkRole twrole = bpmTeamworkRoleService.load(twroleId);
                    if (twrole != null) {
                        twrole.setExchangeRecordId(recordId);
                        bpmTeamworkRoleService.updateTwRole(twrole);
                    }
                }
            } catch (SmartformsException e) {
                LOG.error("创建审批操作记录失败！", e);
            }

            //创建流程审批意见
            try {
                bpmAuditRecordService.createAuditRecord(request, appId, documentId, taskId, false, "", note, "oversignreturn", recordId, currUserNum);
            } catch (SmartformsException e) {
                LOG.error("创建审批意见失败！", e);
            }

            //创建流程同步标志
            bpmSyncTaskFlagService.create(documentId, instanceId, taskId);

            //更新任务列表中的任务分配人信息
            bpmTaskInfoService.updateAssignedTo(documentId, instanceId, taskId, newOverSignUsers, currUserNum, taskNodeId);

            //获取推送消息所需的文档数据
            String bpdName = "";
            String docTitle = "";
            String taskName = "";
            // Gathers document data for the push message. A lookup failure is logged, and the
            // messages are still sent with whatever was gathered, falling back to empty strings or
            // an empty map.
            HashMap<String, Object> docDataMap = new HashMap<>();
            try {
                BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
                if (instInfo != null) {
                    bpdName = instInfo.getBpdName();
                }

                DatDocument datdoc = datDocumentService.load(documentId);
                docTitle = (String) datDocumentService.getDocumentValue(documentId, "docTitle");
                docTitle = (docTitle == null) ? "" : docTitle;

                //提取表单字段对应的文档数据
                List<DetFormField> fieldList = detFormFieldService.listAll(appId, datdoc.getFormName());
                Set<String> formFields = new HashSet<>();
                // Only fields defined on the document's form are copied out of the document data.
                formFields.addAll(fieldList.stream().map(field -> field.getFieldName()).collect(Collectors.toList()));
                docDataMap = (HashMap) XmlDataUtils.pickFieldInDocumentData(datdoc, formFields);

                //任务名称
                List<BpmTaskInfo> taskInfos = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
                if (!CollectionUtils.isEmpty(taskInfos)) {
                    taskName = taskInfos.get(0).getTaskName();
                }
            } catch (Exception ex) {
                LOG.error("待办任务加签返回后，获取文档数据发生异常！", ex);
            }

            //向加签人员推送任务内容
            for (OrgEmployee emp : newOverSignUsers) {
                BpmPubSubMsgVO psubMsg = new BpmPubSubMsgVO();
                psubMsg.setMsgType(RedisPSubChannel.PSubMsgType.BPM_OVERSIGN_RETRUN_MSG.getMsgType());
                psubMsg.setEmpNum(emp.getEmpNum());
                psubMsg.setTaskId(taskId);
                psubMsg.setInstanceId(instanceId);
                psubMsg.setAppId(appId);
                psubMsg.setDocumentId(documentId);
                psubMsg.setDocTitle(docTitle);
                psubMsg.setDocumentData(docDataMap);
                psubMsg.setBpdName(bpdName);
                psubMsg.setTaskName(taskName);

                try {
                    JSONObject jsoPsubMsg = new JSONObject(psubMsg);
                    redisPubSubService.publish("bpm_pushmsg_chat", jsoPsubMsg.toString());
                } catch (Exception ex) {
                    LOG.error("Redis发布加签返回待办任务消息异常！taskId=" + taskId + ", currUserNum=" + currUserNum, ex);
                }
            }

            //关闭当前加签记录，如果没有其他有效的加签记录，则关闭文档的加签状态
            List<String> osrecIds = new ArrayList<>();
            osrecIds.add(osRecordId);
            bpmOverSignRecordService.updateStatus(osrecIds, "off");
            String closedOverSignRec = osRecordId;
            long oscount = osRecordList.stream().filter(osrec -> {
                return (!closedOverSignRec.equals(osrec.getRecordId()) && "on".equals(osrec.getStatus()));
            }).count();
            if (oscount == 0) {
                Map<String, Object> tmpParams = new HashMap<>();
                tmpParams.put("__oversignStatus", "off"); //该标志记录加签已经全部关闭
                // The session is flushed and cleared on both sides of the document update, so the
                // record status change is written before it and the document change is written
                // right after it.
                gdao.getSession().flush();
                gdao.getSession().clear();
                datDocumentService.setDocumentValue(documentId, tmpParams);
                gdao.getSession().flush();
                gdao.getSession().clear();
            }

        } else {
            // On failure only the primary error is kept, under "errorResult".
            resultMap.put("errorResult", errorResult.get("errorResult")); //只取主要错误信息
        }

        return resultMap;
    }


    /**
     * Changes pubBo in place. For every sequential countersign activity that follows the current
     * one, if its assign variable starts with "nextOwners" and holds more than one owner, the list
     * is cut to its first owner. Example: nextOwners_3 = [u1, u2] becomes [u1]. If the current
     * activity's metadata is not found, pubBo is left untouched.
     */
    private void findNextActivityOwner(String curActyBpdId, String snapshotId, BpmCommonBusObject pubBo) {
        BpmActivityMeta curActivity = bpmActivityMetaService.getBpmActivityMeta(curActyBpdId, snapshotId);
        if (curActivity != null) {
            //查询下一环节中按循环类型分组的会签环节
            List<BpmActivityMeta> nextActivities = bpmActivityMetaService.getNextToActivity(curActivity);
            Map<String, List<BpmActivityMeta>> signCountActivies = bpmActivityMetaService.findSignCountActivityGroupByLoop(nextActivities);

            //下一环节是串行会签时，处理人只保留第一个
            for (BpmActivityMeta ameta : signCountActivies.get("sequential")) {
                String assignVarName = ameta.getAssignVarName();
                if (assignVarName.startsWith("nextOwners")) {
                    List<String> owners = BpmRoutingBoVarUtils.getNextOwners(assignVarName, pubBo);
                    if (owners.size() > 1) {
                        List<String> newOwners = new ArrayList<>();
                        newOwners.add(owners.get(0));
                        BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, newOwners);
                    }
                }
            }
        } //~if curActivity != null

    }


    /**
     * Walks the process graph forward from an activity, running gateway rules and storing their
     * results in routeBo. Gateways, start events, service tasks and activities whose task type is
     * "None" are passed through along activityTo. A subprocess is entered at its first start
     * event, and a subprocess end event continues from the parent activity's outgoing flows. Any
     * other node ends that branch of the walk. paramDataMap is only read and copied here, never
     * changed.
     */
    private void findRouteBoByActivityMeta(BpmActivityMeta actyMeta, BpmRouteConditionResult routeBo, Map<String, Object> paramDataMap) throws Exception {
        String type = actyMeta.getType();
        String activityType = actyMeta.getActivityType();
        String bpmTaskType = actyMeta.getBpmTaskType();
        String snapshotUid = actyMeta.getSnapshotUid();

        if ("gateway".equalsIgnoreCase(type)) {
            //计算网关
            List<DatBpmGatewayRule> gatewayRules = datBpmGatewayRuleService.listAll(actyMeta.getActivityId());
            if (!gatewayRules.isEmpty()) {
                //使用 datRuleId 进行合并处理，相同的id只执行一次的规则查询
                Map<String, DatBpmGatewayRule> datRuleIdMap = new HashMap<>();
                for (DatBpmGatewayRule gwrule : gatewayRules) {
                    String datRuleId = gwrule.getDatRuleId();
                    if (!datRuleIdMap.containsKey(datRuleId)) {
                        datRuleIdMap.put(datRuleId, gwrule);
                    }
                }

                //按规则计算出路由结果，设置到路由BO中
                for (String ruleId : datRuleIdMap.keySet()) {
                    DatBpmGatewayRule gwrule = datRuleIdMap.get(ruleId);
                    String routeVarName = gwrule.getRouteVarName();
                    routeVarName = (StringUtils.isBlank(routeVarName)) ? BpmRouteConditionResult.ROUTE_RESULT_VARNAME[0] : routeVarName;

                    DatRule datRule = datRuleService.getDatRuleById(ruleId);

                    //由于存在多个规则，所以每个规则使用单独的参数副本
                    Map<String, Object> tmpMap = new HashMap<>();
                    tmpMap.putAll(paramDataMap);

                    Map<String, Object> droolsResult = DroolsEngineService.execute(tmpMap, datRule, false);
                    // The "state" entry of the rule result, converted to a string, becomes the
                    // value of the route variable.
                    String stateResult = droolsResult.get("state").toString();

                    BpmRoutingBoVarUtils.setRouteResult(routeVarName, routeBo, stateResult);
                }
            } //if gatewayRules

        }

        // For a gateway or a pass-through node, the walk continues through each outgoing activity
        // id (trimmed), using the first metadata row found in the same snapshot.
        if (("gateway".equalsIgnoreCase(type)) || ("event".equals(type) && "start".equals(activityType))
                || ("activity".equals(activityType) && "ServiceTask".equals(bpmTaskType) && "activity".equals(type))
                || ("activity".equals(activityType) && "None".equals(bpmTaskType))) {

            //继续沿流向查找后续环节
            String actyTo = actyMeta.getActivityTo();
            if (StringUtils.isNotBlank(actyTo)) {
                String[] nextActivities = actyTo.split(",");
                for (String ntActyId : nextActivities) {
                    if (StringUtils.isNotBlank(ntActyId)) {
                        List<BpmActivityMeta> nextActys = bpmActivityMetaService.getBpmActivityMetaBySnapshot(ntActyId.trim(), snapshotUid);
                        if (!CollectionUtils.isEmpty(nextActys)) {
                            findRouteBoByActivityMeta(nextActys.get(0), routeBo, paramDataMap);
                        }
                    }
                }
            }

        } else if ((("activity".equals(activityType)) && ("SubProcess".equals(bpmTaskType)) && ("activity".equals(type)))) {
            String parentActyId = actyMeta.getParentActivityBpdId();
            if (StringUtils.isNotBlank(parentActyId)) {
                //查询所有子环节，对子环节中是start的进行查询
                List<BpmActivityMeta> subActyMetas = bpmActivityMetaService.getBpmActivityMetaByParent(actyMeta.getActivityBpdId(), snapshotUid);
                for (BpmActivityMeta subMeta : subActyMetas) {
                    if ("event".equals(subMeta.getType()) && "start".equals(subMeta.getActivityType())) {
                        findRouteBoByActivityMeta(subMeta, routeBo, paramDataMap);
                        break;
                    }
                }
            }

        } else if ("event".equals(type) && "end".equals(activityType)) {
            String parentActyId = actyMeta.getParentActivityBpdId();
            // A parent id of "0" marks an end event with no enclosing subprocess, and the walk
            // stops there. Otherwise it resumes from the parent's outgoing flows in the same
            // snapshot.
            if (!"0".equals(parentActyId)) {
                //子流程的结束节点，从父环节的流向继续查找
                List<BpmActivityMeta> parentActys = bpmActivityMetaService.getBpmActivityMetaBySnapshot(parentActyId, snapshotUid);
                if (!CollectionUtils.isEmpty(parentActys)) {
                    BpmActivityMeta parentActivityMeta = parentActys.get(0);
                    String actyTo = parentActivityMeta.getActivityTo();
                    if (StringUtils.isNotBlank(actyTo)) {
                        String[] nextActivities = actyTo.split(",");
                        for (String ntActyId : nextActivities) {
                            if (StringUtils.isNotBlank(ntActyId)) {
                                List<BpmActivityMeta> nextActys = bpmActivityMetaService.getBpmActivityMetaBySnapshot(ntActyId.trim(), snapshotUid);
                                if (!CollectionUtils.isEmpty(nextActys)) {
                                    findRouteBoByActivityMeta(nextActys.get(0), routeBo, paramDataMap);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


}
