/*
 * Cancels a running workflow instance for its applicant by sending the process back to the
 * activity of its first task. The steps run in order: write a routing time record, open the
 * instance and task clients, check that the caller owns the first task, and find the latest
 * received task. Then point the assignee business-object variable at the applicant, move the token
 * through RollbackRouterService, and record the cancellation. Failures come back as a map entry
 * under "errorResult", and success leaves the map empty. Both clients are closed in the finally
 * block on every path.
 */
package com.taldelor.smartforms.service.bpm.router;

import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmInstanceToken;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmBatchOperationService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.utils.JWTUtil;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceTokenUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmRoutingBoVarUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 将流程递交回第一个节点
 *
 */
@Service
public class CancelRouterService extends BaseDataService implements ITaskRouter {
    private static final Logger LOG = LoggerFactory.getLogger(CancelRouterService.class);

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;
    @Autowired
    private BpmInstanceInfoService bpmInstanceInfoService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;
    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;
    /**
     * Provides the link-flow check and the token move. The cancel is delegated to the same
     * machinery as a rollback, with the "__cancel" routing type.
     */
    @Autowired
    private RollbackRouterService rollbackRouterService;
    /**
     * Used only for writing the cancellation record after a successful token move.
     */
    @Autowired
    private BpmBatchOperationService bpmBatOperationService;
    /**
     * Writes the "__cancel" entry that feeds the timeline display.
     */
    @Autowired
    private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;

    /**
     * Used only for syncing the instance's task status as the last step of a successful cancel.
     */
    @Autowired
    private BpmBatchOperationService bpmBatchOperationService;

