/*
 * Carries out an "oversign" on a BPM task: it hands the task to one or more extra employees,
 * either directly or through a newly created teamwork role, then records the action and notifies
 * the new assignees. execute reads its inputs from a parameter map and logs a routing-time record.
 * It then fetches the task from BPM and branches on whether the task is assigned to a user or a
 * group; the group path and the multi-user path build the role through combineOverSignUser. Local
 * records (operation log, exchange and audit records, sync flags, assignee list, oversign records)
 * are written only if every BPM call in the result map succeeded. After that, one Redis message
 * per resolved assignee is published.
 */
package com.taldelor.smartforms.service.bpm.router;

import com.taldelor.smartforms.constant.RedisPSubChannel;
import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.BpmPubSubMsgVO;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.RedisPubSubService;
import com.taldelor.smartforms.service.SysOptrLogService;
import com.taldelor.smartforms.service.bpm.BpmAuditRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmOverSignRecordService;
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
import com.taldelor.smartforms.utils.bpm.BpmServiceUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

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

/**
 * 加签功能。
 *
 */
@Service
public class OverSignRouterService extends BaseDataService implements ITaskRouter {
    /**
     * Used only for non-fatal failures: loading the document data for messages, and publishing
     * each Redis message.
     */
    private static final Logger LOG = LoggerFactory.getLogger(OverSignRouterService.class);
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
    private BpmOverSignRecordService bpmOverSignRecordService;
    /**
     * Written to directly at the start of every call that has a non-empty target selection, before
     * any BPM call is made.
     */
    @Autowired
    private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;
    @Autowired
    private SysOptrLogService sysOptrLogService;
    @Autowired
    private BpmInstanceInfoService bpmInstanceInfoService;
    @Autowired
    private BpmTeamworkRoleService bpmTeamworkRoleService;
    @Autowired
    private RedisPubSubService redisPubSubService;
    @Autowired
    private DatDocumentService datDocumentService;
    @Autowired
    private DetFormFieldService detFormFieldService;

