/*
 * Rolls a workflow task back to an earlier node of its BPM instance, recording the move locally.
 * execute finds the current task's node metadata and the exchange record that names the return
 * node. It then fetches the instance JSON from the BPM server and scans its task list from the end
 * for a task on that node, from which it builds the owner variables for the business object. After
 * writing those variables to the instance, it calls moveBpmToken, which moves a token, adds a
 * comment, compares the task lists from before and after the move, and deletes parallel branch
 * tokens according to the strategy parsed by getRollbackGroupType. On success execute writes
 * operation logs, exchange and audit records, sync flags, closed task states, over-sign statuses
 * and next-owner records. Each execute call opens one BpmInstanceUtils client, closes it in its
 * finally block, and on any exception calls gdao.rollback before rethrowing.
 */
package com.taldelor.smartforms.service.bpm.router;

import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmNextTaskOwner;
import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmInstanceToken;
import com.taldelor.smartforms.exentity.BpmSubmitParameters;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.SysOptrLogService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmAuditRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.service.bpm.BpmNextTaskOwnerService;
import com.taldelor.smartforms.service.bpm.BpmOverSignRecordService;
import com.taldelor.smartforms.service.bpm.BpmSyncTaskFlagService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.JWTUtil;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceTokenUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmRoutingBoVarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring-managed router that meets the ITaskRouter contract through execute, which takes all of
 * its inputs from an untyped parameter map rather than from typed arguments.
 */
@Service
public class RollbackRouterService extends BaseDataService implements ITaskRouter {
    /**
     * Only getRollbackGroupType writes to this logger, when the strategy string is not valid JSON.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RollbackRouterService.class);
    /**
     * Loads the exchange record whose srcNodeId is the rollback target, and after a successful
     * move creates the new "reject" record whose id links the audit and next-owner rows.
     */
    @Autowired
    private BpmInstanceExchangeRecordService bpmInstExchRecordService;
    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;
    @Autowired
    private BpmAuditRecordService bpmAuditRecordService;
    @Autowired
    private BpmSyncTaskFlagService bpmSyncTaskFlagService;
    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;
    @Autowired
    private BpmOverSignRecordService bpmOverSignRecordService;
    /**
     * Supplies two things: the approvers last assigned to the target node, which are reused as its
     * owners, and the open next-owner rows, which are closed once their node's tasks close.
     */
    @Autowired
    private BpmNextTaskOwnerService bpmNextTaskOwnerService;
    /**
     * A routing-time row is written through this DAO as soon as the exchange record is found,
     * before the BPM instance is fetched.
     */
    @Autowired
    private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;
    @Autowired
    private SysOptrLogService sysOptrLogService;

