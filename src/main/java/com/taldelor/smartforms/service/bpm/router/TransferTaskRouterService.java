/*
 * Reassigns a pending workflow task from its current handler to one or more target employees,
 * using calls to the BPM server plus local bookkeeping tables. execute unpacks a parameter map,
 * resolves each target's BPM name and writes a routing time record. It then sends ordinary
 * activities to executeTransfer and countersign activities to executeSignCountTransfer.
 * executeTransfer hands the task to one user or to a team role built by combineTransferUser,
 * records the exchange, audit entry and sync flag, updates the task's assignees and publishes a
 * Redis message for each new handler. executeSignCountTransfer instead closes the caller's
 * countersign round, rebuilds the owner list with the targets, writes new process variables and
 * moves the instance token. executeAuthorizeTransfer and executeAdminTransfer wrap execute, turn
 * an error result into an exception and then save document rights for each target.
 */
package com.taldelor.smartforms.service.bpm.router;

import com.taldelor.smartforms.constant.RedisPSubChannel;
import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmNextTaskOwner;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmInstanceToken;
import com.taldelor.smartforms.exentity.BpmPubSubMsgVO;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.RedisPubSubService;
import com.taldelor.smartforms.service.SysOptrLogService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmAuditRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmInstanceSignCountService;
import com.taldelor.smartforms.service.bpm.BpmNextTaskOwnerService;
import com.taldelor.smartforms.service.bpm.BpmSyncTaskFlagService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.service.bpm.BpmTeamworkRoleService;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.JWTUtil;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceTokenUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmOrganizeUtils;
import com.taldelor.smartforms.utils.bpm.BpmRoutingBoVarUtils;
import com.taldelor.smartforms.utils.bpm.BpmServiceUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service implementing ITaskRouter. Results travel back as maps from keys such as
 * applyTaskMsg, addComment, error or errorResult to HttpReturnStatus, and callers detect failure
 * with BpmClientUtils.findErrorResult. Validation failures, by contrast, are thrown as
 * SmartformsException.
 */
@Service
public class TransferTaskRouterService extends BaseDataService implements ITaskRouter {

    private static final Logger LOG = LoggerFactory.getLogger(TransferTaskRouterService.class);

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
    private BpmActivityMetaService bpmActivityMetaService;
    @Autowired
    private BpmTeamworkRoleService bpmTeamworkRoleService;
    @Autowired
    private BpmNextTaskOwnerService bpmNextTaskOwnerService;
    @Autowired
    private DatDocumentRightService datDocumentRightService;
    @Autowired
    private BpmInstanceInfoService bpmInstanceInfoService;
    @Autowired
    private BpmInstanceSignCountService bpmInstanceSignCountService;
    /**
     * Writes the routing time record that execute creates before any transfer work starts.
     */
    @Autowired
    private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;
    @Autowired
    private SysOptrLogService sysOptrLogService;
    /**
     * Publishes the per-assignee notifications at the end of executeTransfer.
     */
    @Autowired
    private RedisPubSubService redisPubSubService;
    @Autowired
    private DatDocumentService datDocumentService;
    @Autowired
    private DetFormFieldService detFormFieldService;



    /**
     * Entry point of the router. All inputs arrive in the params map under fixed keys (request,
     * bpmCfg, targetUser, taskId, documentId, appId, note, transferType, fromUserId) and are cast
     * without checks, so a value of the wrong type fails with ClassCastException. An empty target
     * list yields only an errorResult with code -1. Any exception calls gdao.rollback() and is
     * rethrown, and the BPM task client is closed on every path once it exists.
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
        String transferType = (String) params.get("transferType");
        // A missing or blank transferType falls back to "transfer", the value the ordinary path
        // later stores in the exchange and audit records.
        transferType = StringUtils.isBlank(transferType) ? "transfer" : transferType;
        String fromUserId = (String) params.get("fromUserId");

        // Runs before any BPM client is created, since every BPM call below passes this same
        // request along.
        JWTUtil.needToReplaceJwtTicket(request);

        Map<String, HttpReturnStatus> resultMap = new HashMap<>();
        BpmTaskUtils taskUtils = null;
        try{
            // The instance id is looked up by document id. The instance info is loaded again in
            // executeTransfer to get the process name for notifications.
            BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
            String instanceId = instInfo.getInstanceId();

            // One task client serves the ordinary transfer path; its lifetime spans the whole try
            // block and ends in the finally block.
            taskUtils = new BpmTaskUtils(bpmCfg, true);

            // targetUser is the raw user-selection string; parsing turns it into OrgEmployee
            // objects whose employee numbers drive every later lookup.
            List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(targetUser);
            if( !emplist.isEmpty() ) {
                for(OrgEmployee emp : emplist) {
                    // Each target's empName is overwritten with its BPM user key, so from here on
                    // getEmpName means the BPM name. executeTransfer relies on this when it
                    // assigns the task to a user or builds a team role. One employee without a BPM
                    // key aborts the whole transfer with an exception before anything is written.
                    String userName = orgEmployeeService.getEmployeeBpmKeyByEmpNum(emp.getEmpNum());
                    if( StringUtils.isNotBlank(userName) ) {
                        emp.setEmpName(userName);
                    }else {
                        String msg = "组织库中的用户找不到BPM名称！empNum=" + emp.getEmpNum();
                        throw new SmartformsException(msg);
                    }
                }

                // Without activity configuration the transfer cannot tell an ordinary activity
                // from a countersign one, so an errorResult is returned instead.
                BpmActivityMeta actyMeta = bpmActivityMetaService.getActivityByTaskId(request, taskId, documentId);
                if( actyMeta != null ) {
                    /* 写入时间记录*/
                    BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
                    rtimeRec.setDocumentId(documentId);
                    rtimeRec.setInstanceId(instanceId);
                    rtimeRec.setTaskId(taskId);
                    // Maps transferType to the routing type stored in the time record and the
                    // operation log: authtransfer gives __authtransfertask, admintransfer gives
                    // __admintransfertask, and anything else gives __transfertask.
                    String routingType = "";
                    if( StringUtils.isBlank(transferType) ) {
                        routingType = "__transfertask";     // 默认转签
                    }else if( "authtransfer".equals(transferType) ) {
                        routingType = "__authtransfertask"; // 授权转签
                    }else if( "admintransfer".equals(transferType)){
                        routingType = "__admintransfertask";// 管理员转签
                    }else {
                        routingType = "__transfertask";
                    }
                    rtimeRec.setRoutingType(routingType);
                    // Whatever an earlier step stored under the __beforerouting request attribute
                    // is carried into the record's extData; it may be null.
                    String marker = (String) request.getAttribute("__beforerouting");
                    rtimeRec.setExtData(marker);
                    rtimeRec.setCreator(fromUserId);
                    // The time record is written before the transfer is attempted, so it is
                    // created even when the transfer later only reports an error in the result
                    // map.
                    bpmRoutingTimeRecordDao.create(rtimeRec);


