/*
 * Synchronises locally stored BPM process instance and task states with the BPM server, driven by
 * rows in the sync signal table whose process status is "open". Signals whose type is
 * "instanceUpdate" are handled first. Each one fetches the instance details through a single
 * BpmInstanceUtils client, then copies the instance state and execution state onto the local
 * instance and task records. Failed instances notify the workflow admin by email and webhook.
 * Signals whose type is "instanceEnd" are handled next and mark the instance and its tasks
 * finished once every local task is closed. Each signal is then closed, or its fail count is
 * raised until MAX_FAIL_COUNT closes it.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.constant.bpm.BpmApiEntityStatus;
import com.taldelor.smartforms.dao.bpm.BpmInstanceSyncErrmailDao;
import com.taldelor.smartforms.dao.bpm.BpmInstanceSyncSignalDao;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmInstanceSyncErrmail;
import com.taldelor.smartforms.entity.bpm.BpmInstanceSyncSignal;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.WebHookService;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service that relies on the gdao inherited from BaseDataService for generic entity updates
 * and on injected DAOs and services for signals, tasks, config and notifications.
 */
@Service
public class BpmInstanceSyncSignalService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(BpmInstanceSyncSignalService.class);

    /**
     * Retry limit for a signal: the stored fail count goes from null (treated as 0) up to 100, and
     * the signal is closed once that limit is met instead of being incremented again.
     */
    private final int MAX_FAIL_COUNT = 100;

    @Autowired
    private BpmInstanceInfoService bpmInstanceInfoService;

    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;
    
    @Autowired
    private BpmInstanceSyncSignalDao bpmInstanceSyncSignalDao;

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;

    @Autowired
    private BpmEmailNotificationService bpmEmailNotificationService;

    @Autowired
    private OrgEmployeeService orgEmployeeService;

    @Autowired
    private BpmInstanceSyncErrmailDao bpmInstanceSyncErrmailDao;
    
    @Autowired
    private BpmProcessMetaService bpmProcessMetaService;

    @Autowired
    private WebHookService webHookService;
    
    
    /**
     * Processes one batch of open signals. lockQuery is passed straight through to the DAO's list
     * query. The BPM config, client and response cache live only for this call, and the client is
     * closed in the finally block.
     */
    public void updateSyncInstance(boolean lockQuery) {
        // 获取业务应用的BPM服务器
        final BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
        // One client built from the first active BPM config is reused for every API call in this
        // run.
        final BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, true);
        // Per-run cache of getInstance responses keyed by instance ID. When two signals name the
        // same instance, the second reuses the first response, including a cached null.
        Map<String, HttpReturnStatus> instanceCaches = new HashMap<>();
        // An exception escaping to the outer catch stops the rest of the batch; signals already
        // updated keep their changes.
        try {
            // 获取open的同步信号
            List<Map<String, Object>> syncSignalList = bpmInstanceSyncSignalDao.listByProcStatus("open", lockQuery);
            // 处理更新实例的信号
            List<Map<String, Object>> updInstList = syncSignalList.stream()
                    .filter(signal -> "bpmInstance".equals((String) signal.get("OBJECT_TYPE")) &&
                            "instanceUpdate".equals((String) signal.get("SYNC_TYPE")))
                    .collect(Collectors.toList());

            // failMsg collects the latest reason this signal might fail. It becomes part of the
            // stored result only if the first task is not found and the fail-count branch runs.
            for (Map<String, Object> updInst : updInstList) {
                String failMsg = "";
                String signalId = (String) updInst.get("SIGNAL_ID");
                String instId = (String) updInst.get("SYNC_OBJECT_ID");
                // Signals with a blank object ID get no handling at all and stay open.
                if (StringUtils.isNotBlank(instId)) {
                    // 根据instanceId获取操作任务信息
                    List<BpmTaskInfo> instTasks = bpmTaskInfoService.getTaskInfosByInstanceId(instId);
                    // Fewer than two local task records counts as "task list empty". The code
                    // pauses 1.2 seconds and records the reason, but processing still continues; a
                    // later step may overwrite failMsg.
                    if (instTasks.isEmpty() || instTasks.size() <= 1) {
                        Thread.sleep(1200L);
                        failMsg = "流程实例的任务信息列表是空的！instanceId=" + instId;
                    }
                    // 调用BPM的API接口获取流程实例详细信息
                    HttpReturnStatus instStatus = null;
                    // containsKey is checked instead of a null result, so a null response is
                    // cached and not fetched again within this run.
                    if (! instanceCaches.containsKey(instId)) {
                        instStatus = instUtils.getInstance(bpmcfg.getBpmAdminName(), bpmcfg.getBpmAdminPsw(), instId);
                        instanceCaches.put(instId, instStatus);
                    } else {
                        instStatus = instanceCaches.get(instId);
                    }
                    // Becomes true only when the response lists the instance's first task ID and
                    // local task rows exist for that ID. It alone decides whether the signal is
                    // closed with the API result.
                    boolean foundFirstTask = false;
                    if (instStatus != null) {
                        // A 401 skips parsing and falls through to the shared tail, where
                        // foundFirstTask is false, so the fail count goes up.
                        if (401 == instStatus.getCode()) {
                            // BPM登录授权失败，无法获取流程详细信息！
                            failMsg = "BPM登录授权失败，无法获取流程详细信息！instanceId=" + instId + ", signalId=" + signalId;
                            LOG.error(failMsg);
                        } else if (!BpmClientUtils.isErrorResult(instStatus)) {
                            try {
                                JSONObject jsoMsg = new JSONObject(instStatus.getMsg());
                                JSONObject jsoData = jsoMsg.optJSONObject("data");
                                // This continue and the one below go to the next signal without
                                // loading or updating this one, so it stays open with an unchanged
                                // fail count.
                                if (jsoData == null) {
                                    failMsg = "获取实例详细信息的data节点信息失败！instanceId=" + instId + ", signalId=" + signalId;
                                    continue;
                                }
                                // Missing fields become empty strings, so the equals checks below
                                // compare against "" rather than null.
                                String instState = jsoData.optString("state", "");
                                String instExecState = jsoData.optString("executionState", "");

                                BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(instId);
                                if (instInfo != null) {
                                    // The instance row is written only when either state actually
                                    // differs, and its update time is refreshed at that point.
                                    if (!instState.equals(instInfo.getInstanceState()) ||
                                            !instExecState.equals(instInfo.getInstanceExecState())) {
                                        instInfo.setInstanceState(instState);
                                        instInfo.setInstanceExecState(instExecState);
                                        instInfo.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                                        gdao.update(instInfo);
                                    }
                                } else {
                                    failMsg = "没有找到流程实例信息，无法同步实例状态！instanceId=" + instId + ", signalId=" + signalId;
                                    // err没有找到流程实例信息，无法同步实例状态！
                                    LOG.error(failMsg);
                                }

                                // By the time this check runs, the instance row may already have
                                // been updated, so a response without tasks still leaves the new
                                // instance state in place.
                                JSONArray jayTasks = jsoData.optJSONArray("tasks");
                                if (jayTasks == null || jayTasks.length() <= 0) {
                                    failMsg = "流程实例详细信息的tasks任务列表节点为空！instanceId=" + instId + ", signalId=" + signalId;
                                    continue;
                                }
                                if (instInfo != null) {
                                    // 同步各任务的实例状态和任务状态
                                    for (int i = 0; i < jayTasks.length(); i ++) {
                                        JSONObject jsoTask = jayTasks.getJSONObject(i);
                                        String tkiid = jsoTask.optString("tkiid", "");
                                        String tkstate = jsoTask.optString("state", "");
                                        String tkstatus = jsoTask.optString("status", "");
                                        // Several local rows can share one task ID, and each of
                                        // them is synchronised.
                                        List<BpmTaskInfo> tasks = bpmTaskInfoService.getTaskInfoByTaskId(tkiid);
                                        if (tkiid.equals(instInfo.getFirstTaskId()) && !CollectionUtils.isEmpty(tasks)) {
                                            foundFirstTask = true;
                                        }
                                        for (BpmTaskInfo task : tasks) {
                                            // Local tasks already closed and finished keep their
                                            // own task state and status. Only their copy of the
                                            // instance state is refreshed, and only if it changed.
                                            if ("Closed".equals(task.getTaskStatus()) &&
                                                    "STATE_FINISHED".equals(task.getTaskState())) {
                                                if (!instState.equals(task.getInstanceState()) ||
                                                        !instExecState.equals(task.getInstanceExecState())) {
                                                    task.setInstanceState(instState);
                                                    task.setInstanceExecState(instExecState);
                                                    gdao.update(task);
                                                }
                                            } else {
                                                // The first task is always overwritten with all four
                                                // values from the response and written even when
                                                // nothing changed. Every other task is written only
                                                // when at least one of the four values differs.
                                                if (tkiid.equals(instInfo.getFirstTaskId())) {
                                                    task.setInstanceState(instState);
                                                    task.setInstanceExecState(instExecState);
                                                    task.setTaskState(tkstate);
                                                    task.setTaskStatus(tkstatus);
                                                    gdao.update(task);
                                                } else {
                                                    if (!instState.equals(task.getInstanceState()) ||
                                                            !instExecState.equals(task.getInstanceExecState()) ||
                                                            !tkstate.equals(task.getTaskState()) ||
                                                            !tkstatus.equals(task.getTaskStatus())) {
                                                        task.setInstanceState(instState);
                                                        task.setInstanceExecState(instExecState);
                                                        task.setTaskState(tkstate);
                                                        task.setTaskStatus(tkstatus);
                                                        gdao.update(task);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // 状态为异常的流程，发送通知邮件，以便后续处理任务
                                    if ("Failed".equals(instExecState) || "STATE_FAILED".equals(instState)) {
                                        // Email deduplication is keyed on the number of tasks in
                                        // the response. For example, a failed instance with 3
                                        // tasks triggers one email and a record with taskCount 3.
                                        // Later runs that still see 3 tasks send nothing, but if a
                                        // 4th task appears, sendNotify becomes true again.
                                        boolean sendNotify = false;
                                        List<BpmInstanceSyncErrmail> syncErrmailList = bpmInstanceSyncErrmailDao.listByInstanceId(instId);
                                        int taskCount = jayTasks.length();
                                        if (CollectionUtils.isEmpty(syncErrmailList)
                                                || !syncErrmailList.stream().anyMatch(errmail -> taskCount == errmail.getTaskCount())) {
                                            sendNotify = true;
                                        }
                                        String wfadminEmail = "";
                                        String wfadminName = "";
                                        // The admin is resolved from the process metadata's
                                        // workflow admin selection. When that is missing or parses
                                        // to no users, both email and name stay empty.
                                        BpmProcessMeta procMeta = bpmProcessMetaService.getBpmProcessMeta(instInfo.getProcessAppId(),
                                                instInfo.getBpdId());
                                        if (procMeta != null && StringUtils.isNotBlank(procMeta.getWorkflowAdmin())) {
                                            List<OrgEmployee> orgemps = UserDialogTagUtils.parseUserSelects(procMeta.getWorkflowAdmin());
                                            if (! orgemps.isEmpty()) {
                                                // Only the first parsed user is used, looked up
                                                // again by employee number to get the current email
                                                // and display name.
                                                OrgEmployee orgemp = orgEmployeeService.getUser(orgemps.get(0).getEmpNum());
                                                wfadminEmail = orgemp.getEmail();
                                                wfadminName = orgemp.getEmpName();
                                            }
                                        }
                                        // The title and the two bodies are built even when
                                        // sendNotify is false. The email body is HTML paragraphs,
                                        // and the webhook text carries the same three values
                                        // separated by newlines.
                                        String fmtTitle = "流程实例（ID={0}）发生错误，请检查！";
                                        final String title = MessageFormat.format(fmtTitle, instId);
                                        String fmtContent = "<p>实例ID：{0}</p>";
                                        fmtContent += "<p>BPM服务器：{1}</p>";
                                        fmtContent += "<p>文档ID：{2}</p>";
                                        final String content = MessageFormat.format(fmtContent, instId,
                                                bpmcfg.getBpmServerHost(), instInfo.getDocumentId());

                                        String fmtWebhookText = "实例ID：{0}； \n ";
                                        fmtWebhookText += "BPM服务器：{1}； \n ";
                                        fmtWebhookText += "文档ID：{2}； ";
                                        final String webhookContent = MessageFormat.format(fmtWebhookText, instId,
                                                bpmcfg.getBpmServerHost(), instInfo.getDocumentId());
                                        if (sendNotify) {
                                            // Without an admin email, only an error is logged and
                                            // no dedup record is written. As a result, sendNotify
                                            // stays true for this instance on every later run.
                                            if (StringUtils.isNotBlank(wfadminEmail)) {
                                                try {
                                                    // The dedup record is created only after email()
                                                    // returns without throwing. A failed send is logged,
                                                    // no record is saved, and the next run tries again.
                                                    bpmEmailNotificationService.email(wfadminEmail, title, content, "");
                                                    // 保存数据到数据库，避免重复发送流程实例错误通知邮件
                                                    BpmInstanceSyncErrmail errmail = new BpmInstanceSyncErrmail();
                                                    errmail.setInstanceId(instId);
                                                    errmail.setIsSend("yes");
                                                    errmail.setSignalId(signalId);
                                                    errmail.setTaskCount(taskCount);
                                                    bpmInstanceSyncErrmailDao.create(errmail);
                                                } catch (Exception ex) {
                                                    LOG.error("通知流程管理员流程实例发送错误的邮件发送失败！instanceId=" + instId);
                                                }
                                            } else {
                                                String fmtmsg = "该流程实例没有设置流程管理员或者流程管理员的邮件地址为空，" +
                                                        "无法通知管理员流程实例（{0}）发生了错误！";
                                                LOG.error(MessageFormat.format(fmtmsg, instId));
                                            }

                                            // 发送webhook消息
                                            if ("enabled".equals(bpmcfg.getPushWebhook()) && StringUtils.isNotBlank(wfadminName)) {
                                                // The webhook goes out whenever sendNotify is true,
                                                // pushWebhook is "enabled" and an admin name exists,
                                                // whether or not the email succeeded.
                                                List<String> sendTo = new ArrayList<>();
                                                sendTo.add(wfadminName);
                                                webHookService.sendWebHookFlowNotice("通知", webhookContent, title, sendTo);
                                            }
                                        }
                                    } // end syncErrMail
                                } else {
                                    failMsg = "没有找到流程实例信息，无法同步任务的实例状态！instanceId=" + instId + ", signalId=" + signalId;
                                    // err没有找到流程实例信息，无法同步任务的实例状态！
                                    LOG.error(failMsg);
                                }
                            } catch (Exception ex) {
                                // Parsing or update errors for one signal are only logged. Control
                                // then reaches the shared tail, where foundFirstTask keeps
                                // whatever value it had before the exception.
                                LOG.error("同步更新实例状态和任务状态时发生异常！\r\nsyncSignalId=" + signalId + "\r\n实例详细信息：" + instStatus.getMsg(), ex);
                            }
                        } else if (StringUtils.isNotBlank(instStatus.getMsg())) {
                            // 验证消息的状态，表明实例是不是找到，格式如下：
                            // {"Messages":[{"Code":2556,"Text":"Could not find the process instance: 6749637."}],
                            //    "Transaction":null,
                            //    "Data":{"errorNumber":"InstanceDoesNotExist","errorMessage":"Could not find the process instance: 6749637."}
                            //}
                            try {
                                // Expects the error body's Data.errorNumber field. A body without
                                // Data, or with any other error number, leaves the signal
                                // untouched here.
                                JSONObject jsoErrMsg = new JSONObject(instStatus.getMsg());
                                JSONObject jsoErrorData = jsoErrMsg.optJSONObject("Data");
                                if (jsoErrorData != null) {
                                    String errNum = jsoErrorData.optString("errorNumber", "");
                                    // When the instance does not exist or may not be viewed, the
                                    // signal is closed and the raw code and message are stored as
                                    // its result.
                                    if (BpmApiEntityStatus.ErrorNumber.InstanceDoesNotExist.toString().equals(errNum) ||
                                            BpmApiEntityStatus.ErrorNumber.NotAuthorizedViewInstance.toString().equals(errNum)) {
                                        BpmInstanceSyncSignal syncSignal = bpmInstanceSyncSignalDao.load(signalId);
                                        syncSignal.setProcessStatus("closed");
                                        JSONObject jsoResult = new JSONObject();
                                        jsoResult.put("code", instStatus.getCode());
                                        jsoResult.put("msg", instStatus.getMsg());
                                        syncSignal.setProcessResult(jsoResult.toString());
                                        bpmInstanceSyncSignalDao.update(syncSignal);
                                    }
                                }
                            } catch (Exception ex) {
                                failMsg = "解析流程实例详细信息时发生异常！" + ex.toString() + ", signalId=" + signalId;
                                LOG.error(failMsg, ex);
                            }
                        }
                        // The signal is reloaded here for every non-null response, including after
                        // the close above. Because foundFirstTask is still false on that path, the
                        // fail-count branch below runs as well.
                        BpmInstanceSyncSignal syncSignal = bpmInstanceSyncSignalDao.load(signalId);
                        // Only success on the first task closes the signal with the BPM response's
                        // code and message as the stored result.
                        if (foundFirstTask) {
                            syncSignal.setProcessStatus("closed");
                            JSONObject jsoResult = new JSONObject();
                            jsoResult.put("code", instStatus.getCode());
                            jsoResult.put("msg", instStatus.getMsg());
                            syncSignal.setProcessResult(jsoResult.toString());
                            bpmInstanceSyncSignalDao.update(syncSignal);
                        } else {
                            // 检查失败次数

                            Integer failCount = syncSignal.getFailCount();
                            failCount = (failCount == null ? 0 : failCount);
                            // For example, a stored count of 100 closes the signal with code -1
                            // and the last reason. A count of 42 becomes 43 and the signal stays
                            // open for the next run.
                            if (failCount >= MAX_FAIL_COUNT) {
                                syncSignal.setProcessStatus("closed");
                                JSONObject jsoResult = new JSONObject();
                                jsoResult.put("code", -1);
                                // If no step set a reason, failMsg is still "", and the stored
                                // message ends right after the prefix.
                                String errArg = "已达到同步最大失败次数，找不到实例第一个审批任务，可能原因：" + failMsg;
                                jsoResult.put("msg", errArg);
                                syncSignal.setProcessResult(jsoResult.toString());
                                bpmInstanceSyncSignalDao.update(syncSignal);
                            } else {
                                failCount ++;
                                syncSignal.setFailCount(failCount);
                                JSONObject jsoResult = new JSONObject();
                                jsoResult.put("code", -1);
                                String errArg = "找不到实例第一个审批任务，可能原因：" + failMsg;
                                jsoResult.put("msg", errArg);
                                syncSignal.setProcessResult(jsoResult.toString());
                                bpmInstanceSyncSignalDao.update(syncSignal);
                            }
                        }

                    } else {
                        // A null response closes the signal at once with code -1, without counting
                        // failures.
                        BpmInstanceSyncSignal syncSignal = bpmInstanceSyncSignalDao.load(signalId);
                        syncSignal.setProcessStatus("closed");
                        JSONObject jsoResult = new JSONObject();
                        jsoResult.put("code", -1);
                        jsoResult.put("msg", "instance details is null");
                        syncSignal.setProcessResult(jsoResult.toString());
                        bpmInstanceSyncSignalDao.update(syncSignal);
                    }
                } // end if not blank instanceId
            }
            // 处理结束流程实例的信号
            List<Map<String, Object>> endInstList = syncSignalList.stream()
                    .filter(signal -> "bpmInstance".equals((String) signal.get("OBJECT_TYPE")) &&
                            "instanceEnd".equals((String) signal.get("SYNC_TYPE")))
                    .collect(Collectors.toList());
            // End signals are handled only after all update signals in the batch, so any task
            // states changed above are already in place when this loop reads them.
            for (Map<String, Object> endInst : endInstList) {
                String signalId = (String) endInst.get("SIGNAL_ID");
                String instId = (String) endInst.get("SYNC_OBJECT_ID");
                String failMsg = "";
                // Unlike the update loop, the instance ID is not checked for blank here.
                List<BpmTaskInfo> tasks = bpmTaskInfoService.getTaskInfosByInstanceId(instId);
                // allMatch on an empty list is true, so an instance with no local task rows is
                // treated as fully closed and marked finished.
                boolean allClosed = tasks.stream().allMatch(task -> "STATE_FINISHED".equals(task.getTaskState()) &&
                        "Closed".equals(task.getTaskStatus()));
                BpmInstanceSyncSignal syncSignal = bpmInstanceSyncSignalDao.load(signalId);
                if (allClosed) {
                    BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(instId);
                    if (instInfo != null) {
                        // The instance row is forced to Completed / STATE_FINISHED, and it is
                        // written only when either value differs.
                        if (!"Completed".equals(instInfo.getInstanceExecState()) ||
                                !"STATE_FINISHED".equals(instInfo.getInstanceState())) {
                            instInfo.setInstanceExecState("Completed");
                            instInfo.setInstanceState("STATE_FINISHED");
                            instInfo.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                            gdao.update(instInfo);
                        }
                    } else {
                        failMsg = "没有找到流程实例信息，无法同步实例状态！instanceId=" + instId + ", signalId=" + signalId;
                        // err没有找到流程实例信息，无法同步实例状态！
                        LOG.error(failMsg);
                    }
                    // Every task gets the finished instance state and all are written in one batch
                    // update, even tasks whose values did not change.
                    tasks.stream().forEach(task -> {
                        task.setInstanceExecState("Completed");
                        task.setInstanceState("STATE_FINISHED");
                    });
                    gdao.update(tasks);

                    // The signal closes with code 200 even if the local instance row was missing
                    // and only an error was logged.
                    syncSignal.setProcessStatus("closed");
                    JSONObject jsoResult = new JSONObject();
                    jsoResult.put("code", 200);
                    jsoResult.put("msg", "instance end sync complete.");
                    syncSignal.setProcessResult(jsoResult.toString());
                    bpmInstanceSyncSignalDao.update(syncSignal);
                } else {
                    failMsg = "流程实例中还有部分任务的任务状态未关闭，所以流程实例状态不能设置为关闭，" +
                            "需要先等待任务关闭！instanceId=" + instId + ", signalId=" + signalId;
                    // err流程实例还有审批步骤为未关闭状态，需要先等待任务关闭完成
                    LOG.error(failMsg);

                    Integer failCount = syncSignal.getFailCount();
                    failCount = (failCount == null ? 0 : failCount);
                    // Closes only when the stored count equals MAX_FAIL_COUNT; in every other case
                    // the count is incremented and the reason saved. For example, a null count
                    // becomes 1 on the first pending run.
                    if (failCount == MAX_FAIL_COUNT) {
                        syncSignal.setProcessStatus("closed");
                        JSONObject jsoResult = new JSONObject();
                        jsoResult.put("code", -1);
                        String errArg = "已达到同步信号最大失败次数，同步信号自动关闭！原因：" + failMsg;
                        jsoResult.put("msg", errArg);
                        syncSignal.setProcessResult(jsoResult.toString());
                        bpmInstanceSyncSignalDao.update(syncSignal);
                    } else {
                        failCount ++;
                        syncSignal.setFailCount(failCount);
                        JSONObject jsoResult = new JSONObject();
                        jsoResult.put("code", -1);
                        jsoResult.put("msg", failMsg);
                        syncSignal.setProcessResult(jsoResult.toString());
                        bpmInstanceSyncSignalDao.update(syncSignal);
                    }
                }
            }
        } catch (Exception ex) {
            // Catches anything from the DAO calls, JSON building or the sleep above, logging it
            // once for the whole batch.
            LOG.error("更新未处理的BPM同步信号时发生异常！", ex);
        } finally {
            // Runs even after an exception, so the client opened at the start of this call is
            // always released.
            instUtils.closeClient();
        }
    }

}
