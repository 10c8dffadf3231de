/*
 * Works out which action codes, such as saveact, submitact, wfstatact or retakeact, the current
 * user may use on a form document, and returns them as a list. It first reads the user number from
 * the Shiro session. It then checks whether that user is an active over-sign record target on the
 * task's node, and fetches live instance details from the BPM server using the stored instance id.
 * With no task id it derives instance-level actions from the instance state, the first task's
 * assignee and the latest exchange record. With a task id it fetches the task details and derives
 * task-level actions from the task status.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAllowRetakeActivity;
import com.taldelor.smartforms.entity.bpm.BpmAutoCommitRecord;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmNextTaskOwner;
import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * In this class the injected services are used only for lookups; the BPM server is reached through
 * short-lived client utilities created inside the method.
 */
@Service
public class BpmOperationActionService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(BpmOperationActionService.class);

    @Autowired
    private BpmInstanceInfoService bpmInstanceInfoService;

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;

    @Autowired
    private OrgEmployeeService orgEmployeeService;

    @Autowired
    private DatDocumentService datDocumentService;

    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;

    @Autowired
    private BpmOverSignRecordService bpmOverSignRecordService;

    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;

    @Autowired
    private BpmNextTaskOwnerService bpmNextTaskOwnerService;

    @Autowired
    private BpmInstanceExchangeRecordService bpmInstanceExchangeRecordService;

    @Autowired
    private BpmAutoCommitRecordService bpmAutoCommitRecordService;

    @Autowired
    private BpmAllowRetakeActivityService bpmAllowRetakeActivityService;

    /**
     * Returns the codes in the order they are added, and an empty list means nothing is offered.
     * documentId may be blank, which leaves datdoc and instInfo null, so a blank taskId then
     * yields only saveact and submitact. The session attribute _currUserNum must be set, because
     * curUserNum is compared without a null check once over-sign records or task assignees are
     * examined.
     */
    public List<String> getOperationActions(HttpServletRequest request, String documentId, String taskId) {
        List<String> actionList = new ArrayList<String>();
        // This one config supplies the connection settings for both the instance client and the
        // task client below.
        BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
        BpmInstanceInfo instInfo = null;
        HttpReturnStatus instHttpStatus = null;
        DatDocument datdoc = null;
        boolean isOverSign = false;
        Subject currentSubject = SecurityUtils.getSubject();
        Session session = currentSubject.getSession();
        String curUserNum = (String)session.getAttribute("_currUserNum");
        if(StringUtils.isNotBlank(documentId)) {
            datdoc = datDocumentService.load(documentId);
            if(datdoc != null) {
                // Over-sign records are keyed by document and node, so the node id comes from the
                // first stored task info row for taskId; when no row exists, isOverSign stays
                // false.
                List<BpmTaskInfo> tkifos = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
                if(!CollectionUtils.isEmpty(tkifos)) {
                    List<BpmOverSignRecord> osrecs = bpmOverSignRecordService.listAll(documentId, tkifos.get(0).getNodeId());
                    for(BpmOverSignRecord rec : osrecs) {
                        // Only a record addressed to this user and still in status on counts;
                        // BpmOverSignRecordService.create sets on, and updateStatus can change it.
                        if(curUserNum.equals(rec.getToUserId()) && "on".equals(rec.getStatus())) {
                            isOverSign = true;
                            break;
                        }
                    }
                }
            }
            // The instance info is loaded even when no document row was found; its instanceId
            // drives the live BPM query.
            instInfo = bpmInstanceInfoService.load(documentId);
            if(instInfo != null) {
                // The client is closed right after the single getInstance call, so no connection
                // stays open during the database lookups that follow.
                BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, true, request.getServletContext());
                instHttpStatus = instUtils.getInstance(request, instInfo.getInstanceId(), true);
                instUtils.closeClient();
            }
        }
        if(StringUtils.isBlank(taskId)) {    // 实例操作
            // No stored instance or no instance id means only saving and submitting are offered.
            if(instInfo == null || StringUtils.isBlank(instInfo.getInstanceId())) {
                actionList.add("saveact");
                actionList.add("submitact");
            } else if(instHttpStatus == null || BpmClientUtils.isErrorResult(instHttpStatus)) {
                // An error reply from the BPM server is logged and adds no actions.
                LOG.error(new StringBuilder("获取流程实例详细信息失败！\r\n").append(instHttpStatus.getMsg()).toString());
            } else {
                // The reply is JSON whose data object carries snapshotID, executionState and the
                // tasks array walked further down.
                JSONObject jsoInstMsg = new JSONObject(instHttpStatus.getMsg());
                JSONObject jsoInstData = jsoInstMsg.optJSONObject("data");
                if(jsoInstData == null) {
                    LOG.error(new StringBuilder("实例详细信息在解析data的时候发生异常！\r\n").append(instHttpStatus.getMsg()).toString());
                } else {
                    // wfstatact is offered for any instance whose details parse, whatever its
                    // execution state.
                    actionList.add("wfstatact");
                    String snapshotId = jsoInstData.optString("snapshotID", "");
                    String state = jsoInstData.optString("executionState", "");
                    // Cancel, remind and retake are considered only while the instance is Active
                    // and the document row exists.
                    if("Active".equalsIgnoreCase(state) && datdoc != null) {
                        String firstTaskId = instInfo.getFirstTaskId();
                        firstTaskId = StringUtils.isBlank(firstTaskId) ? "" : firstTaskId;
                        // Only the user assigned to the instance's first task, compared ignoring
                        // case, gets cancelact and userremindact.
                        List<BpmTaskInfo> firstTasks = bpmTaskInfoService.getTaskInfoByTaskId(instInfo.getFirstTaskId());
                        if(!CollectionUtils.isEmpty(firstTasks)) {
                            BpmTaskInfo task1 = firstTasks.get(0);
                            if(curUserNum.equalsIgnoreCase(task1.getAssignedTo())) {
                                actionList.add("cancelact");
                                actionList.add("userremindact");
                            }
                        }
                        if(!isOverSign) {     // 不是当前加签人时才检查是否可以收回
                            List<BpmInstanceExchangeRecord> instExchRecs = bpmInstanceExchangeRecordService.listAll(documentId);
                            if(!CollectionUtils.isEmpty(instExchRecs)) {
                                // The final element of listAll is treated as the latest hand-off,
                                // and its source node is the step whose activity is checked next.
                                BpmInstanceExchangeRecord lastRecord = instExchRecs.get(instExchRecs.size() - 1);
                                String taskNodeId = lastRecord.getSrcNodeId();
                                taskNodeId = StringUtils.isBlank(taskNodeId) ? "" : taskNodeId;
                                // The snapshot id scopes the node lookup to the process snapshot
                                // the instance runs on.
                                BpmActivityMeta prevTaskActivity = bpmActivityMetaService.getBpmActivityMeta(taskNodeId, snapshotId);
                                if(!bpmActivityMetaService.isSignCountActivity(prevTaskActivity)) {   // 如果上一环节不是会签环节则才有退回按钮（非会签环节才会有一个执行人）
                                    String taskOwnerNum = lastRecord.getFromUserId();
                                    String lastRecordId = lastRecord.getRecordId();
                                    String lastTaskId = lastRecord.getTaskId();
                                    lastTaskId = lastTaskId == null ? "" : lastTaskId;

                                    // 如果是自动发送任务则退回按钮不能够使用
                                    List<BpmAutoCommitRecord> acrecList = bpmAutoCommitRecordService.listByTaskId(lastTaskId);
                                    boolean isAutoCommit=!acrecList.isEmpty();

                                    // All four conditions must hold: the record names a sender,
                                    // the hand-off was not auto-committed, the exchange type is
                                    // submit, and the sender is the current user, compared
                                    // ignoring case.
                                    if(
                                            StringUtils.isNotBlank(taskOwnerNum)
                                            && !isAutoCommit
                                            && "submit".equals(lastRecord.getExchangeType())
                                            && curUserNum.equalsIgnoreCase(taskOwnerNum)
                                    ) { // 执行人就是自己则有退回按钮
                                        // Retake starts as allowed, and each task still in
                                        // Received status can veto it.
                                        boolean showRetakeBtn = true;
                                        JSONArray jayTasks = jsoInstData.getJSONArray("tasks");
                                        int icount = jayTasks.length() - 1;
                                        // Walks the tasks array from the last element to the first
                                        // and stops early once a veto clears showRetakeBtn; with
                                        // three tasks, icount runs 2, 1, 0.
                                        while(showRetakeBtn && icount >= 0) {
                                            JSONObject jsoTask = jayTasks.getJSONObject(icount);
                                            String status = jsoTask.optString("status", "");
                                            if("Received".equalsIgnoreCase(status)) {
                                                String tmpNodeId = jsoTask.optString("flowObjectID", "");
                                                BpmActivityMeta tmpActyMeta = bpmActivityMetaService.getBpmActivityMeta(tmpNodeId, snapshotId);

                                                // If the pending step has an allow-retake list,
                                                // retake stays possible only when the previous
                                                // step's activity id appears in it, ignoring case;
                                                // an empty list places no restriction.
                                                List<BpmAllowRetakeActivity> allowRetakeActys =
                                                        bpmAllowRetakeActivityService.listAllByActivityId(tmpActyMeta.getActivityId());
                                                if(!CollectionUtils.isEmpty(allowRetakeActys)) {
                                                    Optional<BpmAllowRetakeActivity> opt =  allowRetakeActys.stream().filter(
                                                            acty -> prevTaskActivity.getActivityId().equalsIgnoreCase(acty.getRetakeActivityId()))
                                                                .findFirst();
                                                    if(!opt.isPresent()) {    // 允许收回环节中不存在则不能退回
                                                        showRetakeBtn = false;
                                                        // continue skips the decrement, but showRetakeBtn is
                                                        // now false, so the loop condition ends the loop.
                                                        continue;
                                                    }
                                                }

                                                // On a countersign step, a next-owner row for this
                                                // instance and node that is closed and tied to the
                                                // latest exchange record blocks retake, because part
                                                // of that hand-off has already been processed.
                                                if(bpmActivityMetaService.isSignCountActivity(tmpActyMeta)) {
                                                    List<BpmNextTaskOwner> tmpOwners = bpmNextTaskOwnerService.getNextOwnerList(instInfo.getInstanceId(), tmpNodeId);
                                                    for(BpmNextTaskOwner own : tmpOwners) {
                                                        if("closed".equalsIgnoreCase(own.getProcessStatus())
                                                                && lastRecordId.equals(own.getExchangeRecordId())
                                                        ) {
                                                            showRetakeBtn = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                            }
                                            icount -= 1;
                                        }
                                        if(showRetakeBtn) {
                                            actionList.add("retakeact");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {    // 任务操作
            // In the task branch, the task details decide the actions rather than the instance
            // details fetched earlier, and this client is also closed straight after its one call.
            BpmTaskUtils taskUtils = new BpmTaskUtils(bpmcfg, false, request.getServletContext());
            HttpReturnStatus taskHttpStatus = taskUtils.getTaskDetails(request, taskId, true);
            taskUtils.closeClient();
            // A failed task query or a reply without data leaves the list empty.
            if(!BpmClientUtils.isErrorResult(taskHttpStatus)) {
                JSONObject jsoMsg = new JSONObject(taskHttpStatus.getMsg());
                JSONObject jsoData = jsoMsg.optJSONObject("data");
                if(jsoData != null) {
                    actionList.add("wfstatact");
                    String status = jsoData.optString("status", "");
                    // Only a task in Received status gets the editing actions; any other status
                    // leaves just wfstatact.
                    if("Received".equalsIgnoreCase(status)) {
                        actionList.add("saveact");
                        actionList.add("submitact");
                        // An active over-signer may save and submit but is never offered reject or
                        // transfer.
                        if(!isOverSign) {
                            actionList.add("rejectact");
                            actionList.add("transferact");
                        }
                        // oversignact is offered only on non-countersign steps; if the activity
                        // meta cannot be found it is withheld, and passbyact is still added.
                        BpmActivityMeta taskActyMeta = bpmActivityMetaService.getActivityByTaskId(taskId, documentId);
                        if(taskActyMeta != null) {
                            if(!bpmActivityMetaService.isSignCountActivity(taskActyMeta)) {
                                actionList.add("oversignact");
                            }
                        } else {
                            LOG.error(new StringBuilder("查找流程环节元数据失败！taskId=").append(taskId).append(", documentId=").append(documentId).toString());
                        }
                        actionList.add("passbyact");
                    }
                }
            }
        }
        return actionList;
    }
}