    /**
     * 作为取消任务操作
     */
    @Override
    public Map<String, HttpReturnStatus> execute(Map<String, Object> params) throws Exception {
        // Callers check this map for the "errorResult" key. The success path returns it empty, so
        // an empty map means the cancel went through.
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        // These casts run outside the try block. A parameter of the wrong type throws
        // ClassCastException to the caller instead of producing an errorResult entry.
        HttpServletRequest request = (HttpServletRequest) params.get("request");
        String documentId = (String) params.get("documentId");
        String appId = (String) params.get("appId");
        String reason = (String) params.get("reason");
        String currentUserNum = (String) params.get("currentUserNum");
        String currentUser = (String) params.get("currentUser");
        String cancelActionUserNum = (String) params.get("cancelActionUserNum");

        // Runs before the try block, so any exception it throws also reaches the caller directly.
        JWTUtil.needToReplaceJwtTicket(request);
        // The clients start as null so the finally block closes only those actually created. Early
        // failures such as a missing instance never open a client.
        BpmInstanceUtils instUtils = null;
        BpmTaskUtils taskUtils = null;

        try {
            // A missing instance record ends in the "not found" error below, and a blank instance
            // id ends in the "empty instance id" error.
            BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
            if (instInfo != null) {
                String instanceId = instInfo.getInstanceId();
                if (StringUtils.isNotBlank(instanceId)) {
                    // 创建路由时间记录，便于理时间轴显示
                    {
                        // The record is written before any BPM call, and no later error branch
                        // removes it. Attempts that fail afterwards still leave a "__cancel" entry
                        // for this document and instance.
                        BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
                        rtimeRec.setDocumentId(documentId);
                        rtimeRec.setInstanceId(instanceId);
                        rtimeRec.setRoutingType("__cancel");
                        rtimeRec.setCreator(currentUserNum);
                        bpmRoutingTimeRecordDao.create(rtimeRec);
                    }

                    // 获取BPM配置并创建实例和任务客户端
                    BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
                    // Both clients come from the first active global config. They stay open until
                    // the finally block closes them.
                    instUtils = new BpmInstanceUtils(bpmcfg, true);
                    taskUtils = new BpmTaskUtils(bpmcfg, true);

                    // The first task's details identify the applicant (its owner) and the target
                    // activity (its flowObjectID). An error here returns this status object
                    // unchanged as the errorResult.
                    HttpReturnStatus firstTaskStatus = taskUtils.getTaskDetails(request, instInfo.getFirstTaskId(), true);
                    if (!BpmClientUtils.isErrorResult(firstTaskStatus)) {
                        // 获取待办详情成功
                        JSONObject jsoFirstTaskMsg = new JSONObject(firstTaskStatus.getMsg());
                        JSONObject jsoFirstTaskData = jsoFirstTaskMsg.getJSONObject("data");
                        String owner = jsoFirstTaskData.optString("owner", "");
                        // The task owner is a BPM group name, mapped to an employee number so it
                        // can be compared with the caller.
                        String ownerNum = orgEmployeeService.getEmpNumByGroup(owner);
                        // flowObjectID is the activity the token is moved back to. The same value
                        // selects the activity metadata and is stored in the cancel record.
                        String activityBpdId = jsoFirstTaskData.optString("flowObjectID", "");

                        // Only the applicant may cancel. The comparison ignores case. If
                        // currentUserNum is null this throws NullPointerException, which the catch
                        // below turns into the generic error.
                        if (currentUserNum.equalsIgnoreCase(ownerNum)) {
                            // 当前用户是流程实例的申请人

                            // 获取流程实例
                            HttpReturnStatus instHttpStatus = instUtils.getInstance(request, instanceId, true);
                            JSONObject jsoInstMsg = new JSONObject(instHttpStatus.getMsg());
                            JSONObject jsoInstData = jsoInstMsg.optJSONObject("data");
                            if (jsoInstData != null) {
                                String snapshotId = jsoInstData.optString("snapshotID", "");
                                JSONArray jayInstTasks = jsoInstData.optJSONArray("tasks");
                                if (jayInstTasks != null && jayInstTasks.length() > 0) {
                                    boolean taskFound = false;
                                    String lastTaskId = "";
                                    // The list is scanned from the end, so the last task with
                                    // status Received wins. Example: tasks [A Closed, B Received,
                                    // C Received] give lastTaskId = C. With no Received task the
                                    // "no active task" error is returned.
                                    for (int i = jayInstTasks.length() - 1; i >= 0; i--) {
                                        JSONObject jsoTmpTask = jayInstTasks.getJSONObject(i);
                                        String status = jsoTmpTask.optString("status", "");
                                        if ("Received".equalsIgnoreCase(status)) {
                                            taskFound = true;
                                            lastTaskId = jsoTmpTask.optString("tkiid", "");
                                            break;
                                        }
                                    }
                                    if (taskFound) {
                                        // 找到最后一个待办任务的ID
                                        List<String> owners = new ArrayList<>();
                                        // The applicant's BPM account becomes the single next
                                        // owner of the first activity.
                                        String bpmAccount = orgEmployeeService.getEmployeeBpmKeyByEmpNum(ownerNum);
                                        owners.add(bpmAccount);

                                        // 修改nextOwner参数
                                        BpmActivityMeta actyMeta = bpmActivityMetaService.getBpmActivityMeta(activityBpdId, snapshotId);
                                        String varname = actyMeta.getAssignVarName();
                                        // A blank assignment variable falls back to the first
                                        // entry of NEXT_OWNER_VARNAME. Only names starting with
                                        // "nextOwners" are filled in. For any other name, an empty
                                        // business object is still sent.
                                        varname = StringUtils.isBlank(varname) ? BpmCommonBusObject.NEXT_OWNER_VARNAME[0] : varname;
										BpmCommonBusObject pubBo = new BpmCommonBusObject();
										if (varname.startsWith("nextOwners")) {
                                            BpmRoutingBoVarUtils.setNextOwners(varname, pubBo, owners);
                                        }
                                        // The owner variable must be set before the token moves,
                                        // so the applicant is assigned when the first activity is
                                        // re-entered. If this fails, the method returns without
                                        // touching the token.
                                        Map<String, HttpReturnStatus> instBoStatusMap = instUtils.setInstancePubBo(request, instanceId, pubBo);
                                        Map<String, HttpReturnStatus> instBoErrorStatusMap = BpmClientUtils.findErrorResult(instBoStatusMap);
                                        if (instBoErrorStatusMap.isEmpty()) {
											// 将退回令牌移到初始活动
                                            Map<String, BpmInstanceToken> bpmTokens = BpmInstanceTokenUtils.getTokenIdWithInstance(instHttpStatus.getMsg(), lastTaskId);
                                            // 判断前任处理人关联任务对应的活动是否联动流程
                                            boolean isLinkFlow = rollbackRouterService.isTaskInLinkFlow(request, instUtils, lastTaskId, documentId, instanceId);

                                            String moveTokenId = "";
                                            String moveRootTokenId = "";
                                            if (isLinkFlow) {// 联动走任务相应的TokenId
                                                moveTokenId = bpmTokens.get("task").getTokenId();
                                                moveRootTokenId = bpmTokens.get("task").getRootTokenId();
                                            } else {// 流程主走主线程
                                                moveTokenId = bpmTokens.get("root").getTokenId();
                                                moveRootTokenId = bpmTokens.get("root").getRootTokenId();
                                            }

                                            // 获取流程实例的所有token
                                            List<BpmInstanceToken> instTokens = BpmInstanceTokenUtils.getAllRootTokens(instHttpStatus.getMsg());

                                            // 流程退回
                                            Map<String, Object> rollbackGroupType = new HashMap<>();
                                            // Type "all" together with an empty closed-task set
                                            // and the "__cancel" routing type are passed to the
                                            // shared rollback move. Caller and reason are passed
                                            // on for its records.
                                            rollbackGroupType.put("type", "all");
                                            Set<String> closedTaskIds = new HashSet<>();
                                            Map<String, HttpReturnStatus> tokenStatusMap = rollbackRouterService.moveBpmToken(request, instUtils, moveTokenId, moveRootTokenId,
                                                    instanceId, activityBpdId, null, rollbackGroupType, closedTaskIds, "__cancel", currentUserNum, reason);
                                            // Any failed call inside the move yields an
                                            // "errorResult" entry. The cancel record and the
                                            // status sync then never run.
                                            Map<String, HttpReturnStatus> tokenErrorStatusMap = BpmClientUtils.findErrorResult(tokenStatusMap);
                                            if (tokenErrorStatusMap.isEmpty()) {
                                                HttpReturnStatus successStatus = new HttpReturnStatus();
                                                successStatus.setCode(200);
                                                successStatus.setMsg("取消流程实例成功！");
                                                List<String> taskIds = new ArrayList<>();
                                                // Every non-blank task id under every root token is
                                                // gathered into a list for the cancel record. Ids
                                                // are not de-duplicated.
                                                for (BpmInstanceToken token : instTokens) {
                                                    for (String key : token.getTaskIds().keySet()) {
                                                        String tkiid = (String) token.getTaskIds().get(key);
                                                        if (StringUtils.isNotBlank(tkiid)) {
                                                            taskIds.add(tkiid);
                                                        }
                                                    }
                                                }

                                                // The acting user falls back to the caller when
                                                // cancelActionUserNum is blank. Lets a cancel
                                                // carried out on someone else's behalf record both
                                                // people.
                                                bpmBatOperationService.setCancelRecord(request, documentId, appId, instanceId, lastTaskId, activityBpdId, reason, taskIds, currentUserNum, StringUtils.isBlank(cancelActionUserNum) ? currentUserNum : cancelActionUserNum);
                                                /**
                                                 * 更新同步流程实例待办任务数据状态
                                                 */
                                                bpmBatchOperationService.updateSyncInstanceTaskStatus(documentId);

                                                // successStatus is not put into the map. The caller
                                                // receives an empty map here.
                                                return resultMap;
                                            } else {
                                                // Only the "errorResult" entry is logged, but every
                                                // error entry from the move is copied into the
                                                // result.
                                                HttpReturnStatus delTokenErrorStatus = tokenErrorStatusMap.get("errorResult");
                                                String msg = new StringBuilder("移动BPM标记时发生错误！documentId：").append(documentId)
                                                        .append(", currentUser: ").append(currentUser)
                                                        .append("\r\n 详细信息：").append(delTokenErrorStatus.getMsg())
                                                        .toString();
                                                LOG.error(msg);
                                                resultMap.putAll(tokenErrorStatusMap);
                                                return resultMap;
                                            }
                                        } else {
                                            // Reads the "errorResult" entry produced by
                                            // findErrorResult for the business-object update. All
                                            // error entries are returned, and the token is left in
                                            // place.
                                            HttpReturnStatus errorResult = instBoErrorStatusMap.get("errorResult");
                                            String msg = new StringBuilder("设置流程实例BO数据时发生错误！documentId：").append(documentId)
                                                    .append(", currentUser: ").append(currentUser)
                                                    .append("\r\n 详细信息：").append(errorResult.getMsg())
                                                    .toString();
                                            LOG.error(msg);
                                            resultMap.putAll(instBoErrorStatusMap);
                                            return resultMap;
                                        }
                                    } else {
                                        String msg = new StringBuilder("在流程实例中没有找到活动中的任务，无法执行取回操作！documentId：").append(documentId)
                                                .append(", currentUser: ").append(currentUser)
                                                .toString();
                                        LOG.error(msg);

                                        // Code -1 marks errors raised by this method itself. BPM
                                        // errors keep the status returned by the client.
                                        HttpReturnStatus errorStatus = new HttpReturnStatus();
                                        errorStatus.setCode(-1);
                                        errorStatus.setMsg(msg);
                                        resultMap.put("errorResult", errorStatus);
                                        return resultMap;
                                    }
                                } else {
                                    // This branch and the two after it do not return. They fall
                                    // through to the finally block and the return at the end, with
                                    // the error entry set.
                                    String msg = new StringBuilder("流程实例的任务列表是空的，无法执行取回操作！documentId：").append(documentId)
                                            .append(", currentUser: ").append(currentUser)
                                            .toString();
                                    LOG.error(msg);

                                    HttpReturnStatus errorStatus = new HttpReturnStatus();
                                    errorStatus.setCode(-1);
                                    errorStatus.setMsg(msg);
                                    resultMap.put("errorResult", errorStatus);
                                }
                            } else {
                                String msg = new StringBuilder("获取流程实例信息失败！documentId：").append(documentId)
                                        .append(", currentUser: ").append(currentUser)
                                        .toString();
                                LOG.error(msg);

                                HttpReturnStatus errorStatus = new HttpReturnStatus();
                                errorStatus.setCode(-1);
                                errorStatus.setMsg(msg);
                                resultMap.put("errorResult", errorStatus);
                            }


                        } else {
                            String msg = new StringBuilder("您不是该流程实例的申请人，无法取消任务！documentId：").append(documentId)
                                    .append(", currentUser: ").append(currentUser)
                                    .toString();
                            LOG.error(msg);

                            HttpReturnStatus errorStatus = new HttpReturnStatus();
                            errorStatus.setCode(-1);
                            errorStatus.setMsg(msg);
                            resultMap.put("errorResult", errorStatus);
                        }
                    } else {
                        String errmsg = new StringBuilder()
                                .append("获取第一个任务信息失败！documentId=").append(documentId)
                                .append(", currentUser=").append(currentUser)
                                .append("\r\n ").append("详细信息：").append(firstTaskStatus.getMsg())
                                .toString();
                        LOG.error(errmsg);

                        // The client's own status is passed back, so the caller sees the BPM error
                        // code and message rather than -1.
                        resultMap.put("errorResult", firstTaskStatus);
                    }
                } else {
                    String msg = new StringBuilder("流程实例ID是空的，无法取消审批任务！documentId：").append(documentId)
                            .append(", currentUser: ").append(currentUser)
                            .toString();
                    LOG.error(msg);

                    HttpReturnStatus errorStatus = new HttpReturnStatus();
                    errorStatus.setCode(-1);
                    errorStatus.setMsg(msg);
                    resultMap.put("errorResult", errorStatus);
                }
            } else {
                String msg = new StringBuilder("找不到流程实例，无法取消审批任务！documentId：").append(documentId)
                        .append(", currentUser: ").append(currentUser)
                        .toString();
                LOG.error(msg);

                HttpReturnStatus errorStatus = new HttpReturnStatus();
                errorStatus.setCode(-1);
                errorStatus.setMsg(msg);
                resultMap.put("errorResult", errorStatus);
            }
        } catch (Exception ex) {
            // Any exception inside the try becomes a generic errorResult with code -1, including
            // null values from the JSON or token maps. The exception detail goes only to the log,
            // not into the returned message.
            String msg = new StringBuilder("取消审批任务发生异常！documentId：").append(documentId)
                    .append(", currentUser: ").append(currentUser)
                    .toString();
            LOG.error(msg, ex);

            HttpReturnStatus errorStatus = new HttpReturnStatus();
            errorStatus.setCode(-1);
            errorStatus.setMsg(msg);
            resultMap.put("errorResult", errorStatus);
        } finally {
            // Runs on every exit path, including the early returns inside the try, so clients
            // opened for this call are always closed.
            if (instUtils != null) {
                instUtils.closeClient();
            }
            if (taskUtils != null) {
                taskUtils.closeClient();
            }
        }
        // Reached after the non-returning error branches and after the catch, always with an
        // "errorResult" entry in the map.
        return resultMap;
    }

}