    /**
     * Reads request, bpmCfg, recordId, taskId, documentId, appId, note, backDealder and submitInfo
     * from the map. backDealder must be a mutable list, because owner names are appended to it.
     * The result map gathers every BPM call status under keys such as getInstanceResult,
     * moveTokenResult, addComment or errorResult. Failures after the metadata check come back as
     * entries in this map, not as exceptions. If no exchange record exists for recordId, the map
     * comes back empty.
     */
    @Override
    public Map<String, HttpReturnStatus> execute(Map<String, Object> params) throws Exception {
        HttpServletRequest request = (HttpServletRequest) params.get("request");
        BpmGlobalConfig bpmCfg = (BpmGlobalConfig) params.get("bpmCfg");
        String recordId = (String) params.get("recordId");
        String taskId = (String) params.get("taskId");
        String documentId = (String) params.get("documentId");
        String appId = (String) params.get("appId");
        String note = (String) params.get("note");
        // Unchecked cast; the list belongs to the caller, which sees every name added below.
        List<String> backDealder = (List<String>) params.get("backDealder");
        BpmSubmitParameters submitInfo = (BpmSubmitParameters) params.get("submitInfo");
        JWTUtil.needToReplaceJwtTicket(request);

        // Parsed once before any BPM call. A blank or malformed strategy becomes type "all".
        Map<String, Object> rollbackGroupType = getRollbackGroupType(submitInfo.getRollbackGroupType());

        Map<String, HttpReturnStatus> resultMap = new HashMap<>();
        BpmInstanceUtils instUtils = null;
        try {
            BpmActivityMeta taskActyMeta = null;
            // The local task-info table maps the task id to a node id and snapshot; when several
            // rows match, only the first is used.
            List<BpmTaskInfo> taskInfos = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
            if(!CollectionUtils.isEmpty(taskInfos)) {
                BpmTaskInfo taskInfo = taskInfos.get(0);
                BpmActivityMeta actyMeta = bpmActivityMetaService.getBpmActivityMeta(taskInfo.getNodeId(), taskInfo.getSnapshotBpdId());
                if (actyMeta != null) {
                    taskActyMeta = actyMeta;
                }
            }
            // Thrown inside the try block, so the catch below calls gdao.rollback before the
            // exception leaves the method.
            if (taskActyMeta == null) {
                throw new SmartformsException("找不到当前任务所属的流程环节元数据！");
            }

            // Created only after the metadata check, so on that exception instUtils is still null
            // and the finally block skips closeClient.
            instUtils = new BpmInstanceUtils(bpmCfg, true);
            // The operator number comes from the Shiro session and is stored as the creator or
            // updater on every row written below.
            String currUserNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
            String srcNodeId = "";
            String instanceId = "";

            // With no record, none of the branches below run and no BPM call is made.
            BpmInstanceExchangeRecord record = bpmInstExchRecordService.load(recordId);
            if (record != null) {
                //记录节点路由时间标识
                BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
                rtimeRec.setDocumentId(documentId);
                rtimeRec.setInstanceId(record.getInstanceId());
                rtimeRec.setTaskId(taskId);
                // The same routing-type string is passed to moveBpmToken below, where it selects
                // the "reject" comment action and the sibling-token cleanup.
                rtimeRec.setRoutingType("__rollbacktask");
                //路由前的时间标记
                String marker = (String) request.getAttribute("__beforerouting");
                rtimeRec.setExtData(marker);
                rtimeRec.setCreator(currUserNum);
                bpmRoutingTimeRecordDao.create(rtimeRec);

                instanceId = record.getInstanceId();
                srcNodeId = record.getSrcNodeId();
                // Both values are needed: instanceId to query the BPM server, and srcNodeId to
                // pick the task to return to.
                if (StringUtils.isNotBlank(instanceId) && StringUtils.isNotBlank(srcNodeId)) {
                    // The status is stored even when it failed, so any check on resultMap through
                    // findErrorResult also sees this failure.
                    HttpReturnStatus instHttpStatus = instUtils.getInstance(request, instanceId, true);
                    resultMap.put("getInstanceResult", instHttpStatus);
                    if (!BpmClientUtils.isErrorResult(instHttpStatus)) {
                        //获取实例的任务实例列表
                        JSONObject jsoInstMsg = new JSONObject(instHttpStatus.getMsg());
                        JSONObject jsoInstData = jsoInstMsg.optJSONObject("data");
                        if (jsoInstData != null) {
                            // The snapshot pins the node metadata to the instance's process
                            // version; it falls back to an empty string if absent.
                            String snapshotId = jsoInstData.optString("snapshotID", "");
                            JSONArray jayTasks = jsoInstData.optJSONArray("tasks");
                            //判断任务列表
                            if (jayTasks != null && jayTasks.length() > 0) {
                                // This is set on the first matching task. Every path under a match
                                // ends in break, so at most one task on the target node is
                                // handled.
                                boolean taskFound = false;
                                //倒序遍历任务列表，找到退回目标环节的任务
                                for (int i = jayTasks.length() - 1; i >= 0; i--) {
                                    JSONObject jsoTask = jayTasks.optJSONObject(i);
                                    if (jsoTask != null) {
                                        String flowObjectID = jsoTask.optString("flowObjectID", "");
                                        String owner = jsoTask.optString("owner", "");

                                        // 任务节点正好是退回目标节点
                                        if (srcNodeId.equalsIgnoreCase(flowObjectID)) {
                                            // pubBo carries only the owner and sign-count
                                            // variables set below, and is written to the instance
                                            // before the token moves.
                                            BpmCommonBusObject pubBo = new BpmCommonBusObject();
                                            List<String> owners = new ArrayList<>();
                                            // owners holds the single owner of the matched task;
                                            // it is used only for non-countersign targets and the
                                            // creatorId case.
                                            owners.add(owner);

                                            // If no metadata is found, isSignCountActy stays false
                                            // and the target is treated as a single-owner node.
                                            BpmActivityMeta actyMeta = bpmActivityMetaService.getBpmActivityMeta(flowObjectID, snapshotId);
                                            boolean isSignCountActy = false;
                                            if (actyMeta != null) {
                                                isSignCountActy = bpmActivityMetaService.isSignCountActivity(actyMeta);
                                            }
                                            //是否单一的顺序活动，如果是则只固定分配下一位审批者
                                            boolean isSingleLoop = false;
                                            // For a countersign node, its metadata is grouped by
                                            // loop type. A non-empty "sequential" group means
                                            // approvers are assigned one at a time.
                                            if (isSignCountActy) {
                                                //判断退回目标环节是否为顺序会签环节
                                                List<BpmActivityMeta> tmpActyMetas = new ArrayList<>();
                                                tmpActyMetas.add(actyMeta);
                                                Map<String, List<BpmActivityMeta>> actyMap = bpmActivityMetaService.findSignCountActivityGroupByLoop(tmpActyMetas);
                                                if (!actyMap.get("sequential").isEmpty()) {
                                                    isSingleLoop = true;
                                                }
                                            }

                                            // These rows hold the approvers recorded when the flow
                                            // last reached the target node, and their order
                                            // decides who comes first in a sequential countersign.
                                            List<BpmNextTaskOwner> lastNextOwners = bpmNextTaskOwnerService.getLatelyNextOwnerList(instanceId, actyMeta.getActivityBpdId());
                                            List<String> targetBpmOwners = new ArrayList<>();
                                            for (BpmNextTaskOwner tkown : lastNextOwners) {
                                                targetBpmOwners.add(tkown.getOwnerBpmName());
                                            }

                                            //获取分配变量名，如果为空，则使用默认值
                                            String assignVarName = StringUtils.isBlank(actyMeta.getAssignVarName()) ? BpmCommonBusObject.NEXT_OWNER_VARNAME[0] : actyMeta.getAssignVarName();
                                            // Three outcomes for names starting with nextOwners.
                                            // With last owners [a,b,c]: a sequential countersign
                                            // sets [a] with count 3; a parallel countersign sets
                                            // [a,b,c] with count 3; a plain node sets the matched
                                            // task's owner. creatorId only adds that owner to
                                            // backDealder. Any other name leaves pubBo empty.
                                            if (assignVarName.startsWith("nextOwners")) {
                                                // Every prior approver of the target node is added,
                                                // even for a plain node, which then adds its task
                                                // owner below as well.
                                                backDealder.addAll(targetBpmOwners);
                                                if (isSignCountActy) {
                                                    //设置审批者
                                                    if (isSingleLoop) {
                                                        // This also covers an empty list, which is passed on
                                                        // as-is.
                                                        if (targetBpmOwners.size() <= 1) {
                                                            BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, targetBpmOwners);
                                                        } else {
                                                            //若目标环节分配了多个审批者，则只设置第一个审批者
                                                            List<String> owner1 = new ArrayList<>();
                                                            owner1.add(targetBpmOwners.get(0));
                                                            BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, owner1);
                                                        }
                                                    } else {
                                                        BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, targetBpmOwners);
                                                    }

                                                    //设置会签总人数
                                                    String signCountVarName = StringUtils.isBlank(actyMeta.getSignCountVarName()) ? BpmCommonBusObject.OWNER_SIGN_COUNT[0] : actyMeta.getSignCountVarName();
                                                    // The count is always the full list size. With
                                                    // [a,b,c] in sequential mode only a is assigned, yet
                                                    // the count is 3.
                                                    BpmRoutingBoVarUtils.setOwnerSignCount(signCountVarName, pubBo, targetBpmOwners.size());
                                                } else {
                                                    //非会签环节，分配给原任务的处理人
                                                    BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, owners);
                                                    backDealder.addAll(owners);
                                                }
                                            } else if("creatorId".equals(assignVarName)) {
                                                backDealder.addAll(owners);
                                            }
                                            // Marked as found before the token lookup, so a token
                                            // failure below is reported as its own error rather
                                            // than as "node not found".
                                            taskFound = true;
                                            //从实例的Token树中找到任务对应的Token和根Token
                                            Map<String, BpmInstanceToken> bpmTokens = BpmInstanceTokenUtils.getTokenIdWithInstance(instHttpStatus.getMsg(), taskId);
                                            if (bpmTokens.containsKey("root") && bpmTokens.containsKey("task")) {
                                                //判断该任务是否位于链接流程内
                                                boolean isLinkFlow = isTaskInLinkFlow(request, instUtils, taskId, documentId, instanceId);

                                                String moveTokenId = "";
                                                String moveRootTokenId = "";
                                                // The parent token is computed every time, but used
                                                // only when the current node is a countersign
                                                // outside a linked flow.
                                                String parentTokenId = BpmInstanceTokenUtils.getTaskParentTokenId(instHttpStatus.getMsg(), taskId);
                                                //位于链接流程内，则移动任务对应的Token
                                                if (isLinkFlow) {
                                                    moveTokenId = bpmTokens.get("task").getTokenId();
                                                    moveRootTokenId = bpmTokens.get("task").getRootTokenId();
                                                } else {
                                                    //会签环节移动其父Token，否则移动任务Token
                                                    if ("count".equals(taskActyMeta.getHandleSignType())) {
                                                        moveTokenId = parentTokenId;
                                                    } else {
                                                        moveTokenId = bpmTokens.get("task").getTokenId();
                                                    }
                                                    moveRootTokenId = bpmTokens.get("root").getRootTokenId();
                                                }

                                                //更新实例的pubBo对象
                                                Map<String, HttpReturnStatus> instanceResults = new HashMap<>();
                                                // The variables are set first, so the target node's
                                                // owners are already present when the token arrives
                                                // there.
                                                instanceResults.putAll(instUtils.setInstancePubBo(request, instanceId, pubBo));

                                                Map<String, HttpReturnStatus> instErrorResult = BpmClientUtils.findErrorResult(instanceResults);
                                                // If the variable write failed, no token is moved
                                                // and the write errors are returned instead.
                                                if (instErrorResult.isEmpty()) {
                                                    // moveBpmToken fills this set with every task it
                                                    // finds or makes closed.
                                                    Set<String> taskIds = new HashSet<>();
                                                    //移动Token
                                                    resultMap.putAll(moveBpmToken(request, instUtils, moveTokenId, moveRootTokenId, instanceId, srcNodeId, taskActyMeta, rollbackGroupType, taskIds, "__rollbacktask", currUserNum, note));

                                                    // resultMap also holds getInstanceResult,
                                                    // moveTokenResult and addComment, so a failed
                                                    // comment also skips all the local bookkeeping
                                                    // below.
                                                    Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
                                                    if (errorResult.isEmpty()) {
                                                        //存入任务ID的Set中
                                                        if (StringUtils.isNotBlank(taskId)) {
                                                            taskIds.add(taskId);
                                                        }

                                                        String ipAddr = HttpRequestUtils.getRemoteHost(request);
                                                        //创建操作日志
                                                        String logmsg = new StringBuilder("任务退回，instanceId=").append(instanceId).append("，documentId=")
                                                                .append(documentId).append("，taskId=").append(taskId).toString();
                                                        sysOptrLogService.create("bpmrouting",
                                                                logmsg, ipAddr, currUserNum);

                                                        // The new exchange record's id is passed to the
                                                        // audit record and to the recreated next-owner row
                                                        // below, tying all three to this rollback.
                                                        String exchRecordId = bpmInstExchRecordService.create(request, documentId, taskId, appId,
                                                                srcNodeId, "reject", "", note, currUserNum);

                                                        bpmAuditRecordService.createAuditRecord(request, appId, documentId, taskId, false, "", note,
                                                                "reject", exchRecordId, currUserNum);

                                                        //创建Token任务流程同步标识实体
                                                        bpmSyncTaskFlagService.create(documentId, instanceId, taskId);

                                                        //更新任务信息表本地标识closed
                                                        List<String> tmpTaskIds = new ArrayList<>();
                                                        // The set is copied into a list because the
                                                        // closed-state update and the node lookup below take
                                                        // a list.
                                                        tmpTaskIds.addAll(taskIds);
                                                        bpmTaskInfoService.updateTaskInfoClosedState(documentId, instanceId, tmpTaskIds);

                                                        //通过任务ID获取环节ID
                                                        Map<String, String> taskNodeInfos = new HashMap<>();
                                                        // Each closed id is resolved to its node through the
                                                        // task list fetched before the move. An id missing
                                                        // from that list, or with a blank flowObjectID, gets
                                                        // no entry and so affects none of the updates below.
                                                        for (String tid : tmpTaskIds) {
                                                            String tkNodeId = "";
                                                            for (int j = 0; j < jayTasks.length(); j++) {
                                                                JSONObject tmpTask = jayTasks.getJSONObject(j);
                                                                String tkiid = tmpTask.optString("tkiid", "");
                                                                if (tid.equals(tkiid)) {
                                                                    tkNodeId = tmpTask.optString("flowObjectID", "");
                                                                    break;
                                                                }
                                                            }
                                                            if (StringUtils.isNotBlank(tkNodeId)) {
                                                                taskNodeInfos.put(tid, tkNodeId);
                                                            }
                                                        }

                                                        //更新已超越的会签明细
                                                        List<BpmOverSignRecord> osrecList = bpmOverSignRecordService.listAll(documentId);
                                                        List<String> osrecIds = new ArrayList<>();
                                                        for (BpmOverSignRecord rec : osrecList) {
                                                            if (taskNodeInfos.containsValue(rec.getActivityBpdId())) {
                                                                osrecIds.add(rec.getRecordId());
                                                            }
                                                        }
                                                        bpmOverSignRecordService.updateStatus(osrecIds, "off");

                                                        //关闭当前环节指向已关闭任务环节的'下一'分配信息
                                                        List<BpmNextTaskOwner> nextOwners = bpmNextTaskOwnerService.getLatelyNextOwnerList(submitInfo.getInstanceId(),
                                                                submitInfo.getTaskActivityBpdId());
                                                        // Only rows that are still open and point at a
                                                        // closed node are closed, among those written for
                                                        // the submitting activity named in submitInfo.
                                                        for (BpmNextTaskOwner nowner : nextOwners) {
                                                            if ("open".equalsIgnoreCase(nowner.getProcessStatus()) && taskNodeInfos.containsValue(nowner.getNextActivityBpdId())) {
                                                                nowner.setUpdateBy(currUserNum);
                                                                nowner.setProcessStatus("closed");
                                                                bpmNextTaskOwnerService.update(nowner);
                                                            }
                                                        }

                                                        //关闭实例中其他指向已关闭任务环节的分配记录信息
                                                        List<BpmNextTaskOwner> nextOtherOwners = bpmNextTaskOwnerService.getNextOwnerList(instanceId);
                                                        // The same closing rule is applied again to every
                                                        // next-owner row of the instance, not just those
                                                        // from the submitting activity.
                                                        for (BpmNextTaskOwner nowner : nextOtherOwners) {
                                                            if ("open".equalsIgnoreCase(nowner.getProcessStatus()) && taskNodeInfos.containsValue(nowner.getNextActivityBpdId())) {
                                                                nowner.setUpdateBy(currUserNum);
                                                                nowner.setProcessStatus("closed");
                                                                bpmNextTaskOwnerService.update(nowner);
                                                            }
                                                        }

                                                        //目标环节为会签环节时，重新创建其最近的下一环节审批者记录
                                                        if (isSignCountActy && !lastNextOwners.isEmpty()) {
                                                            // Only for countersign targets that had prior
                                                            // owners: the people list of the first prior row is
                                                            // written again for the target node under the new
                                                            // exchange record.
                                                            bpmNextTaskOwnerService.create(request, instanceId, documentId, taskId,
                                                                    actyMeta.getActivityBpdId(), lastNextOwners.get(0).getNextPeopleList(), exchRecordId);
                                                        }
                                                        // Success ends the scan, so no earlier task on the
                                                        // same node is considered.
                                                        break;
                                                    }
                                                    // On a failed move or comment, the error is stored
                                                    // under errorResult and the scan stops without any
                                                    // local updates.
                                                    resultMap.put("errorResult", errorResult.get("errorResult"));
                                                    break;
                                                } else {
                                                    // The variable-write errors are merged into the
                                                    // result; the token was never moved.
                                                    resultMap.putAll(instErrorResult);
                                                    break;
                                                }
                                            } else {
                                                // Code -1 marks this as an error for
                                                // findErrorResult; the loop stops because the
                                                // matched task cannot be moved.
                                                HttpReturnStatus errorStatus = new HttpReturnStatus();
                                                errorStatus.setCode(-1);
                                                errorStatus.setMsg("找不到与任务ID匹配的Token对象！taskId=" + taskId + ", instance=" + instanceId);
                                                resultMap.put("error", errorStatus);
                                                break;
                                            }
                                        } else {
                                            // Tasks on other nodes are skipped so the backward
                                            // scan can keep looking for the target node.
                                            continue;
                                        }
                                    }
                                }
                                //判断错误
                                Map<String, HttpReturnStatus> errorStatusMap = BpmClientUtils.findErrorResult(resultMap);
                                // The "not found" error is added only when no other error was
                                // recorded, so an earlier failure is not hidden behind it.
                                if (CollectionUtils.isEmpty(errorStatusMap)) {
                                    //找不到要退回的任务环节！
                                    if (!taskFound) {
                                        HttpReturnStatus errorStatus = new HttpReturnStatus();
                                        errorStatus.setCode(-1);
                                        errorStatus.setMsg("找不到要退回的环节，实例无法进行退回！instanceId：" + instanceId + "，taskId：" + taskId);
                                        resultMap.put("errorResult", errorStatus);
                                    }
                                }
                            } else {
                                // An empty or absent tasks array means there is nothing to scan.
                                HttpReturnStatus errorStatus = new HttpReturnStatus();
                                errorStatus.setCode(-1);
                                errorStatus.setMsg("实例的任务列表是空的！instanceId：" + instanceId);
                                resultMap.put("errorResult", errorStatus);
                            }
                        } else {
                            // A success response without a data object is treated as a failed
                            // task-list fetch.
                            HttpReturnStatus errorStatus = new HttpReturnStatus();
                            errorStatus.setCode(-1);
                            errorStatus.setMsg("获取实例的任务列表失败！instanceId：" + instanceId);
                            resultMap.put("errorResult", errorStatus);
                        }
                    } else {
                        // The instance fetch itself failed; its status is already under
                        // getInstanceResult.
                        HttpReturnStatus errorStatus = new HttpReturnStatus();
                        errorStatus.setCode(-1);
                        errorStatus.setMsg("获取不到实例的TokenID！instanceId：" + instanceId + ", taskId：" + taskId);
                        resultMap.put("errorResult", errorStatus);
                    }
                } else {
                    // An exchange record without an instance id or source node cannot be routed,
                    // so nothing is called on the BPM server.
                    HttpReturnStatus errorStatus = new HttpReturnStatus();
                    errorStatus.setCode(-1);
                    errorStatus.setMsg("实例ID或者退回环节ID为空，数据不完整，无法完成退回操作！instanceId：" + instanceId + ", srcNodeId：" + srcNodeId);
                    resultMap.put("errorResult", errorStatus);
                }
            }
        } catch(Exception ex) {
            // Local writes made before the exception are rolled back through the inherited gdao,
            // and the exception is rethrown unchanged.
            gdao.rollback();
            throw ex;
        } finally {
            if (instUtils != null) {
                // Runs after both success and failure, so the client opened above is always
                // closed.
                instUtils.closeClient();
            }
        }
        return resultMap;
    }

    /**
     * 移动实例的Token位置，并按分组退回策略删除相关的任务分支Token
     * @param request
     * @param instUtils
     * @param moveTokenId       要移动的Token的ID
     * @param moveRootTokenId   产生转移动作的父Token
     * @param instanceId        要移动的实例ID
     * @param targetNodeId      目标环节ID
     * @param taskActyMeta      移动产生任务所属的环节元数据
     * @param rollbackGroupType 分组退回的策略类型
     * @param outClosedTaskIds  存储移动过程中被关闭的任务taskIds
     * @param routingType       路由类型（取消标识__cancel，任务退回__rollbacktask，取回标识__retaketask）
     * @param currUserNum       操作人
     * @param note              退回原因
     * @return
     */
    public Map<String, HttpReturnStatus> moveBpmToken(HttpServletRequest request, BpmInstanceUtils instUtils, String moveTokenId, String moveRootTokenId,
                                                      String instanceId, String targetNodeId, BpmActivityMeta taskActyMeta,
                                                      Map<String, Object> rollbackGroupType, Set<String> outClosedTaskIds, String routingType, String currUserNum, String note) {
        // Besides the result map, this method fills outClosedTaskIds and deletes tokens on the
        // server. Deletion results are not added to the returned map.
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        // The moved token goes in first. Tokens deleted by the all, srcNode and targetNode
        // strategies are added later, and each entry seeds the sibling-token sweep at the end.
        List<String> delTokenIds = new ArrayList<>();//在被遍历过程中暂存要删除的Token ID列表
        //查询移动Token之前实例的任务列表
        HttpReturnStatus instHttpCurrentStatus = instUtils.getInstance(request, instanceId, true);

        // This pre-move snapshot is reused for the old task list, the online-token list and the
        // execution tree. A missing data, variables or pubBo object throws JSONException.
        JSONObject jsoInstCurrMsg = new JSONObject(instHttpCurrentStatus.getMsg());
        JSONObject jsoInstCurrData = jsoInstCurrMsg.getJSONObject("data");
        String snapshotId = jsoInstCurrData.optString("snapshotID", "");
        String documentId = jsoInstCurrData.getJSONObject("variables").getJSONObject("pubBo").getString("documentId");

        //获取目标环节的元数据
        BpmActivityMeta targetActyMeta = bpmActivityMetaService.getBpmActivityMeta(targetNodeId, snapshotId);
        //移动Token到目标环节
        HttpReturnStatus moveStatus = instUtils.moveToken(request, moveTokenId, instanceId, targetActyMeta.getActivityBpdId());
        // Added whether or not the move worked, but it is read only on the success path below.
        delTokenIds.add(moveTokenId);
        resultMap.put("moveTokenResult", moveStatus);
        //添加Token移动的统计日志
        if (BpmClientUtils.findErrorResult(resultMap).isEmpty()) {
            JSONObject jsoComment = new JSONObject();
            String actionType = routingType;
            // Known routing types become short action names; any other value passes through
            // unchanged, so "__other" stays "__other".
            switch (routingType) {
                case "__retaketask":
                    actionType = "retake";
                    break;
                case "__rollbacktask":
                    actionType = "reject";
                    break;
                case "__cancel":
                    actionType = "cancel";
                    break;
                default:
                    break;
            }
            jsoComment.put("actionType", actionType);
            jsoComment.put("creator", currUserNum);
            // The time is stored in epoch milliseconds.
            jsoComment.put("createTime", System.currentTimeMillis());
            jsoComment.put("documentId", documentId);
            jsoComment.put("moveTokenId", moveTokenId);
            jsoComment.put("targetNodeId", targetNodeId);
            jsoComment.put("note", note);
            // A failed comment is recorded here but does not stop the branch cleanup, which
            // depends only on moveStatus.
            resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()));
        }
        if (!BpmClientUtils.isErrorResult(moveStatus)) {
            // "nodes" is present only for customNode; for other types customNodes is null and is
            // never read.
            String rbtype = (String)rollbackGroupType.get("type");
            List<String> customNodes = (List<String>) rollbackGroupType.get("nodes");
            //没有源任务环节元数据，所有任务分支都直接删除
            if (taskActyMeta == null && "srcNode".equalsIgnoreCase(rbtype)) {
                rbtype = "all";
            }
            //源任务节点没有环节分组标识，所有任务分支都直接删除
            else if (taskActyMeta != null && "srcNode".equalsIgnoreCase(rbtype)
                    && StringUtils.isBlank(taskActyMeta.getActivityGroupName())) {
                rbtype = "all";
            }
            //目标退回节点没有环节分组标识，所有任务分支都直接删除
            else if (targetActyMeta != null && "targetNode".equalsIgnoreCase(rbtype)
                    && StringUtils.isBlank(targetActyMeta.getActivityGroupName())) {
                rbtype = "all";
            }

            //获取现有任务列表
            HttpReturnStatus instAfterMoveStatus = instUtils.getInstance(request, instanceId);
            // The post-move instance is fetched through the overload without the extra flag used
            // for the pre-move fetch.
            JSONObject jsoInstAfterMoveMsg = new JSONObject(instAfterMoveStatus.getMsg());
            JSONObject jsoInstAfterMoveData = jsoInstAfterMoveMsg.getJSONObject("data");

            //通过比较两次任务列表判断被关闭了哪些任务
            //查询出移动Token前所有在线的Token
            List<Map<String, String>> onlineTokens = BpmInstanceTokenUtils.getAllOnlineTokens(instHttpCurrentStatus.getMsg(), instanceId);

            // Each task is reduced to id, status and node. getString throws if any of these fields
            // is missing.
            JSONArray jayOldTasks = jsoInstCurrData.getJSONArray("tasks");
            List<Map<String, String>> oldTaskList = new ArrayList<>();
            for (int i = 0; i < jayOldTasks.length(); i++) {
                JSONObject jsoTask = jayOldTasks.getJSONObject(i);
                Map<String, String> tmpkv = new HashMap<>();
                tmpkv.put("taskId", jsoTask.getString("tkiid"));
                tmpkv.put("taskStatus", jsoTask.getString("status"));
                tmpkv.put("taskNodeId", jsoTask.getString("flowObjectID"));
                oldTaskList.add(tmpkv);
            }
            JSONArray jayNewTasks = jsoInstAfterMoveData.getJSONArray("tasks");
            List<Map<String, String>> newTaskList = new ArrayList<>();
            for (int i = 0; i < jayNewTasks.length(); i++) {
                JSONObject jsoTask = jayNewTasks.getJSONObject(i);
                Map<String, String> tmpkv = new HashMap<>();
                tmpkv.put("taskId", jsoTask.getString("tkiid"));
                tmpkv.put("taskStatus", jsoTask.getString("status"));
                tmpkv.put("taskNodeId", jsoTask.getString("flowObjectID"));
                newTaskList.add(tmpkv);
            }

            //找到移动Token后被关闭的任务
            List<Map<String, String>> newClosedTasks = new ArrayList<>();
            List<Map<String, String>> tmplist;
            // A task counts as closed when the same id appears in both lists with a different
            // status. For old T1 "Received" and new T1 "Closed", T1 is added. Tasks created by the
            // move have no old entry, so they are never included.
            for (Map<String, String> oldkv : oldTaskList) {
                tmplist = newTaskList.stream().filter(newkv -> oldkv.get("taskId").equals(newkv.get("taskId"))
                        && !oldkv.get("taskStatus").equals(newkv.get("taskStatus"))).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(tmplist)) {
                    newClosedTasks.addAll(tmplist);
                }
            }
            // Filled before any branch deletion, so tasks closed by the move itself are reported
            // even if the strategy deletes nothing.
            newClosedTasks.forEach(tkifo -> outClosedTaskIds.add(tkifo.get("taskId")));

            //移动前已存在且仍处于已接收状态的任务
            List<Map<String, String>> newActiveTasks = newTaskList.stream().filter(newkv -> "Received".equals(newkv.get("taskStatus"))
                    && oldTaskList.stream().anyMatch(oldkv1 -> oldkv1.get("taskId").equals(newkv.get("taskId")))).collect(Collectors.toList());

            /*
             * 分组退回策略：
             * all：删除每个任务所在的分支Token；
             * srcNode：删除与源任务环节同组的任务分支；
             * targetNode：删除与目标环节同组的任务分支；
             * customNode：删除用户指定环节的任务分支；
             * none：不删除任务分支；
             * 其他类型按all处理。
             */
            for (Map<String, String> tmpkv : newActiveTasks) {
                // Each still-active task gets its node's group name (null becomes ""), its handle
                // sign type (null becomes "alone") and its three token ids, which the strategy
                // methods read.
                BpmActivityMeta tmpActyMeta = bpmActivityMetaService.getBpmActivityMeta(tmpkv.get("taskNodeId").toString(), snapshotId);
                tmpkv.put("activityGroupName", tmpActyMeta.getActivityGroupName() == null ? "" : tmpActyMeta.getActivityGroupName());
                tmpkv.put("activityHandSign", tmpActyMeta.getHandleSignType() == null ? "alone" : tmpActyMeta.getHandleSignType());
                //找到当前任务ID对应的Token ID
                BpmInstanceToken taskToken = BpmInstanceTokenUtils.getTokenByTaskId(instanceId, instAfterMoveStatus.getMsg(), tmpkv.get("taskId").toString(), tmpActyMeta);
                //会签任务取其父Token，否则取任务自身的Token
                String taskTokenId = "count".equals(tmpActyMeta.getHandleSignType()) ? taskToken.getParentTokenId() : taskToken.getTokenId();
                // All three ids are kept so the group and custom strategies can choose between the
                // task and parent token themselves.
                tmpkv.put("taskTokenId", taskToken.getTokenId());
                tmpkv.put("taskParentTokenId", taskToken.getParentTokenId());
                tmpkv.put("taskRootTokenId", taskToken.getRootTokenId());

                String poId = StringUtils.isBlank(tmpActyMeta.getPoId()) ? "" : tmpActyMeta.getPoId();
                tmpkv.put("poid", poId);
                // A null depth is stored as "0"; a blank poId is stored as "".
                int deepLevel = tmpActyMeta.getDeepLevel() == null ? 0 : tmpActyMeta.getDeepLevel().intValue();
                tmpkv.put("deepLevel", String.valueOf(deepLevel));

                // A null status after the branch below means no token was deleted for this task.
                HttpReturnStatus tmpStatus = null;
                if ("all".equals(rbtype)) {
                    //直接删除整个任务分支Token
                    tmpStatus = executeRollbackAllStrategy(request, instUtils, taskTokenId, instanceId);
                    delTokenIds.add(taskTokenId);
                } else if ("srcNode".equals(rbtype)) {
                    //相同环节组
                    tmpStatus = executeRollbackSameSrcOrTargetStrategy(request, instUtils, tmpkv, instanceId, snapshotId, taskActyMeta);
                    // A non-null status means the group matched and a token was deleted, so that
                    // token seeds the sibling sweep.
                    if (tmpStatus != null) {
                        delTokenIds.add(taskTokenId);
                    }
                } else if ("targetNode".equals(rbtype)) {
                    //指定退回环节所在组
                    tmpStatus = executeRollbackSameSrcOrTargetStrategy(request, instUtils, tmpkv, instanceId, snapshotId, targetActyMeta);
                    if (tmpStatus != null) {
                        delTokenIds.add(taskTokenId);
                    }
                } else if ("customNode".equals(rbtype)) {
                    //指定环节
                    tmpStatus = executeRollbackCustomStrategy(request, instUtils, tmpkv, instanceId, snapshotId, customNodes);
                } else if ("none".equals(rbtype)) {
                    //无：不删除任何任务分支
                } else {
                    //防止策略出错，默认走最严格策略
                    tmpStatus = executeRollbackAllStrategy(request, instUtils, taskTokenId, instanceId);
                    delTokenIds.add(taskTokenId);
                }

                // The task is reported closed whenever a delete call was made for it, whatever
                // status that call returned.
                if (tmpStatus != null) {
                    outClosedTaskIds.add(tmpkv.get("taskId"));
                }
            }

            //收集需要删除的在线Token
            Set<String> delOnlineTokenIds = new HashSet<>();
            // For a rollback or retake, only online tokens that share a parent with a deleted
            // token are removed. Every other routing type removes all online tokens from the
            // pre-move snapshot.
            if ("__rollbacktask".equals(routingType) || "__retaketask".equals(routingType)) {
                //退回或取回时，只删除与已删除Token处于同一父Token下的在线Token
                for (String delTaskTokenId : delTokenIds) {
                    // The tree comes from the pre-move snapshot, so tokens are matched against the
                    // structure as it was before the move.
                    JSONObject jsoExecTreeRoot = jsoInstCurrData.getJSONObject("executionTree").getJSONObject("root");

                    delOnlineTokenIds.addAll(findSameParentToken(instUtils, jsoExecTreeRoot, delTaskTokenId, onlineTokens));
                }
            } else {
                //其他路由类型删除所有在线Token
                onlineTokens.stream().forEach(tokenMap -> {
                    // Blank ids are skipped; the set keeps each token from being deleted twice.
                    String tokenId = tokenMap.get("tokenId");
                    if (StringUtils.isNotBlank(tokenId)) {
                        delOnlineTokenIds.add(tokenId);
                    }
                });
            }
            // Deletion results are ignored and not added to resultMap.
            for (String onlineTokenId : delOnlineTokenIds) {
                //删除原子token节点
                instUtils.deleteToken(request, onlineTokenId, instanceId);
            }
        }

        return resultMap;
    }

    /**
     * 判断任务是否位于链接流程中：找不到当前环节，或当前环节不在实例流程模板的环节列表中时返回true
     * @param request
     * @param instUtils
     * @param taskId
     * @param documentId
     * @param instanceId
     * @return
     */
    public boolean isTaskInLinkFlow(HttpServletRequest request, BpmInstanceUtils instUtils,
                                    String taskId, String documentId, String instanceId) throws SmartformsException {

        // Defaults to true, so missing metadata for the current task counts as a linked flow.
        boolean isLinkFlow = true;

        // If this fetch fails, snapshotId and bpdId stay blank and the metadata list is looked up
        // with empty keys.
        HttpReturnStatus instStatus = instUtils.getInstance(request, instanceId, true);

        String snapshotId = "";
        String bpdId = "";
        if(!BpmClientUtils.isErrorResult(instStatus)) {
            JSONObject jsoMsg = new JSONObject(instStatus.getMsg());
            JSONObject jsoData = jsoMsg.getJSONObject("data");
            snapshotId = jsoData.optString("snapshotID");
            bpdId = jsoData.optString("processTemplateID");
        }
        BpmActivityMeta currActyMeta = bpmActivityMetaService.getActivityByTaskId(request, taskId, documentId);
        //根据流程模板获取所有环节元数据
        if (currActyMeta != null) {
            // Case-insensitive id match. If the template lists n1..n5 and the current node is N3,
            // the result is false; if the node is absent, the result stays true.
            List<BpmActivityMeta> actyMetas = bpmActivityMetaService.getBpmActivityMetaList(snapshotId, bpdId);
            for (BpmActivityMeta tmpMeta : actyMetas) {
                if (tmpMeta.getActivityBpdId().equalsIgnoreCase(currActyMeta.getActivityBpdId())) {
                    isLinkFlow = false;
                    break;
                }
            }
        }
        return isLinkFlow;
    }

    /**
     * 根据分组退回类型解析JSON格式字符串并转为java Map
     * @param rbgType
     * @return
     */
    public Map<String, Object> getRollbackGroupType(String rbgType) {
        // Preset to "all", so null, blank or unlisted input still returns a usable map.
        Map<String, Object> rollbackGroupType = new HashMap<>();
        rollbackGroupType.put("type", "all");
        if (StringUtils.isNotBlank(rbgType)) {
            try{
                JSONObject jsoRbgType = new JSONObject(rbgType);
                String type = jsoRbgType.optString("type", "all");
                rollbackGroupType.put("type", type);
                // A recognised name is compared without regard to case but stored with the
                // caller's spelling; any other name is replaced with "all".
                if ("srcNode".equalsIgnoreCase(type)
                        || "targetNode".equalsIgnoreCase(type)
                        || "customNode".equalsIgnoreCase(type)
                        || "all".equalsIgnoreCase(type)
                        || "none".equalsIgnoreCase(type)) {
                    //防止恶意篡改分组类型
                } else {
                    rollbackGroupType.put("type", "all");
                }

                // For customNode, a missing "nodes" array yields an empty list, and a non-string
                // element becomes "".
                if ("customNode".equalsIgnoreCase(type)) {
                    List<String> taskNodes = new ArrayList<>();
                    JSONArray jayTaskNodes = jsoRbgType.optJSONArray("nodes");
                    if (jayTaskNodes != null) {
                        for (int i = 0; i < jayTaskNodes.length(); i++) {
                            taskNodes.add(jayTaskNodes.optString(i, ""));
                        }
                    }
                    rollbackGroupType.put("nodes", taskNodes);
                }
            } catch (JSONException ex) {
                // On invalid JSON the type is forced back to "all" and the error is logged, not
                // thrown.
                LOG.error("解析BPM分组退回策略类型失败，请检查策略类型是否为JSON格式字符串！", ex);
                rollbackGroupType.put("type", "all");
            }
        }

        return rollbackGroupType;
    }

    /**
     * Deletes the given token and returns the delete call's status, which the caller records as a
     * closed task.
     */
    private HttpReturnStatus executeRollbackAllStrategy(HttpServletRequest request, BpmInstanceUtils instUtils,
                                                      String tokenId, String instanceId) {
        //直接删除任务分支Token
        HttpReturnStatus delTokenStatus = instUtils.deleteToken(request, tokenId, instanceId);
        return delTokenStatus;
    }

    /**
     * Deletes the task's branch only when its group name equals the given node's. A null group
     * name on that node counts as "". moveBpmToken switches to "all" when the chosen source or
     * target metadata has a blank group.
     */
    private HttpReturnStatus executeRollbackSameSrcOrTargetStrategy(HttpServletRequest request,
                                                                  BpmInstanceUtils instUtils,
                                                                  Map<String, String> taskTokenInfo,
                                                                  String instanceId,
                                                                  String snapshotId,
                                                                  BpmActivityMeta actyMeta) {
        HttpReturnStatus retstatus = null;

        //任务环节与指定环节组名相同时删除其分支Token
        String nodeGroupName = actyMeta.getActivityGroupName() == null ? "" : actyMeta.getActivityGroupName();
        String taskGroupName = taskTokenInfo.get("activityGroupName");
        String taskHandSign = taskTokenInfo.get("activityHandSign");
        if (taskGroupName.equals(nodeGroupName)) {
            // Countersign tasks delete their shared parent token; other tasks delete their own
            // token.
            if ("count".equals(taskHandSign)) {
                retstatus = instUtils.deleteToken(request, taskTokenInfo.get("taskParentTokenId"), instanceId);
            } else {
                retstatus = instUtils.deleteToken(request, taskTokenInfo.get("taskTokenId"), instanceId);
            }
        }

        return retstatus;
    }

    private HttpReturnStatus executeRollbackCustomStrategy(HttpServletRequest request,
                                                         BpmInstanceUtils instUtils,
                                                         Map<String, String> taskTokenInfo,
                                                         String instanceId,
                                                         String snapshotId,
                                                         List<String> customNodeIds) {
        HttpReturnStatus retstatus = null;
        // Node ids must match exactly and with case. With nodes ["n2"], a task on n2 is deleted
        // but one on "N2" is not.
        if (customNodeIds.stream().anyMatch(nodeId -> nodeId.equals(taskTokenInfo.get("taskNodeId")))) {
            String taskHandSign = taskTokenInfo.get("activityHandSign");
            if ("count".equals(taskHandSign)) {
                retstatus = instUtils.deleteToken(request, taskTokenInfo.get("taskParentTokenId"), instanceId);
            } else {
                retstatus = instUtils.deleteToken(request, taskTokenInfo.get("taskTokenId"), instanceId);
            }
        }
        return retstatus;
    }

    /**
     * 在执行树中查找父Token，若该父Token的子Token中包含指定的Token ID，则记录对应的在线Token ID。
     * @param instUtils
     * @param jsoExecTreeRoot
     * @param tokenId
     * @param onlineTokens
     */
    public List<String> findSameParentToken(BpmInstanceUtils instUtils,
                                            JSONObject jsoExecTreeRoot,
                                            String tokenId,
                                            List<Map<String, String>> onlineTokens) {
        // For each online token, finds its parent in the tree, either the root itself or a node
        // found by searching each child subtree. If that parent has a child subtree holding
        // tokenId, the online token is collected. With R→P→{A,B}, tokenId A and online B whose
        // parent is P, B is collected.
        List<String> sameParentOnlineTokens = new ArrayList<>();
        for (Map<String, String> onlineToken : onlineTokens) {
            String onlineParentTokenId = onlineToken.get("parentTokenId");
            String onlineTokenId = onlineToken.get("tokenId");
            String tmpTokenId = jsoExecTreeRoot.optString("tokenId", "");
            boolean foundParent = false;
            JSONObject jsoParentBody = null;
            if (onlineParentTokenId.equals(tmpTokenId)) {
                foundParent = true;
                // The root is copied through its string form, so later reads do not touch the
                // caller's tree.
                jsoParentBody = new JSONObject(jsoExecTreeRoot.toString());
            } else {
                // There is no break in this loop, so if several subtrees hold the parent id, the
                // last one found is used.
                JSONArray jayChildren = jsoExecTreeRoot.getJSONArray("children");
                for (int i = 0; i < jayChildren.length(); i++) {
                    JSONObject jsoTmp = jayChildren.getJSONObject(i);
                    // Each child is converted to a fastjson object through its string form,
                    // because the tree search helpers take that type.
                    com.alibaba.fastjson.JSONObject jsoTmp2 = com.alibaba.fastjson.JSONObject.parseObject(jsoTmp.toString());
                    jsoTmp2 = BpmInstanceTokenUtils.getTokenBody(jsoTmp2,onlineParentTokenId);
                    if (jsoTmp2 != null) {
                        foundParent = true;
                        jsoParentBody = new JSONObject(jsoTmp2.toJSONString());
                    }
                }
            }

            if (foundParent) {
                boolean foundTaskToken = false;
                // The children of the found parent are scanned for any subtree that contains the
                // deleted token id.
                JSONArray jayChildren = jsoParentBody.getJSONArray("children");
                if (jayChildren != null) {
                    for (int i = 0; i < jayChildren.length(); i++) {
                        JSONObject jsoTmp = jayChildren.getJSONObject(i);
                        com.alibaba.fastjson.JSONObject jsoTmp2 = com.alibaba.fastjson.JSONObject.parseObject(jsoTmp.toString());
                        //查找该父环节是否存在与当前Token ID相同的子Token
                        if (BpmInstanceTokenUtils.isTokenIdInToken(jsoTmp2, tokenId)) {
                            foundTaskToken = true;
                            break;
                        }
                    }
                }
                // An online token whose own id equals tokenId also passes this check, so it is
                // collected too.
                if (foundTaskToken) {
                    //父Token下存在该子Token，记录该在线Token
                    sameParentOnlineTokens.add(onlineTokenId);
                }
            }
        }
        // The list can repeat nothing within one call, because each online token is examined once.
        return sameParentOnlineTokens;
    }
}