                    // Countersign activities need the owner-list rewrite in
                    // executeSignCountTransfer; every other activity is reassigned directly on the
                    // BPM task through executeTransfer.
                    if( !bpmActivityMetaService.isSignCountActivity(actyMeta) ) {
                        resultMap.putAll( executeTransfer(request, bpmCfg, taskUtils, appId, note, taskId, documentId, emplist, transferType, fromUserId) );
                    }else{
                        resultMap.putAll(executeSignCountTransfer(request, bpmCfg, appId, note, taskId, documentId, emplist, actyMeta, transferType, fromUserId));
                    }

                    // Success is judged from the merged result map, not from exceptions, and the
                    // operation log line is written only when no entry is an error.
                    Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
                    if( errorResult.isEmpty() ) { // 操作成功
                        // 写入操作日志
                        String ipAddr = HttpRequestUtils.getRemoteHost(request);
                        StringBuilder logmsg = new StringBuilder();
                        logmsg.append("任务转签，").append("instanceId=").append(instanceId).append("，documentId=").append(documentId);
                        logmsg.append("，taskId=").append(taskId).append("，routingType=").append(routingType);
                        // Logged under category bpmrouting, attributed to fromUserId, with the
                        // caller's remote host.
                        sysOptrLogService.create("bpmrouting", logmsg.toString(), ipAddr, fromUserId);
                    }

