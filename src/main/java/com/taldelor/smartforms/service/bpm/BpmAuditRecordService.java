/*
 * Stores and reads approval opinion records (BpmAuditRecord) for documents through the inherited
 * gdao. The listAll overloads and load read records in creation order and log a warning when
 * nothing is found, and create assigns a prefixed random id and a creation timestamp before
 * saving. createAuditRecord takes either a servlet request or a cookie and gathers task details,
 * from locally stored task info when there is any and otherwise from the BPM server. It then
 * resolves the current user, the acting employee and an optional delegating authorizer, converts
 * the arrival and due times, looks up the node's note type, and saves the record through create.
 * delete removes a batch of records by id and returns a text summary of what it removed.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAuditRecord;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizeRecord;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.DateFmtUtils;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmOrganizeUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.hibernate.Query;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 审批记录
 */
@Service
public class BpmAuditRecordService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(BpmAuditRecordService.class);

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;
    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;
    @Autowired
    private BpmAuthorizeRecordService bpmAuthorizeRecordService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;
    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;


    /**
     * Returns one page of the document's records ordered by createTime and writes the unpaged
     * total into ttlCount, so the caller gets the page and the total from one call; page and rows
     * mean whatever gdao.findByPage takes them to mean.
     */
    public List<BpmAuditRecord> listAll(String documentId, int page, int rows, AtomicLong ttlCount) {
        List<BpmAuditRecord> reclist = gdao.findByPage("from BpmAuditRecord where documentId=?  order by createTime",
                page, rows, documentId);
        // The count uses the same filter without paging, so with 23 records and rows=10 the list
        // holds at most 10 entries while ttlCount is set to 23.
        long count = gdao.count("from BpmAuditRecord where documentId=? ", new Object[]{documentId});
        ttlCount.set(count);
        if (reclist.isEmpty()) {
            LOG.warn("找不到审批意见！" + "documentId: {}", documentId);
        }
        return reclist;
    }

    /**
     * Unpaged variant that returns every record for the document in creation order; an empty
     * result is logged but still returned as the empty list.
     */
    public List<BpmAuditRecord> listAll(String documentId) {
        String hql = "from BpmAuditRecord where documentId=? order by createTime";
        List<BpmAuditRecord> reclist = gdao.queryHQL(hql, documentId);
        if (reclist.isEmpty()) {
            LOG.warn("找不到审批意见！" + "documentId: {}", documentId);
        }
        return reclist;
    }

    /**
     * Builds the Hibernate Query directly because it binds a positional parameter (index 0) for
     * documentId and a named list parameter for resultType in the same statement.
     */
    public List<BpmAuditRecord> listAll(String documentId, List<String> recordTypes) {
        String hql = "from BpmAuditRecord where documentId=? and  resultType in (:recordType) order by createTime";
        Query query = gdao.getSession().createQuery(hql);
        query.setParameter(0, documentId);
        query.setParameterList("recordType", recordTypes);
        List<BpmAuditRecord> reclist = query.list();
        if (reclist.isEmpty()) {
            // The types are joined only for the warning text, each followed by a comma, so
            // ["agree","reject"] becomes "agree,reject,".
            String types = "";
            for (String rt : recordTypes) {
                types += rt + ",";
            }
            LOG.warn("找不到审批意见！" + "documentId={}", documentId + ", recordType=" + types);
            return reclist;
        }
        return reclist;
    }

    /**
     * Returns null for an unknown id after logging it, so callers must check the result.
     */
    public BpmAuditRecord load(String recordId) {
        BpmAuditRecord record = gdao.findById(BpmAuditRecord.class, recordId);
        if (record == null) {
            LOG.warn("找不到审批意见！recordId:" + recordId);
        }
        return record;
    }

    /**
     * 创建审批意见
     */
    public String create(BpmAuditRecord record) {
        // Ids have the form "bpm_audrec:" plus a random UUID; any recordId or createTime the
        // caller already set on the record is overwritten before the save.
        String recordId = "bpm_audrec:" + UUID.randomUUID().toString();
        record.setRecordId(recordId);
        record.setCreateTime(new Timestamp(new Date().getTime()));
        gdao.save(record);
        return recordId;
    }

    /**
     * 根据taskid 创建审批意见对象
     *
     * @param isAgent            是否代理审批
     * @param actionResult       其他操作结果的描述文字
     * @param submitNote         用户提交的审批意见
     * @param resultType         审批结果类型
     * @param exchangeRecordId   交换实例的ID
     * @param actionManId        操作人id
     */
    public String createAuditRecord(HttpServletRequest request, String appId, String documentId, String taskId, boolean isAgent, String actionResult, String submitNote, String resultType, String exchangeRecordId, String actionManId) throws SmartformsException {
        // Request-based entry point; it and the cookie overload both pass the web object on as
        // Object, and createAuditRecordSelf works out its type again.
        return createAuditRecordSelf(request, appId, documentId, taskId, isAgent, actionResult, submitNote, resultType, exchangeRecordId, actionManId);
    }

    public String createAuditRecord(Cookie cookie, String appId, String documentId, String taskId, boolean isAgent, String actionResult, String submitNote, String resultType, String exchangeRecordId, String actionManId) throws SmartformsException {
        return createAuditRecordSelf(cookie, appId, documentId, taskId, isAgent, actionResult, submitNote, resultType, exchangeRecordId, actionManId);
    }
    /**
     * Every task field starts as an empty string, so data that cannot be found is stored as "" or
     * as a null timestamp instead of leaving the field unset.
     */
    private String createAuditRecordSelf(Object webobj, String appId, String documentId, String taskId, boolean isAgent, String actionResult, String submitNote, String resultType, String exchangeRecordId, String actionManId) throws SmartformsException {
        String recordId = "";
        BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
        String taskName = "";
        String startTime = "";
        String instanceId = "";
        String taskNodeId = "";
        String snapshotId = "";
        String dueTime = "";
        String ipAddr = "";
        // Going by the casts below, 1 means an HttpServletRequest and 2 means a Cookie; any other
        // value throws SmartformsException before a record is saved.
        int webobjType=HttpRequestUtils.isRequestOrCookieType(webobj);

        // Locally stored task info takes priority, and only its first entry is used; the BPM
        // server is queried only when nothing is stored for taskId.
        List<BpmTaskInfo> tmpTasks = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
        if (!CollectionUtils.isEmpty(tmpTasks)) {
            // The client address can only be read from a request, so with a cookie ipAddr stays
            // empty.
            if (webobjType==1) {
                HttpServletRequest request=(HttpServletRequest)webobj;
                ipAddr = HttpRequestUtils.getRemoteHost(request);
            }
            BpmTaskInfo task1 = tmpTasks.get(0);
            taskName = task1.getTaskName();
            startTime = task1.getStartTime();
            instanceId = task1.getInstanceId();
            taskNodeId = task1.getNodeId();
            snapshotId = task1.getSnapshotBpdId();
            dueTime = task1.getDueTime();

        } else {
            // Remote lookup: the task utility is built differently for each web type, and its
            // client is closed right after the one details call, before the response is parsed.
            HttpReturnStatus taskHttpStatus = null;
            BpmTaskUtils taskUtils = null;
            if (webobjType==1) {
                HttpServletRequest request=(HttpServletRequest)webobj;
                taskUtils = new BpmTaskUtils(bpmcfg, true, request.getServletContext());
                taskHttpStatus = taskUtils.getTaskDetails(request, taskId, true);
                ipAddr = HttpRequestUtils.getRemoteHost(request);
            } else if(webobjType==2){
                Cookie cookie=(Cookie)webobj;
                taskUtils = new BpmTaskUtils(bpmcfg, true);
                taskHttpStatus = taskUtils.getTaskDetails(cookie, taskId);
            }else{
                throw new SmartformsException("Web对象类型不正确，无法执行请求！");
            }
            if (taskUtils != null) {
                taskUtils.closeClient();
            }
            // The response must be a non-error result whose JSON has status "200" and a data
            // object; anything else leaves all task fields empty.
            if (taskHttpStatus != null && !BpmClientUtils.isErrorResult(taskHttpStatus)) {
                JSONObject jsoTask = new JSONObject(taskHttpStatus.getMsg());
                String status = jsoTask.optString("status", "");
                if ("200".equals(status)) {
                    JSONObject jsoData = jsoTask.optJSONObject("data");
                    if (jsoData != null) {
                        taskName = jsoData.optString("name", "");
                        startTime = jsoData.optString("startTime", "");
                        // piid becomes instanceId, and flowObjectID becomes the node id used later
                        // for both the note type lookup and the authorization lookup.
                        instanceId = jsoData.optString("piid", "");
                        taskNodeId = jsoData.optString("flowObjectID", "");
                        //读取pubBo中的快照ID
                        JSONObject jsoData2 = jsoData.optJSONObject("data");
                        // The snapshot id is read from data.data.variables.pubBo.snapshotId, and
                        // each level is null-checked, so a missing level leaves snapshotId empty.
                        if (jsoData2 != null) {
                            JSONObject jsoVar = jsoData2.optJSONObject("variables");
                            if (jsoVar != null) {
                                JSONObject jsobo = jsoVar.optJSONObject("pubBo");
                                if (jsobo != null) {
                                    snapshotId = jsobo.optString("snapshotId", "");
                                }
                            }
                        }
                        dueTime = jsoData.optString("dueTime", "");
                    }
                }

            }
        }

        BpmAuditRecord record = new BpmAuditRecord();
        record.setAppId(appId);
        record.setDocumentId(documentId);
        record.setTaskId(taskId);
        record.setTaskName(taskName);
        record.setIpAddress(ipAddr);

        // The creator is the logged-in user. For a request it comes from the Shiro session
        // attribute "_currUserNum". For a cookie, the BPM current-user call returns a userName
        // that is mapped to an employee number. If that mapping fails, the creator stays "".
        String curUserNum = "";
        if (webobjType==1) {
            Session session = SecurityUtils.getSubject().getSession();
            curUserNum = (String) session.getAttribute("_currUserNum");
        } else if(webobjType==2){
            Cookie cookie=(Cookie)webobj;
            BpmOrganizeUtils orgUtils = new BpmOrganizeUtils(bpmcfg, false);
            HttpReturnStatus userStatus = orgUtils.getCurrentUser(cookie);
            orgUtils.closeClient();
            if (!BpmClientUtils.isErrorResult(userStatus)) {
                JSONObject jsoMsg = new JSONObject(userStatus.getMsg());
                JSONObject jsoData = jsoMsg.optJSONObject("data");
                String userName = jsoData.optString("userName", "");
                OrgEmployee emp = orgEmployeeService.getEmployeeByBpmName(userName);
                if (emp != null) {
                    curUserNum = emp.getEmpNum();
                }
            }
        }else{
            throw new SmartformsException("Web对象类型不正确，无法执行请求！");
        }

        record.setCreator(curUserNum);
        // The acting user is looked up separately from the creator; an unknown actionManId is
        // still stored, with an empty name.
        OrgEmployee orgemp = orgEmployeeService.getUser(actionManId);
        String actionManName = "";
        if (orgemp != null) {
            actionManName = orgemp.getEmpName();
        }
        record.setActionUserId(actionManId);
        record.setActionUserName(actionManName);
        // For delegated approval the authorizer is searched for by document, acting user and node,
        // and only the first match is recorded; no match, or a non-agent call, stores empty agent
        // fields.
        if (isAgent) {
            //获取所有委托对象
            List<BpmAuthorizeRecord> authorRecords = bpmAuthorizeRecordService.getAuthorizeRecord(documentId, actionManId, taskNodeId);
            if(!authorRecords.isEmpty()){
                //取第一个委托人
                BpmAuthorizeRecord authorRec=authorRecords.get(0);
                String userId = authorRec.getAuthorizer();
                record.setAgentUserId(userId);
                OrgEmployee tmpOrgemp = orgEmployeeService.getUser(userId);
                record.setAgentUserName(tmpOrgemp != null ? tmpOrgemp.getEmpName() : "");
            }
            else{
                record.setAgentUserId("");
                record.setAgentUserName("");
            }

        } else {
            record.setAgentUserId("");
            record.setAgentUserName("");
        }
        // A start time containing "T" is treated as a BPM UTC time and converted with
        // formatBpmDateToBJDate before it is parsed as "yyyy-MM-dd HH:mm:ss"; other values are
        // parsed directly. A blank value, or a parse that returns null, leaves arrivalTime null.
        if (StringUtils.isNotBlank(startTime)) {
            Date date = null;
            if (startTime.contains("T")) {
                //该时间是BPM的UTC时间
                String bjdateStr = DateFmtUtils.formatBpmDateToBJDate(startTime);
                date = DateFmtUtils.formatDateString(bjdateStr, "yyyy-MM-dd HH:mm:ss");
            } else {
                date = DateFmtUtils.formatDateString(startTime, "yyyy-MM-dd HH:mm:ss");
            }
            if (date != null) {
                record.setArrivalTime(new Timestamp(date.getTime()));
            } else {
                record.setArrivalTime(null);
            }
        } else {
            record.setArrivalTime(null);
        }
        // submitTime is the current moment; create sets createTime separately just afterwards.
        record.setSubmitTime(new Timestamp(new Date().getTime()));
        record.setActionResult(actionResult);
        record.setNote(submitNote);

        //查找任务关联的节点（TaskNodeId)的配置信息，获取NoteType字段值
        if (StringUtils.isNotBlank(taskNodeId)) {
            BpmActivityMeta actymeta = bpmActivityMetaService.getBpmActivityMeta(taskNodeId, snapshotId);
            if (actymeta != null) {
                record.setNoteType(actymeta.getNoteType());
            } else {
                record.setNoteType("");
            }
        } else {
            record.setNoteType("");
        }
        record.setResultType(resultType);

        // dueTime goes through the same UTC-or-plain conversion as the arrival time, and any
        // failure leaves it null.
        if (StringUtils.isNotBlank(dueTime)) {
            Date date = null;
            if (dueTime.contains("T")) {
                //该时间是BPM的UTC时间
                String bjdateStr = DateFmtUtils.formatBpmDateToBJDate(dueTime);
                date = DateFmtUtils.formatDateString(bjdateStr, "yyyy-MM-dd HH:mm:ss");
            } else {
                date = DateFmtUtils.formatDateString(dueTime, "yyyy-MM-dd HH:mm:ss");
            }
            if (date != null) {
                record.setDueTime(new Timestamp(date.getTime()));
            } else {
                record.setDueTime(null);
            }
        } else {
            record.setDueTime(null);
        }

        record.setInstanceId(instanceId);
        record.setTaskNodeId(taskNodeId);

        record.setInstanceExchnageRecordId(exchangeRecordId);
        // create assigns the id and createTime and persists the record; the id it returns is this
        // method's result.
        recordId = create(record);

        return recordId;
    }

    /**
     * 根据多个审批意见的ID数组，删除多个审批意见记录
     */
    public String delete(String[] delRecordIds) {
        // Ids that are not found are skipped; the records that are found are collected and deleted
        // together in one gdao.delete call.
        List<BpmAuditRecord> recordList = new ArrayList<BpmAuditRecord>();
        String delmsg = "";
        for (int i = 0; i < delRecordIds.length; i++) {
            BpmAuditRecord record = gdao.findById(BpmAuditRecord.class, delRecordIds[i]);
            if (record != null) {
                recordList.add(record);
                // A record "bpm_audrec:x" with document D, task T and name N adds
                // "bpm_audrec:x(docid:DtaskId:T taskName:N)". A full-width comma follows unless
                // the entry's position is the last index of the input array.
                delmsg += record.getRecordId() + "(docid:" + record.getDocumentId() + "taskId:" + record.getTaskId() + " taskName:" + record.getTaskName() + ")";
                if (i < delRecordIds.length - 1) {
                    delmsg += "，";
                }
            }
        }
        // An empty array, or ids that all fail to resolve, deletes nothing, logs nothing and
        // returns "".
        if (!recordList.isEmpty()) {
            gdao.delete(recordList);
            LOG.info("删除审批意见，已删除：" + delmsg);
        }
        return delmsg;
    }

}