    /**
     * Expects "request", "bpmCfg", "targetUser", "taskId", "documentId", "appId" and "note" in
     * params. It returns BPM call statuses keyed as "getTaskDataMsg", "applyTaskMsg", "addComment"
     * and, on failure, "errorResult". The map is empty when no target employee is selected.
     */
    @Override
    public Map<String, HttpReturnStatus> execute(Map<String, Object> params) throws Exception {
        HttpServletRequest request = (HttpServletRequest) params.get("request");
        BpmGlobalConfig bpmCfg = (BpmGlobalConfig) params.get("bpmCfg");
        String targetUser = (String) params.get("targetUser");
        String taskId = (String) params.get("taskId");
        String documentId = (String) params.get("documentId");
        String appId = (String) params.get("appId");
        String note = (String) params.get("note");

        JWTUtil.needToReplaceJwtTicket(request);
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();
        BpmTaskUtils taskUtils = null;
        try {
            // The instance record found by document id supplies the instanceId used for the
            // comment, the logs, the sync flags and the oversign records.
            BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
            String instanceId = instInfo.getInstanceId();
            // The current user's employee number and display name are read from the Shiro session;
            // they become the creator and the "from" user of everything written below.
            Session session = SecurityUtils.getSubject().getSession();
            String currUserId = (String) session.getAttribute("_currUserNum");
            String currUserName = (String) session.getAttribute("_currUserNickName");
            taskUtils = new BpmTaskUtils(bpmCfg, true, request.getServletContext());
            //targetUser为加签目标员工
            List<OrgEmployee> targetEmplist = UserDialogTagUtils.parseUserSelects(targetUser);
            // An empty selection returns before any routing record or BPM call; the finally block
            // still closes taskUtils.
            if (CollectionUtils.isEmpty(targetEmplist)) {
                return resultMap;
            }
            //根据员工编号将empName设置为其BPM用户名
            for (OrgEmployee temp : targetEmplist) {
                String userName = orgEmployeeService.getEmployeeBpmKeyByEmpNum(temp.getEmpNum());
                temp.setEmpName(userName);
            }
            BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
            rtimeRec.setDocumentId(documentId);
            rtimeRec.setInstanceId(instanceId);
            rtimeRec.setTaskId(taskId);
            rtimeRec.setRoutingType("__oversigntask");
            // The "__beforerouting" request attribute, set elsewhere, is stored as the record's
            // extra data; it may be null.
            String marker = (String) request.getAttribute("__beforerouting");
            rtimeRec.setExtData(marker);
            rtimeRec.setCreator(currUserId);
            bpmRoutingTimeRecordDao.create(rtimeRec);

            // Collects employee numbers with a trailing ";" each, e.g. "E01;E02;". Only the
            // multi-user and group branches fill it, so a single-user oversign records an empty
            // string.
            String strTargetUsers = "";
            List<OrgEmployee> newTaskEmpList = new ArrayList<>();
            //twRole由加签人（可能多个）+ 审批组成员组成
            String twGrpName = "";
            List<String> twroleMembers = new ArrayList<>();
            // If fetching the task fails, nothing further runs and the returned map holds only
            // this entry.
            HttpReturnStatus taskHttpStatus = taskUtils.getTaskDetails(request, taskId, true);
            resultMap.put("getTaskDataMsg", taskHttpStatus);
            if (!BpmClientUtils.isErrorResult(taskHttpStatus)) {
                //1:获取任务数据、2:加签操作。
                JSONObject jsoTaskMsg = new JSONObject(taskHttpStatus.getMsg());
                JSONObject jsoTaskData = jsoTaskMsg.getJSONObject("data");
                String assignType = jsoTaskData.optString("assignedToType", "");
                String taskActyId = jsoTaskData.optString("flowObjectID", "");
                String taskName = jsoTaskData.optString("name", "");
                // A user-assigned task with one target is reassigned to that user. Any other count
                // goes through a new teamwork role made of the targets alone, because an empty
                // group name skips the group-member merge.
                if ("user".equalsIgnoreCase(assignType)) {
                    if (targetEmplist.size() != 1) {
                        List<String> userBpmNames = new ArrayList<>();
                        for (OrgEmployee emp : targetEmplist) {
                            userBpmNames.add(emp.getEmpName());
                            strTargetUsers += (emp.getEmpNum() + ";");
                        }
                        //createTwRole
                        twGrpName = combineOverSignUser(request, bpmCfg, userBpmNames, "", twroleMembers, currUserId);
                        //apply("toGroup",twrole)
                        HttpReturnStatus oversignResult = taskUtils.applyTask(request, taskId, "toGroup", twGrpName);
                        resultMap.put("applyTaskMsg", oversignResult);
                        // The comment is added only when neither the task lookup nor the apply
                        // call produced an error entry.
                        if (BpmClientUtils.findErrorResult(resultMap).isEmpty()) {
                            BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                            JSONObject jsoComment = new JSONObject();
                            jsoComment.put("actionType", "oversign");
                            jsoComment.put("creator", currUserId);
                            jsoComment.put("createTime", System.currentTimeMillis());
                            jsoComment.put("documentId", documentId);
                            jsoComment.put("taskId", taskId);
                            jsoComment.put("note", note);
                            jsoComment.put("targetType", "toGroup");
                            jsoComment.put("targetUser", twGrpName);
                            resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()));
                            instUtils.closeClient();
                        }
                        // Role members are mapped back to employees by BPM name. Names with no
                        // matching employee are dropped, so newTaskEmpList can be shorter than
                        // twroleMembers.
                        for (String bpmName : twroleMembers) {
                            OrgEmployee emp = orgEmployeeService.getEmployeeByBpmName(bpmName);
                            if (emp == null) {
                                continue;
                            }
                            newTaskEmpList.add(emp);
                        }
                    } else {
                        // With exactly one target no role is created: twGrpName stays "" and
                        // twroleMembers stays empty, so the role record after the error check is
                        // skipped.
                        OrgEmployee targetOrgEmp = targetEmplist.get(0);
                        //apply("toUser",targetUser)
                        HttpReturnStatus statusResult = taskUtils.applyTask(request, taskId, "toUser", targetOrgEmp.getEmpName());
                        resultMap.put("applyTaskMsg", statusResult);
                        if (BpmClientUtils.findErrorResult(resultMap).isEmpty()) {
                            BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                            JSONObject jsoComment = new JSONObject();
                            jsoComment.put("actionType", "oversign");
                            jsoComment.put("creator", currUserId);
                            jsoComment.put("createTime", System.currentTimeMillis());
                            jsoComment.put("documentId", documentId);
                            jsoComment.put("taskId", taskId);
                            jsoComment.put("note", note);
                            jsoComment.put("targetType", "toUser");
                            jsoComment.put("targetUser", targetOrgEmp.getEmpName());
                            resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()));
                            instUtils.closeClient();
                        }
                        // Added whatever the apply result was; the list is used only after the
                        // error check passes.
                        newTaskEmpList.add(targetOrgEmp);
                    }
                } else if ("group".equalsIgnoreCase(assignType)) {
                    //填充审批组人员，即twroleMembers;
                    String assignTo = jsoTaskData.optString("assignedTo", "");
                    // Example: the task's group has members X and C, C is the current user, and
                    // the target is A. The role then holds {A, X}, and the task moves to it.
                    if (StringUtils.isNotBlank(assignTo)) {
                        List<String> userBpmNames = new ArrayList<>();
                        for (OrgEmployee emp : targetEmplist) {
                            userBpmNames.add(emp.getEmpName());
                            strTargetUsers += (emp.getEmpNum() + ";");
                        }
                        //createTwRole
                        twGrpName = combineOverSignUser(request, bpmCfg, userBpmNames, assignTo, twroleMembers, currUserId);
                        //apply("toGroup",twrole)
                        HttpReturnStatus oversignResult = taskUtils.applyTask(request, taskId, "toGroup", twGrpName);
                        resultMap.put("applyTaskMsg", oversignResult);
                    } else {
                        // A blank group name aborts the oversign; the outer catch rolls back and
                        // rethrows.
                        String msg = "该任务分配给了一个空的用户组！taskId=" + taskId;
                        throw new SmartformsException(msg);
                    }
                    for (String bpmName : twroleMembers) {
                        OrgEmployee emp = orgEmployeeService.getEmployeeByBpmName(bpmName);
                        if (emp == null) {
                            continue;
                        }
                        newTaskEmpList.add(emp);
                    }
                } else {
                    // Only "user" and "group" assignment types are handled; anything else throws.
                    String msg = "审批任务的处理用户类型不支持加签操作！assignType=" + assignType;
                    throw new SmartformsException(msg);
                }
                //apply完成后才进行数据入库操作。
                Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
                if (errorResult.isEmpty()) {
                    String ipAddr = HttpRequestUtils.getRemoteHost(request);
                    String logmsg = "任务加签，instanceId=" + instanceId + "，documentId=" + documentId + "，taskId=" + taskId;
                    sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currUserId);

                    // The returned exchange-record id links the audit record and the teamwork-role
                    // record to this oversign.
                    String recordId = bpmInstExchRecordService.create(request, documentId, taskId, appId, "",
                            "oversign", strTargetUsers, note, currUserId);
                    // 新增加签审批记录
                    bpmAuditRecordService.createAuditRecord(request, appId, documentId,
                            taskId, false, "", note, "oversign", recordId, currUserId);
                    bpmSyncTaskFlagService.create(documentId, instanceId, taskId);
                    // Holds only when a role was created, i.e. in the multi-user and group
                    // branches.
                    if (twroleMembers.size() > 0 && StringUtils.isNotBlank(twGrpName)) {
                        bpmTeamworkRoleService.createTwRole(twGrpName, twroleMembers, recordId);
                    }
                    bpmSyncTaskFlagService.create(documentId, instanceId, taskId);
                    // The stored assignees are the resolved employees, which include group members
                    // in the group branch, and the activity id comes from the task's flowObjectID.
                    bpmTaskInfoService.updateAssignedTo(documentId, instanceId, taskId, newTaskEmpList,
                            currUserId, taskActyId);
                    // One random round id is shared by every oversign record written in this call.
                    // There is one record per requested target, not per group member.
                    String roundId = "bpm_oversign_round:" + UUID.randomUUID().toString();
                    for (OrgEmployee temp : targetEmplist) {
                        BpmOverSignRecord osrecord = new BpmOverSignRecord();
                        osrecord.setInstanceId(instanceId);
                        osrecord.setTaskId(taskId);
                        osrecord.setFromUserId(currUserId);
                        osrecord.setFromUserName(currUserName);
                        osrecord.setToUserId(temp.getEmpNum());
                        osrecord.setToUserName(temp.getNickName());
                        osrecord.setDocumentId(documentId);
                        osrecord.setAppId(appId);
                        osrecord.setRoundId(roundId);
                        osrecord.setActivityBpdId(taskActyId);
                        bpmOverSignRecordService.create(osrecord);
                    }
                    // 发消息
                    String bpdName = "";
                    String docTitle = "";
                    HashMap<String, Object> docDataMap = new HashMap<>();
                    // Any failure here is only logged: messages are still sent, with whatever
                    // bpdName, docTitle and docDataMap were set before the failure, starting from
                    // empty values.
                    try {
                        // 获取BPD名称
                        if (instInfo != null) {
                            bpdName = instInfo.getBpdName();
                        }

                        // 获取docTitle和docDataMap
                        DatDocument datdoc = datDocumentService.load(documentId);
                        docTitle = (String) datDocumentService.getDocumentValue(documentId, "docTitle");
                        docTitle = docTitle == null ? ""  : docTitle;
                        // Document data is narrowed to the field names defined for the document's
                        // form in this app.
                        List<DetFormField> fieldList = detFormFieldService.listAll(appId, datdoc.getFormName());
                        Set<String> formFields = new HashSet<>();
                        formFields.addAll(fieldList.stream()
                                .map(field -> field.getFieldName()).collect(Collectors.toList()));
                        docDataMap = (HashMap<String, Object>) XmlDataUtils.pickFieldInDocumentData(datdoc, formFields);
                    } catch (Exception ex) {
                        LOG.error("待办任务加签后，获取文档数据发生异常！", ex);
                    }
                    // Each resolved assignee gets a message, so group members added in the group
                    // branch are notified too.
                    for(OrgEmployee emp : newTaskEmpList) {
                        BpmPubSubMsgVO psubMsg = new BpmPubSubMsgVO();
                        psubMsg.setMsgType(RedisPSubChannel.PSubMsgType.BPM_OVERSIGN_MSG.getMsgType());
                        psubMsg.setEmpNum(emp.getEmpNum());
                        psubMsg.setTaskId(taskId);
                        psubMsg.setInstanceId(instanceId);
                        psubMsg.setAppId(appId);
                        psubMsg.setDocumentId(documentId);
                        psubMsg.setDocTitle(docTitle);
                        psubMsg.setDocumentData(docDataMap);
                        psubMsg.setBpdName(bpdName);
                        psubMsg.setTaskName(taskName);

                        // Publish failures are caught per recipient, so one failed publish does
                        // not stop the others.
                        try {
                            JSONObject jsoPsubMsg = new JSONObject(psubMsg);
                            redisPubSubService.publish("bpm_pushmsg_chat", jsoPsubMsg.toString());
                        } catch (Exception ex) {
                            LOG.error("Redis发布加签待办任务消息异常！taskId=" + taskId
                                    + ", currUserId=" + currUserId, ex);
                        }
                    }
                } else {
                    // Copies the "errorResult" entry of the map that findErrorResult returned.
                    resultMap.put("errorResult", errorResult.get("errorResult"));
                }
            }
        } catch (Exception ex) {
            // Any exception rolls back the inherited gdao and is rethrown to the caller.
            gdao.rollback();
            throw ex;
        } finally {
            // taskUtils is still null if the failure happened before it was constructed.
            if (taskUtils != null) {
                taskUtils.closeClient();
            }
        }
        return resultMap;
    }

    /**
     * 合并加签用户与审批组成员，创建新的TWRole并返回其名称。
     */
    private String combineOverSignUser(HttpServletRequest request,
                                       BpmGlobalConfig bpmCfg,
                                       List<String> userBpmNames,
                                       String groupName,
                                       List<String> outMembers,
                                       String fromUserId) throws SmartformsException {
        // Stays "" only if an exception is thrown; every normal return carries a generated name.
        String twgrpName = "";
        // The current user's BPM key is used to exclude them, case-insensitively, from the fetched
        // group members. It is not removed from userBpmNames.
        String currBpmName = orgEmployeeService.getEmployeeBpmKeyByEmpNum(fromUserId);
        Set<String> userBpmNamesSet = new HashSet<>();
        // The set drops repeated names, but only exact-case duplicates.
        userBpmNamesSet.addAll(userBpmNames);
        if (StringUtils.isNotBlank(groupName)) {
            // The organization client is closed right after the lookup, before its status is
            // checked.
            BpmOrganizeUtils orgUtils = new BpmOrganizeUtils(bpmCfg, true, request.getServletContext());
            HttpReturnStatus groupStatus = orgUtils.getGroupDetails(request, groupName);
            orgUtils.closeClient();
            // A failed group lookup throws, so no role is created.
            if (BpmClientUtils.isErrorResult(groupStatus)) {
                String msg = "获取组详细信息发生异常！groupName=" + groupName;
                throw new SmartformsException(msg);
            }
            JSONObject jsoMsg = new JSONObject(groupStatus.getMsg());
            JSONObject jsoData = jsoMsg.getJSONObject("data");
            // A missing or empty "members" array leaves only the target names in the role.
            JSONArray jayMembers = jsoData.optJSONArray("members");
            if (jayMembers != null && jayMembers.length() > 0) {
                for (int i = 0; i < jayMembers.length(); i++) {
                    String memName = jayMembers.optString(i);
                    if (StringUtils.isNotBlank(memName)
                            && !memName.equalsIgnoreCase(currBpmName)) {
                        userBpmNamesSet.add(memName);
                    }
                }
            }
        }
        //创建新的twrole
        Random random = new Random();
        // The suffix is a single digit from 0 to 9, giving names like "twrole_<epoch millis>r3".
        int rnum = random.nextInt(10);
        twgrpName = "twrole_" + new Date().getTime() + "r" + rnum;
        BpmServiceUtils srvUtils = new BpmServiceUtils(bpmCfg, true, request.getServletContext());
        List<String> tmpNames = new ArrayList<>();
        tmpNames.addAll(userBpmNamesSet);
        // The caller's list is filled before the creation status is known. On failure the method
        // throws, so execute never uses the list.
        outMembers.addAll(tmpNames);
        // Members are sent in HashSet iteration order, not in the order they were given.
        HttpReturnStatus roleStatus = srvUtils.createTwRole(request, twgrpName, tmpNames, "");
        srvUtils.closeClient();
        // A failed role creation throws with the BPM message, and execute then rolls back.
        if (BpmClientUtils.isErrorResult(roleStatus)) {
            String msg = "创建TWRole失败！\r\n" + roleStatus.getMsg();
            throw new SmartformsException(msg);
        }
        return twgrpName;
    }
}