                    // The result map is returned whether or not it holds errors; the wrapper
                    // methods below turn errors into exceptions.
                    return resultMap;

                }else {
                    String errmsg = "找不到当前环节的配置信息！ taskId=" + taskId + ", documentId=" + documentId;

                    HttpReturnStatus errorResult = new HttpReturnStatus();
                    errorResult.setCode(-1);
                    errorResult.setMsg(errmsg);
                    resultMap.put("errorResult", errorResult );
                    return resultMap;
                }

            }else {
                // Empty selection: nothing is written, and the method falls through to return this
                // single errorResult.
                HttpReturnStatus errorResult = new HttpReturnStatus();
                errorResult.setCode(-1);
                errorResult.setMsg("转签目标用户列表是空的，无法进行转签！");
                resultMap.put("errorResult", errorResult );
            }

        }catch (Exception ex) {
            // Rolls back through gdao before rethrowing, so the caller still receives the original
            // exception.
            gdao.rollback();
            throw ex;
        }finally {
            // taskUtils stays null if loading the instance failed before the client was created,
            // hence the check.
            if( taskUtils != null ) {
                taskUtils.closeClient();
            }
        }

        return resultMap;
    }


    /**
     * Ordinary transfer. It reads the task from BPM to learn how the task is assigned. A task held
     * by a user goes to that user or, with several targets, to a new team role. A task held by a
     * group goes to a new role that joins the group's members with the targets. Any other
     * assignment type throws. After a successful reassignment it writes the exchange, team-role,
     * audit and sync records, updates the local assignees and notifies each new handler. A failed
     * task lookup is returned under error with no further calls.
     */
    private Map<String, HttpReturnStatus> executeTransfer(HttpServletRequest request, BpmGlobalConfig bpmCfg, BpmTaskUtils taskUtils, String appId, String note,
                                                          String taskId, String documentId, List<OrgEmployee> targetUsers, String transferType, String fromUserId) throws SmartformsException {

        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        // The task details JSON supplies data.assignedToType, data.assignedTo, data.flowObjectID,
        // data.piid and data.name; missing fields default to empty strings.
        HttpReturnStatus taskStatus = taskUtils.getTaskDetails(request, taskId, true);
        String strTargetUsers = "";
        List<OrgEmployee> newTaskEmpList = new ArrayList<>();
        String twGrpName = "";
        List<String> twroleMembers = new ArrayList<>();
        if( !BpmClientUtils.isErrorResult(taskStatus) ) {
            JSONObject jsoTaskMsg = new JSONObject(taskStatus.getMsg());
            JSONObject jsoTaskData = jsoTaskMsg.getJSONObject("data");
            String assignType = jsoTaskData.optString("assignedToType", "");
            String taskActyId = jsoTaskData.optString("flowObjectID", "");
            String instanceId = jsoTaskData.optString("piid", "");
            String taskName = jsoTaskData.optString("name", "");

            // User-held and group-held tasks take different reassignment paths, but both end in
            // the same bookkeeping after the second success check.
            if( "user".equalsIgnoreCase(assignType) ) {
                // With more than one target, the task is moved to a freshly created team role
                // containing all of them. With exactly one target twGrpName stays empty, and the
                // else branch assigns the task straight to that user.
                if( targetUsers.size() > 1 ) {
                    // 转签用户列表大于1个的情况下，需要虚设用户组来一次转签给多个人
                    List<String> userBpmNames = new ArrayList<>();
                    for(OrgEmployee emp : targetUsers) {
                        userBpmNames.add( emp.getEmpName() );
                    }
                    // An empty group name means only the targets go into the role. twroleMembers
                    // receives the role's member names for the records and notifications later.
                    twGrpName = combineTransferUser(request, bpmCfg, userBpmNames, "", twroleMembers, fromUserId);
                }

                if( !StringUtils.isBlank(twGrpName) ) {
                    // 转签到用户组中的情况
                    for( OrgEmployee user : targetUsers ) {
                        // Builds the exchange-record target list as employee numbers, each
                        // followed by a semicolon; for example, E1 and E2 give "E1;E2;".
                        strTargetUsers += ( user.getEmpNum() + ";" );
                    }
                    // The status is stored under applyTaskMsg, so the check just below and the
                    // later success check both see a failed reassignment.
                    HttpReturnStatus tranferResult = taskUtils.applyTask(request, taskId, "toGroup", twGrpName);
                    resultMap.put("applyTaskMsg", tranferResult);

                    // The instance comment is only added when the reassignment succeeded, and it
                    // names the role as the new target.
                    if( BpmClientUtils.findErrorResult(resultMap).isEmpty() ){
                        /* 添加流程实例评论，记录转签 */
                        BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                        // The comment is a JSON string with the action, creator, time in epoch
                        // milliseconds, document, task, note and target, with isSignCount false.
                        JSONObject jsoComment = new JSONObject();
                        jsoComment.put("actionType", "transfer");
                        jsoComment.put("creator", fromUserId);
                        jsoComment.put("createTime", System.currentTimeMillis());
                        jsoComment.put("documentId", documentId);
                        jsoComment.put("taskId", taskId);
                        jsoComment.put("note", note);
                        jsoComment.put("targetType", "toGroup");
                        jsoComment.put("targetGroup", twGrpName);     // 处理人属性
                        jsoComment.put("isSignCount", false);
                        resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()) );
                        // Each comment uses its own instance client, closed straight after the
                        // call.
                        instUtils.closeClient();
                    }

                    // 重新获取用户组中的成员列表
                    for(String bpmName : twroleMembers) {
                        // Role members are BPM names, and each is mapped back to an employee.
                        // Names with no match are dropped from the new assignee list and from the
                        // notifications.
                        OrgEmployee emp = orgEmployeeService.getEmployeeByBpmName(bpmName);
                        if( emp != null ) {
                            newTaskEmpList.add(emp);
                        }
                    }

                }else {
                    // 转签给一个用户的情况
                    strTargetUsers = targetUsers.get(0).getEmpNum();
                    // Single target: the exchange record gets the bare employee number without a
                    // trailing semicolon, and the task goes to the BPM name set in execute.
                    HttpReturnStatus tranferResult = taskUtils.applyTask(request, taskId, "toUser", targetUsers.get(0).getEmpName());
                    resultMap.put("applyTaskMsg", tranferResult);

                    if( BpmClientUtils.findErrorResult(resultMap).isEmpty() ) {
                        /* 添加流程实例评论，记录转签*/
                        BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                        JSONObject jsoComment = new JSONObject();
                        jsoComment.put("actionType", "transfer");
                        jsoComment.put("creator", fromUserId);
                        jsoComment.put("createTime", System.currentTimeMillis());
                        jsoComment.put("documentId", documentId);
                        jsoComment.put("taskId", taskId);
                        jsoComment.put("note", note);
                        jsoComment.put("targetType", "toUser");
                        jsoComment.put("targetUser", targetUsers.get(0).getEmpName());
                        jsoComment.put("isSignCount", false);
                        resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()) );
                        instUtils.closeClient();
                    }

                    // 直接添加转签目标用户
                    newTaskEmpList.add(targetUsers.get(0));
                }


            }else if( "group".equalsIgnoreCase(assignType) ){

                // For a group-held task, data.assignedTo is the group name. A blank value leaves
                // nothing to merge, so the transfer is refused with an exception.
                String assignTo = jsoTaskData.optString("assignedTo", "");
                if( StringUtils.isNotBlank(assignTo) ) {
                    // Even a single target goes through combineTransferUser here. The new role
                    // therefore holds the original group's members, minus the transferring user,
                    // plus every target, and twroleMembers returns that merged list.
                    List<String> userBpmNames = new ArrayList<>();
                    for(OrgEmployee emp : targetUsers) {
                        userBpmNames.add( emp.getEmpName() );
                    }

                    // 合并原用户组成员与转签目标用户，生成新的用户组
                    twGrpName = combineTransferUser(request, bpmCfg, userBpmNames, assignTo, twroleMembers, fromUserId);

                    for( OrgEmployee user : targetUsers ) {
                        strTargetUsers += ( user.getEmpNum() + ";" );
                    }

                    HttpReturnStatus tranferResult = taskUtils.applyTask(request, taskId, "toGroup", twGrpName);
                    resultMap.put("applyTaskMsg", tranferResult);

                    if( BpmClientUtils.findErrorResult(resultMap).isEmpty() ){
                        /* 添加流程实例评论，记录转签 */
                        BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, false, request.getServletContext());
                        JSONObject jsoComment = new JSONObject();
                        jsoComment.put("actionType", "transfer");
                        jsoComment.put("creator", fromUserId);
                        jsoComment.put("createTime", System.currentTimeMillis());
                        jsoComment.put("documentId", documentId);
                        jsoComment.put("taskId", taskId);
                        jsoComment.put("note", note);
                        jsoComment.put("targetType", "toGroup");
                        jsoComment.put("targetGroup", twGrpName);     // 处理人属性
                        resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()) );
                        jsoComment.put("isSignCount", false);
                        instUtils.closeClient();
                    }

                    // 重新获取用户组中的成员列表
                    for(String bpmName : twroleMembers) {
                        // As in the user branch, former group members that still resolve to
                        // employees become assignees and are notified as well.
                        OrgEmployee emp = orgEmployeeService.getEmployeeByBpmName(bpmName);
                        if( emp != null ) {
                            newTaskEmpList.add(emp);
                        }
                    }
                }else {
                    String msg = "该任务分配给了一个空的用户组！taskId=" + taskId;
                    throw new SmartformsException(msg);
                }

            }else {
                // Only user and group assignments can be transferred; the type is compared
                // case-insensitively.
                String msg = "审批任务的处理用户类型不支持转签操作！assignType=" + assignType;
                throw new SmartformsException(msg);
            }


            // This check covers applyTask and addComment together. On failure only the errorResult
            // entry is copied back, and none of the local records are written.
            Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
            if( errorResult.isEmpty() ) {
                // 转签成功后，写入转签记录
                transferType = StringUtils.isBlank(transferType) ? "transfer" : transferType;
                // The exchange record id returned here ties the team role and the audit record to
                // this one transfer.
                String recordId = bpmInstExchRecordService.create(request, documentId, taskId, appId, "", transferType, strTargetUsers, note, fromUserId);

                /* 如果是转签到用户组的情况，需要记录用户组成员信息 */
                if( twroleMembers.size() > 0 && StringUtils.isNotBlank(twGrpName) ) {
                    // Role members are stored under the record id only for role-based transfers; a
                    // direct user transfer leaves both twroleMembers and twGrpName empty.
                    bpmTeamworkRoleService.createTwRole(twGrpName, twroleMembers, recordId);
                }

                // 流转完成后，创建中间审批记录信息
                bpmAuditRecordService.createAuditRecord(request, appId, documentId, taskId, false, "", note, transferType, recordId, fromUserId);
                // 插入bpm同步任务标记表数据，通知BPM异步任务进行任务信息同步
                bpmSyncTaskFlagService.create(documentId, instanceId, taskId);

                // 转签成功后，更新待办任务的处理人
                List<String> taskIds = new ArrayList<>();
                taskIds.add(taskId);
                // Updates the local assignees of this task to newTaskEmpList, tagged with the
                // flowObjectID read from the BPM task.
                bpmTaskInfoService.updateAssignedTo(documentId, instanceId, taskId, newTaskEmpList, fromUserId, taskActyId);

                // 发布新处理人转签消息
                String bpdName = "";
                String docTitle = "";
                HashMap<String, Object> docDataMap = new HashMap<>();
                // Title, process name and form values are only message content. Any failure here
                // is logged, and the messages still go out with the empty defaults.
                try{
                    // 获取流程名称以及文档标题信息
                    BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
                    if(instInfo != null){
                        bpdName = instInfo.getBpdName();
                    }
                    DatDocument datdoc = datDocumentService.load(documentId);
                    // A missing docTitle value becomes an empty string, so the message never
                    // carries null.
                    docTitle = (String)datDocumentService.getDocumentValue(documentId, "docTitle");
                    docTitle = docTitle == null ? "" : docTitle;
                    // Only fields declared for the document's form in this app are picked from the
                    // document data, which limits the payload to known form fields.
                    List<DetFormField> fieldList = detFormFieldService.listAll(appId, datdoc.getFormName());
                    Set<String> formFields = new HashSet<>();
                    formFields.addAll( fieldList.stream().map(field -> field.getFieldName()).collect(Collectors.toList()) );
                    docDataMap = (HashMap<String, Object>) XmlDataUtils.pickFieldInDocumentData(datdoc, formFields);
                }catch (Exception ex) {
                    // Ignore，仅仅是发布消息
                    LOG.error("待办任务转签后，获取文档数据发生异常！", ex);
                }

                // One message goes to each new assignee, typed BPM_TRANSFER_MSG and keyed by
                // employee number. Each publish to the bpm_pushmsg_chat channel is caught on its
                // own, so one failure neither stops the others nor undoes the transfer.
                for(OrgEmployee emp : newTaskEmpList) {
                    BpmPubSubMsgVO psubMsg = new BpmPubSubMsgVO();
                    psubMsg.setMsgType(RedisPSubChannel.PSubMsgType.BPM_TRANSFER_MSG.getMsgType());
                    psubMsg.setEmpNum( emp.getEmpNum() );
                    psubMsg.setTaskId(taskId);
                    psubMsg.setInstanceId( instanceId );
                    psubMsg.setAppId(appId);
                    psubMsg.setDocumentId(documentId);
                    psubMsg.setDocTitle(docTitle);
                    psubMsg.setDocumentData(docDataMap);
                    psubMsg.setBpdName(bpdName);
                    psubMsg.setTaskName(taskName);

                    try {
                        JSONObject jsoPsubMsg = new JSONObject(psubMsg);
                        redisPubSubService.publish("bpm_pushmsg_chat", jsoPsubMsg.toString());
                    }catch (Exception ex) {
                        LOG.error("Redis发布转签待办任务消息异常！taskId=" + taskId + ", fromUserId=" + fromUserId, ex);
                    }
                }


            }else {
                resultMap.put("errorResult", errorResult.get("errorResult"));
            }
        }else {
            // A failed task lookup is returned as is under the key error, before any change was
            // made.
            resultMap.put("error", taskStatus);
        }

        return resultMap;
    }


    /**
     * Countersign transfer. It finds the caller's open entry in the countersign owner list, closes
     * every entry of that round and writes a new round in which the targets take the caller's
     * place. The new open count and next owners are written to the process instance, the root
     * token is moved to the countersign activity, and the exchange, owner, sign-count, audit and
     * sync records follow. BPM call failures come back in the result map. A missing owner entry,
     * an empty owner list or a non-countersign activity throws.
     */
    private Map<String, HttpReturnStatus> executeSignCountTransfer(HttpServletRequest request, BpmGlobalConfig bpmCfg, String appId, String note,
                                                                   String taskId, String documentId, List<OrgEmployee> targetUsers,
                                                                   BpmActivityMeta activityMeta, String transferType, String fromUserId)
                                                                    throws SmartformsException{
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        Session session = SecurityUtils.getSubject().getSession();
        // The session user stored as _currUserNum is recorded as updater and sign-count creator,
        // while fromUserId selects whose countersign entry is handed over.
        String curUserNum = (String) session.getAttribute("_currUserNum");

        List<String> taskIds = new ArrayList<>();
        BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
        if( instInfo != null ) {
            String instanceId = instInfo.getInstanceId();

            // 加载流程实例的状态为Received的任务，判断是否存在会签任务
            List<BpmTaskInfo> infos = bpmTaskInfoService.getTaskInfosByInstanceId(instanceId, "Received");
            // Collects every Received task of the instance that sits on this countersign node;
            // they are all marked closed locally once the new round is stored.
            for(BpmTaskInfo tifo : infos) {
                if( StringUtils.isNotBlank(tifo.getTaskId()) ) {
                    if( tifo.getNodeId().equals(activityMeta.getActivityBpdId()) ) {    // 当前会签环节需要把其他待办任务也给闭合掉
                        taskIds.add(tifo.getTaskId());
                    }
                }
            }

            // The caller's exchange record id identifies the current countersign round: every
            // owner entry sharing it belongs to the same round.
            String instExchId = "";
            // 从会签任务处理人记录中找到当前用户的记录
            List<BpmNextTaskOwner> nextTaskOwners = bpmNextTaskOwnerService.getNextOwnerList(instanceId, activityMeta.getActivityBpdId());
            BpmNextTaskOwner myTaskOwner = null;
            for(BpmNextTaskOwner tkown : nextTaskOwners) {
                String status = tkown.getProcessStatus();
                // Only the first open entry for fromUserId counts, compared case-insensitively;
                // later duplicates are ignored.
                if( "open".equalsIgnoreCase(status) && fromUserId.equalsIgnoreCase(tkown.getOwnerEmpNum()) ){
                    if( myTaskOwner == null ) {
                        myTaskOwner = tkown;
                        instExchId = tkown.getExchangeRecordId();
                    }
                }
            }

            if( myTaskOwner != null ) {
                // 当前用户的任务，指派给新的目标用户列表，每个用户一条记录
                String strTargetUsers = "";
                List<BpmNextTaskOwner> transferNewOwners = new ArrayList<>();
                // Each target gets a copy of the caller's entry without its ntoId, so it inherits
                // the caller's sort position, status and round data, and only the owner fields are
                // replaced. strTargetUsers becomes, for example, "E1;E2;".
                for( OrgEmployee temp : targetUsers ) {
                    String empNum = temp.getEmpNum();
                    strTargetUsers += (empNum + ";");

                    BpmNextTaskOwner newTaskOwner = new BpmNextTaskOwner();
                    BeanUtils.copyProperties(myTaskOwner, newTaskOwner, new String[]{"ntoId"});
                    String empBpmName = orgEmployeeService.getEmployeeBpmKeyByEmpNum(empNum);
                    newTaskOwner.setOwnerBpmName(empBpmName);
                    newTaskOwner.setOwnerEmpNum(empNum);

                    transferNewOwners.add(newTaskOwner);
                }

                // 找到同一轮的会签处理人，先进行复制，修改数据
                List<BpmNextTaskOwner> groupOfNextOwners = new ArrayList<>();
                // The round's other entries are copied before the closing loop below changes them,
                // so the copies keep their original status. The caller's own entry is left out
                // because the targets replace it.
                for(BpmNextTaskOwner tkown : nextTaskOwners) {
                    if( instExchId.equals(tkown.getExchangeRecordId()) ) {
                        if( !myTaskOwner.getNtoId().equals(tkown.getNtoId()) ) {
                            BpmNextTaskOwner newOwner = new BpmNextTaskOwner();
                            BeanUtils.copyProperties(tkown, newOwner, new String[]{"ntoId"});
                            groupOfNextOwners.add(newOwner);
                        }
                    }
                }

                // 对原有老的该会签环节处理人全部进行闭合，并且不再提供给他们审批
                Timestamp tsnow = new Timestamp(System.currentTimeMillis());
                // Every old entry of the round, the caller's included, is closed and saved through
                // gdao. The copies are separate objects and are not affected.
                for(BpmNextTaskOwner tkown : nextTaskOwners) {
                    if( instExchId.equals(tkown.getExchangeRecordId()) ) {
                        tkown.setProcessStatus("closed");
                        tkown.setUpdateTime(tsnow);
                        tkown.setUpdateBy(curUserNum);
                        gdao.update(tkown);
                    }
                }

                // 把新的目标转签处理人加入到会签处理人列表中
                groupOfNextOwners.addAll(transferNewOwners);
                // 再按升序设置会签轮次
                Collections.sort(groupOfNextOwners, new Comparator<BpmNextTaskOwner>() {
                    // Orders by sortNum, with null treated as 0. Because targets copied the
                    // caller's number, they land at the caller's old place. For example, A(0),
                    // caller B(1) and C(2) transferred to X and Y give A, C, X(1), Y(1), which
                    // sorts to A, X, Y, C; the sort is stable, so X stays before Y.
                    @Override
                    public int compare(BpmNextTaskOwner owner0, BpmNextTaskOwner owner1) {
                        Integer num0 = owner0.getSortNum();
                        num0 = num0 == null ? 0 : num0;
                        Integer num1 = owner1.getSortNum();
                        num1 = num1 == null ? 0 : num1;

                        return num0.compareTo(num1);
                    }
                });

                // Renumbers the sorted round from 0 (A, X, Y, C become 0 to 3) and counts the
                // entries still marked open. That count is written as the remaining sign count.
                int sortNum = 0;
                int openCount = 0; // 重新计算会签的待办状态处理人个数
                String strNewOwners = "";
                String strNewOwnerNames = "";
                for(BpmNextTaskOwner grpOwner : groupOfNextOwners) {
                    grpOwner.setSortNum(sortNum);

                    // Both summary strings list every owner of the new round in sort order, for
                    // example "N1(E1);N2(E2);" and "N1;N2;".
                    OrgEmployee emp = orgEmployeeService.getUser( grpOwner.getOwnerEmpNum() );
                    strNewOwners += (emp.getNickName() + "(" + emp.getEmpNum() + ");");
                    strNewOwnerNames += (emp.getNickName() + ";");

                    sortNum++;

                    if( "open".equals(grpOwner.getProcessStatus()) ) {
                        openCount++;
                    }
                }
                // Every new entry gets the full summary of the round, which is why a second loop
                // runs after all names are collected.
                for(BpmNextTaskOwner grpOwner : groupOfNextOwners) {
                    grpOwner.setNextOwnerList(strNewOwnerNames);
                    grpOwner.setNextPeopleList(strNewOwners);
                }

                /*
                 * 提交新剩余会签人列表数据
                 */

                List<BpmActivityMeta> metas = new ArrayList<>();
                // Grouping this single activity by loop type decides which owner variables are
                // set; the map is read under the keys sequential and parallel.
                metas.add(activityMeta);
                // 按串行、并行对会签环节进行分组
                Map<String, List<BpmActivityMeta>> ametaMap = bpmActivityMetaService.findSignCountActivityGroupByLoop(metas);
                BpmCommonBusObject pubBo = new BpmCommonBusObject();
                // Sequential loop: the sign count is set to openCount, but only the first transfer
                // target's BPM name is set as the next owner.
                if( ametaMap.get("sequential").size() > 0 ) { // 当前在会签串行循环的情况
                    // 只设置下一个处理人
                    if( groupOfNextOwners.size() > 0 ) {
                        BpmRoutingBoVarUtils.setOwnerSignCount(activityMeta.getSignCountVarName(), pubBo, openCount);
                        String firstBpmName = transferNewOwners.get(0).getOwnerBpmName();
                        List<String> tmpOwners = new ArrayList<>();
                        tmpOwners.add(firstBpmName);
                        BpmRoutingBoVarUtils.setNextOwners(activityMeta.getAssignVarName(), pubBo, tmpOwners);
                    }else {
                        String msg = "会签转签的处理人列表是空的，无法进行会签转签！activityId=" + activityMeta.getActivityId()
                                + ", taskId=" + taskId + ", fromUserId=" + fromUserId;
                        throw new SmartformsException(msg);
                    }

                }else if( ametaMap.get("parallel").size() > 0 ) {
                    // 设置会签环节转签后的剩余人数，多个会签下一轮处理人全部参与
                    if( groupOfNextOwners.size() > 0 ) {
                        // Parallel loop: every open entry of the new round is named as a next
                        // owner at once. For example, A, X, Y and C all open give four names and a
                        // count of 4.
                        BpmRoutingBoVarUtils.setOwnerSignCount(activityMeta.getSignCountVarName(), pubBo, openCount);
                        List<String> bpmOwners = new ArrayList<>();
                        for( BpmNextTaskOwner tkown : groupOfNextOwners ) {
                            if( "open".equals(tkown.getProcessStatus()) ) {
                                bpmOwners.add( tkown.getOwnerBpmName() );
                            }
                        }
                        BpmRoutingBoVarUtils.setNextOwners(activityMeta.getAssignVarName(), pubBo, bpmOwners);
                    }else {
                        String msg = "会签转签的处理人列表是空的，无法进行会签转签！activityId=" + activityMeta.getActivityId()
                                + ", taskId=" + taskId + ", fromUserId=" + fromUserId;
                        throw new SmartformsException(msg);
                    }

                }else {
                    // 非会签环节执行会签转签时，会返回异常
                    String msg = "该环节不是会签环节，无法进行会签转签！activityId=" + activityMeta.getActivityId()
                                + ", taskId=" + taskId + ", fromUserId=" + fromUserId;
                    throw new SmartformsException(msg);
                }


                // 设置流程实例数据变量
                BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmCfg, true);
                // The business-object variables are written to the instance first. The token is
                // only moved if that succeeded; otherwise the variable errors are returned
                // unchanged.
                Map<String, HttpReturnStatus> instDataStatusMap = instUtils.setInstancePubBo(request, instanceId, pubBo);
                Map<String, HttpReturnStatus> instDataErrorStatus = BpmClientUtils.findErrorResult(instDataStatusMap);
                if( instDataErrorStatus.isEmpty() ) {
                    // 获取流程实例Token关联信息
                    HttpReturnStatus instStatus = instUtils.getInstance(request, instanceId, true);
                    if( !BpmClientUtils.isErrorResult(instStatus) ) {
                        BpmInstanceTokenUtils.getTaskParentTokenId(instStatus.getMsg(), taskId);
                        // The token lookup must supply both root and task entries for this task.
                        // Without them an error with code -1 is returned, and no local record is
                        // written.
                        Map<String, BpmInstanceToken> tokens = BpmInstanceTokenUtils.getTokenIdWithInstance(instStatus.getMsg(), taskId);
                        if( tokens.containsKey("root") && tokens.containsKey("task") ) {
                            // Moves the instance's root token to the countersign activity's BPD
                            // node, after the new variables were stored.
                            BpmInstanceToken rootToken = tokens.get("root");
                            // 移动流程令牌至会签父环节
                            HttpReturnStatus tokenStatus = instUtils.moveToken(request, rootToken.getRootTokenId(), instanceId, activityMeta.getActivityBpdId());
                            if( !BpmClientUtils.isErrorResult(tokenStatus) ) {
                                // 移动流程令牌成功
                                transferType = StringUtils.isBlank(transferType) ? "transfer" : transferType;
                                // resultMap holds nothing yet on this path, so the comment is
                                // added, carrying the business object's properties and isSignCount
                                // true.
                                if( BpmClientUtils.findErrorResult(resultMap).isEmpty() ) {
                                    // 直接在流程实例上进行评论
                                    JSONObject jsoComment = new JSONObject();
                                    jsoComment.put("actionType", transferType);
                                    jsoComment.put("creator", fromUserId);
                                    jsoComment.put("createTime", System.currentTimeMillis());
                                    jsoComment.put("documentId", documentId);
                                    jsoComment.put("taskId", taskId);
                                    jsoComment.put("note", note);
                                    Map<String, Object> tmap;
                                    try {
                                        // Commons BeanUtils.describe turns pubBo's readable
                                        // properties into a string map for the comment. If that
                                        // fails, the comment is sent with an empty map.
                                        tmap = org.apache.commons.beanutils.BeanUtils.describe(pubBo);
                                    }catch (Exception ex) {
                                        LOG.error("无法将pubBo转换为Map对象！", ex);
                                        tmap = new HashMap<>();
                                    }
                                    jsoComment.put("pubBo", tmap);
                                    jsoComment.put("isSignCount", true);

                                    resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()));
                                }

                                // The new exchange record id is stamped on every entry of the new
                                // round, which is how a later countersign transfer finds this
                                // round through getExchangeRecordId.
                                String recordId = bpmInstExchRecordService.create(request, documentId, taskId, appId, "", transferType, strTargetUsers, note, fromUserId);

                                /* 将产生的新的更新后的会签处理人数据写入到表中 */
                                for(BpmNextTaskOwner tkown : groupOfNextOwners) {
                                    // The stamped copies are then created as new rows, since their
                                    // ntoId was not copied, while the old rows were already
                                    // closed. The sign-count record stores openCount for this
                                    // activity.
                                    tkown.setExchangeRecordId(recordId);
                                }
                                // 只写入新产生的处理人记录数据
                                bpmNextTaskOwnerService.create(groupOfNextOwners);
                                // 会签计数
                                bpmInstanceSignCountService.create(curUserNum, documentId, instanceId, recordId, openCount, activityMeta.getActivityBpdId());
                                // 创建审批记录数据
                                bpmAuditRecordService.createAuditRecord(request, appId, documentId, taskId, false, "", note, transferType, recordId, fromUserId);
                                // 插入bpm同步任务标记表数据，通知BPM异步任务进行任务信息同步
                                bpmSyncTaskFlagService.create(documentId, instanceId, taskId);
                                // Marks the Received tasks gathered at the start as closed in the
                                // local task table.
                                bpmTaskInfoService.updateTaskInfoClosedState(documentId, instanceId, taskIds);


                            }else {
                                resultMap.put("error", tokenStatus);
                            }

                        }else {
                            // 找不到与任务ID匹配的token对象，不执行会签操作
                            HttpReturnStatus errorStatus = new HttpReturnStatus();
                            errorStatus.setCode(-1);
                            errorStatus.setMsg("找不到与任务ID匹配的Token对象！taskId=" + taskId + ", instance=" + instanceId);
                            resultMap.put("error", errorStatus );
                        }

                    }else {
                        resultMap.put("error", instStatus);
                    }

                    // The instance client is closed here once the variables were stored and the
                    // token steps ran.
                    instUtils.closeClient();

                }else {
                    // Variable-setting errors are merged in under their own keys.
                    resultMap.putAll(instDataErrorStatus);
                }


            }else {
                // The caller has no open entry in this activity's owner list, so there is nothing
                // to hand over.
                String msg = "当前用户不在会签处理人列表中，无法进行转签操作！taskId=" + taskId;
                throw new SmartformsException(msg);
            }

        }else {
            // No instance for the document: error code -1 under the key error, with no changes
            // made.
            HttpReturnStatus errorStatus = new HttpReturnStatus();
            errorStatus.setCode(-1);
            errorStatus.setMsg("找不到流程实例信息！documentId=" + documentId);
            resultMap.put("error", errorStatus );
        }


        return resultMap;
    }


    /**
     * Creates a BPM team role from the given BPM names plus, when groupName is set, every member
     * of that BPM group except the user behind fromUserId (compared case-insensitively). A set
     * removes duplicates: targets u1 and u2 with group members fromUser, u2 and u3 give u1, u2,
     * u3. The member list is appended to outMembers for the caller, and the new role name is
     * returned. A failed group lookup or role creation throws.
     */
    private String combineTransferUser(HttpServletRequest request, BpmGlobalConfig bpmCfg, List<String> userBpmNames, String groupName, List<String> outMembers, String fromUserId)
            throws SmartformsException {
        String twgrpName = "";

        String currBpmName = orgEmployeeService.getEmployeeBpmKeyByEmpNum(fromUserId);

        Set<String> userBpmNamesSet = new HashSet<>();
        userBpmNamesSet.addAll(userBpmNames);

        if( StringUtils.isNotBlank(groupName) ) {
            BpmOrganizeUtils orgUtils = new BpmOrganizeUtils(bpmCfg, true, request.getServletContext());
            HttpReturnStatus groupStatus = orgUtils.getGroupDetails(request, groupName);
            // The organization client is closed right after the single lookup, before the response
            // is parsed.
            orgUtils.closeClient();
            if( !BpmClientUtils.isErrorResult(groupStatus) ){
                JSONObject jsoMsg = new JSONObject(groupStatus.getMsg());
                JSONObject jsoData = jsoMsg.getJSONObject("data");
                JSONArray jayMembers = jsoData.optJSONArray("members");
                if( jayMembers != null && jayMembers.length() > 0 ) {
                    for(int i=0; i<jayMembers.length(); i++) {
                        String memName = jayMembers.optString(i);
                        if( StringUtils.isNotBlank(memName) && !memName.equalsIgnoreCase(currBpmName) ) { // 去除源用户名称
                            userBpmNamesSet.add(memName);
                        }
                    }
                }

            }else{
                String msg = "获取组详细信息发生异常！groupName=" + groupName;
                throw new SmartformsException(msg);
            }

        }

        Random random = new Random();
        // The role name is twrole_, then the current epoch milliseconds, r and a random digit from
        // 0 to 9, so two calls in the same millisecond can still differ.
        int rnum = random.nextInt(10);
        twgrpName = new StringBuilder("twrole_").append(new Date().getTime()).append("r").append(rnum).toString();

        BpmServiceUtils srvUtils = new BpmServiceUtils(bpmCfg, true, request.getServletContext());
        List<String> tmpNames = new ArrayList<>();
        tmpNames.addAll( userBpmNamesSet );
        // outMembers receives the names in the set's iteration order, the same list sent to
        // createTwRole.
        outMembers.addAll( tmpNames );
        HttpReturnStatus roleStatus = srvUtils.createTwRole(request, twgrpName, tmpNames, "");
        srvUtils.closeClient();
        if( BpmClientUtils.isErrorResult(roleStatus) ) {
            String msg = "创建TWRole失败！\r\n" + roleStatus.getMsg();
            throw new SmartformsException(msg);
        }

        return twgrpName;
    }

    /**
     * Runs execute with the given transferType, then throws if the result holds an error, using
     * the message of the errorResult entry. On success, each parsed target with an employee number
     * is passed to saveNextOwnersRight for the document, recorded against the session user stored
     * as _currUserNum.
     */
    public Map<String, HttpReturnStatus> executeAuthorizeTransfer(HttpServletRequest request, BpmGlobalConfig bpmCfg, String targetUser, String taskId, String documentId,
                                                                  String appId, String note, String fromUserId, String transferType)
                                                                    throws Exception {

        Session session = SecurityUtils.getSubject().getSession();
        String currUserNum = (String) session.getAttribute("_currUserNum");

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("request", request);
        paramsMap.put("bpmCfg", bpmCfg);
        paramsMap.put("targetUser", targetUser);
        paramsMap.put("taskId", taskId);
        paramsMap.put("documentId", documentId);
        paramsMap.put("appId", appId);
        paramsMap.put("note", note);
        paramsMap.put("transferType", transferType);
        paramsMap.put("fromUserId", fromUserId);

        Map<String, HttpReturnStatus> resultMap = execute(paramsMap);

        Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);

        boolean haveError = !errorResult.isEmpty();
        if( haveError ) {
            // 操作失败时抛出异常
            String msg = "执行BPM操作有误，操作失败！\r\n";
            String bpmmsg = errorResult.get("errorResult").getMsg();
            msg += (bpmmsg == null ? "" : bpmmsg);
            throw new SmartformsException(msg);
        }

        // The selection string is parsed again here, because execute keeps its parsed list
        // internal.
        List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(targetUser);
        if( !CollectionUtils.isEmpty(emplist) ) {
            for(OrgEmployee orgemp : emplist) {
                if( StringUtils.isNotBlank(orgemp.getEmpNum()) ) {
                    datDocumentRightService.saveNextOwnersRight(currUserNum, documentId, orgemp.getEmpNum());
                }
            }
            return resultMap;
        }

        return resultMap;
    }


    /**
     * Same flow as executeAuthorizeTransfer, but transferType is fixed to admintransfer, which
     * execute records as routing type __admintransfertask.
     */
    public Map<String, HttpReturnStatus> executeAdminTransfer(HttpServletRequest request, BpmGlobalConfig bpmCfg, String targetUser, String taskId,
                                                              String documentId, String appId, String note, String fromUserId) throws Exception {
        Session session = SecurityUtils.getSubject().getSession();
        String currUserNum = (String) session.getAttribute("_currUserNum");

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("request", request);
        paramsMap.put("bpmCfg", bpmCfg);
        paramsMap.put("targetUser", targetUser);
        paramsMap.put("taskId", taskId);
        paramsMap.put("documentId", documentId);
        paramsMap.put("appId", appId);
        paramsMap.put("note", note);
        paramsMap.put("transferType", "admintransfer");
        paramsMap.put("fromUserId", fromUserId);

        Map<String, HttpReturnStatus> resultMap = execute(paramsMap);

        Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);

        boolean haveError = !errorResult.isEmpty();
        if( haveError ) {
            // 操作失败时抛出异常
            String msg = "BPM管理员转签失败！\r\n";
            String bpmmsg = errorResult.get("errorResult").getMsg();
            msg += (bpmmsg == null ? "" : bpmmsg);
            throw new SmartformsException(msg);
        }

        // Document rights go to every selected target with a non-blank employee number, and only
        // after the transfer succeeded.
        List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(targetUser);
        if( !CollectionUtils.isEmpty(emplist) ) {
            for(OrgEmployee orgemp : emplist) {
                if( StringUtils.isNotBlank(orgemp.getEmpNum()) ) {
                    datDocumentRightService.saveNextOwnersRight(currUserNum, documentId, orgemp.getEmpNum());
                }
            }
            return resultMap;
        }


        return resultMap;
    }


}
