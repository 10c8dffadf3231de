/*
 * Serves the JSON endpoints behind a process-routing toolbar: the earlier steps a task can be sent
 * back to, a tree of a process instance's human steps, a status check of the instance's task list,
 * and the assignees of received tasks. Rollback candidates start from a document's forward
 * exchange records. These are narrowed step by step against activity metadata, auto-commit records
 * and allowed-reject settings, then optionally reshaped by a configured Groovy script or filter
 * class. The instance endpoints query the engine through BpmInstanceUtils built from the first
 * global config and parse its JSON reply. The class holds no fields besides its logger and
 * injected services.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAllowRejectActivity;
import com.taldelor.smartforms.entity.bpm.BpmAutoCommitRecord;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.extproperty.bpm.IRollbackListFilter;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmAllowRejectActivityService;
import com.taldelor.smartforms.service.bpm.BpmAutoCommitRecordService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程环节工具条
 */
@Controller
@RequestMapping("/console/bpmtag/routingtoolbar")
public class BpmRoutingToolbarTagController extends BaseWebController {

    private static final Logger LOG = LoggerFactory.getLogger(BpmRoutingToolbarTagController.class);

    /**
     * Source of the submit and agentsubmit exchange records that define which earlier steps a task
     * may go back to.
     */
    @Autowired
    private BpmInstanceExchangeRecordService bpmInstExchRecordService;

    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;

    @Autowired
    private BpmAllowRejectActivityService bpmAllowRejectActivityService;

    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;

    @Autowired
    private OrgEmployeeService orgEmployeeService;

    /**
     * Auto-commit records mark tasks that moved on automatically, and those tasks are taken out of
     * the rollback targets.
     */
    @Autowired
    private BpmAutoCommitRecordService bpmAutoCommitRecordService;

    /**
     * Runs rollback filters whose configured value starts with GroovyScript.
     */
    @Autowired
    private GroovyEngineService groovyEngineService;

    /**
     * 获取可回退的任务列表
     *
     * @param taskId
     * @param documentId
     * @return
     */
    @RequestMapping(value = "/getBackableTasks")
    @ResponseBody
    public Map<String, Object> getAllRollbackAbleTask(String taskId, String documentId) {
        Map<String, Object> retDataMap = new HashMap<>();

        List<BpmInstanceExchangeRecord> resultRecordList = new ArrayList<>();

        String taskActyRollbackFilter = "";

        // With a blank taskId nothing is gathered and the filter stays empty, so the response
        // carries an empty rollbackTaskList.
        if (StringUtils.isNotBlank(taskId)) {
            List<BpmTaskInfo> taskInfos = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
            String snapshotId = "";
            String taskNodeId = "";
            String bpdId = "";
            String instanceId = "";
            // Only the first task-info row is read; if there is none, the ids stay empty strings
            // and are passed on as such.
            if (!CollectionUtils.isEmpty(taskInfos)) {
                BpmTaskInfo tkifo = taskInfos.get(0);
                snapshotId = tkifo.getSnapshotBpdId();
                taskNodeId = tkifo.getNodeId();
                bpdId = tkifo.getBpdId();
                instanceId = tkifo.getInstanceId();
            }

            //当前任务环节的回退列表过滤器反射类
            BpmActivityMeta taskActyMeta = bpmActivityMetaService.getBpmActivityMeta(taskNodeId, snapshotId);
            // The current step's metadata supplies the optional rollback filter here and, further
            // down, the activity id used to look up allowed reject targets.
            if (taskActyMeta != null) {
                taskActyRollbackFilter = taskActyMeta.getRollbackListFilterCls();
            }

            List<BpmInstanceExchangeRecord> tmpIntExRecrdList;
            //提交和代理提交是正向流转
            List<String> extypes = new ArrayList<>();
            extypes.add("submit");
            extypes.add("agentsubmit");
            // The order of this list matters, because in the loop below a later record for the
            // same source node replaces an earlier one.
            List<BpmInstanceExchangeRecord> recordList = bpmInstExchRecordService.listAll(documentId, extypes);
            List<BpmInstanceExchangeRecord> newRecordList = new ArrayList<>();
            //去掉重复的环节
            Set<String> tmpIds = new HashSet<>();
            for (BpmInstanceExchangeRecord rec : recordList) {
                String srcNodeId = rec.getSrcNodeId();
                // Nick names are filled in on every record, including ones dropped later, by
                // looking up the sender and the receiver; an employee that is not found leaves the
                // name unset.
                OrgEmployee emp = this.orgEmployeeService.getUser(rec.getFromUserId());
                if (emp != null) {
                    rec.setFromUserNickName(emp.getNickName());
                }

                emp = this.orgEmployeeService.getUser(rec.getToUserId());
                if (emp != null) {
                    rec.setToUserNickName(emp.getNickName());
                }

                // Records with a blank source node are dropped. For a repeated node, the kept
                // earlier record is removed and the new one appended, so the last record per node
                // wins and moves to the end: for nodes A, B, A the result is B followed by the
                // second A.
                if (StringUtils.isNotBlank(srcNodeId)) {
                    if (!tmpIds.contains(srcNodeId)) {
                        tmpIds.add(srcNodeId);
                        newRecordList.add(rec);
                    } else {
                        for (BpmInstanceExchangeRecord tmpRecord : newRecordList) {
                            if (tmpRecord.getSrcNodeId().equalsIgnoreCase(srcNodeId)) {
                                newRecordList.remove(tmpRecord);
                                newRecordList.add(rec);
                                break;
                            }
                        }
                    }
                }
            }

            if (!newRecordList.isEmpty()) {
                int listSize = newRecordList.size();
                //去掉不是一个流程版本里的环节记录
                for (int i = listSize - 1; i >= 0; i--) {
                    BpmInstanceExchangeRecord rec = newRecordList.get(i);
                    BpmActivityMeta tmpMeta = bpmActivityMetaService.getBpmActivityMeta(rec.getSrcNodeId(), rec.getSnapshotId());
                    if (tmpMeta != null && StringUtils.isNotBlank(tmpMeta.getBpdId())) {
                        if (!tmpMeta.getBpdId().equalsIgnoreCase(bpdId)) {
                            newRecordList.remove(i);
                        }
                    }
                }

                //去掉当前任务环节的记录
                tmpIntExRecrdList = new ArrayList<>();
                for (BpmInstanceExchangeRecord rec : newRecordList) {
                    // Records whose source is the current task's own node are left out, so the
                    // current step is not offered as a target.
                    if (!rec.getSrcNodeId().equalsIgnoreCase(taskNodeId)) {
                        tmpIntExRecrdList.add(rec);
                    }
                }
                // If every record belonged to the current node, the filtered list is empty and the
                // list is left as it was instead of being emptied.
                if (!CollectionUtils.isEmpty(tmpIntExRecrdList)) {
                    newRecordList.clear();
                    newRecordList.addAll(tmpIntExRecrdList);
                }

                //移除自动提交环节
                List<BpmAutoCommitRecord> acrecordList = this.bpmAutoCommitRecordService.listByDocumentId(documentId);
                // Each auto-commit record of the document removes exchange records with the same
                // task id, so a step passed automatically is not offered. The list is rebuilt once
                // per auto-commit record.
                if (!CollectionUtils.isEmpty(acrecordList)) {
                    for (BpmAutoCommitRecord acrec : acrecordList) {
                        newRecordList = newRecordList.stream().filter(newrec -> !acrec.getTaskId().equals(newrec.getTaskId())).collect(Collectors.toList());
                    }
                }

                //把只允许退回到指定的环节，获取出来
                if (taskActyMeta != null) {
                    List<BpmAllowRejectActivity> allowActyList = this.bpmAllowRejectActivityService.getAllowRejectActivity(taskActyMeta.getActivityId());
                    // When the current step has an allow-reject list, a record is kept only if its
                    // source node matches the activity bpd id of one of the listed reject targets,
                    // and entries without reject metadata match nothing. With no list, or no
                    // current-step metadata, every remaining record is offered.
                    if (allowActyList != null && !allowActyList.isEmpty()) {
                        String srcNodeId;
                        BpmActivityMeta rejectMeta;
                        boolean iskeep;
                        for (BpmInstanceExchangeRecord record : newRecordList) {
                            iskeep = false;
                            srcNodeId = record.getSrcNodeId();
                            for (BpmAllowRejectActivity acty : allowActyList) {
                                rejectMeta = acty.getRejectActivityMeta();
                                if (rejectMeta != null) {
                                    if (srcNodeId.equalsIgnoreCase(rejectMeta.getActivityBpdId())) {
                                        iskeep = true;
                                        break;
                                    }
                                }
                            }
                            if (iskeep) {
                                resultRecordList.add(record);
                            }
                        }
                    } else {
                        resultRecordList.addAll(newRecordList);
                    }

                } else {
                    resultRecordList.addAll(newRecordList);
                }
            }
        }

        List<Map<String, Object>> tmpdataList = new ArrayList<>();
        // Each surviving record becomes a plain map. activityId, stepId and sortNum come from the
        // metadata of the record's own snapshot, falling back to empty strings and 0 when none is
        // found.
        for (BpmInstanceExchangeRecord record : resultRecordList) {
            String snapshotId = record.getSnapshotId();
            String srcNodeId = record.getSrcNodeId();

            Map<String, Object> tmpMap = new HashMap<>();
            tmpMap.put("recordId", record.getRecordId());
            tmpMap.put("taskName", record.getTaskName());
            tmpMap.put("fromUserNickName", record.getFromUserNickName());
            tmpMap.put("fromUserName", record.getFromUserName());
            tmpMap.put("createTime", record.getCreateTime());
            tmpMap.put("activityBpdId", srcNodeId);

            //计算目标用户要退回的 活动编号，步骤号，序号
            String activityId = "";
            String activityStepId = "";
            Integer activitySortNum = 0;

            BpmActivityMeta actyMeta = bpmActivityMetaService.getBpmActivityMeta(srcNodeId, snapshotId);
            if (actyMeta != null) {
                activityId = actyMeta.getActivityId();
                activityStepId = actyMeta.getStepId();
                activitySortNum = actyMeta.getSortNum();
            }

            tmpMap.put("activityId", activityId);
            tmpMap.put("activitySortNum", activitySortNum);
            tmpMap.put("activityStepId", activityStepId);

            tmpdataList.add(tmpMap);
        }

        if (StringUtils.isNotBlank(taskActyRollbackFilter)) {
            try {
                // 使用Groovy脚本
                if (taskActyRollbackFilter.startsWith("GroovyScript")) {
                    List<Map<String, Object>> tmpdataList2 = (List<Map<String, Object>>) this.groovyEngineService.execute(
                            taskActyRollbackFilter, taskId, documentId, tmpdataList
                    );
                    tmpdataList.clear();
                    tmpdataList.addAll(tmpdataList2);
                } else {
                    //使用反射
                    Class<?> clz = Class.forName(taskActyRollbackFilter);
                    Object obj = clz.newInstance();
                    if (obj instanceof IRollbackListFilter) {
                        Method md = obj.getClass().getDeclaredMethod("execute",
                                String.class, String.class, List.class
                        );
                        List<Map<String, Object>> tmpdataList2 = (List<Map<String, Object>>) md.invoke(
                                obj,
                                taskId, documentId, tmpdataList
                        );
                        tmpdataList.clear();
                        tmpdataList.addAll(tmpdataList2);
                    } else {
                        LOG.error("退回列表过滤器反射类不是IRollbackListFilter接口的实现类！className=" + taskActyRollbackFilter);
                    }
                }
            } catch (Exception e) {
                // Any failure in the filter is logged, and the request still returns a
                // rollbackTaskList.
                LOG.error("退回环节列表过滤器类异常！", e);
            }
        }

        retDataMap.put("rollbackTaskList", tmpdataList);

        return retDataMap;
    }

    /**
     * 获取流程实例所有环节
     *
     * @param instanceId
     * @return
     */
    @RequestMapping(value = "/getAllHumanActivity/{instanceId}")
    @ResponseBody
    public Map<String, Object> getAllHumanActivity(@PathVariable String instanceId, HttpServletRequest request) {
        // Builds a one-root tree for a tree widget: a rootid node labelled as the main flow, whose
        // children are the instance's top-level user-task steps and sub-process nodes.
        Map<String, Object> retDataMap = new HashMap<>();
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();

        // The engine client is built from the first global configuration, and the instance is
        // fetched with the incoming request passed along.
        BpmInstanceUtils instUtils = new BpmInstanceUtils(gcfg, true);
        HttpReturnStatus httpStatus = instUtils.getInstance(request, instanceId);
        boolean success = false;

        List<Map<String, Object>> metasList = new ArrayList<>();
        Map<String, Object> rootdata = new HashMap<>();
        rootdata.put("id", "rootid");
        rootdata.put("text", "主流程环节");

        List<BpmActivityMeta> tmpMetaList;
        boolean foundActy;
        if (!BpmClientUtils.isErrorResult(httpStatus)) {
            retDataMap.put("msg", "");

            // The reply body held in getMsg is parsed as JSON, and snapshotID and
            // processTemplateID under data select which activity metadata to load. Without a data
            // object, success stays false and msg stays empty.
            JSONObject jsoMsg = new JSONObject(httpStatus.getMsg());
            JSONObject jsoData = jsoMsg.optJSONObject("data");
            if (jsoData != null) {
                String snapshotId = jsoData.optString("snapshotID", "");
                String bpdId = jsoData.optString("processTemplateID", "");
                List<BpmActivityMeta> actyMetas = this.bpmActivityMetaService.getBpmActivityMetaList(snapshotId, bpdId);
                //去重
                tmpMetaList = new ArrayList<>();
                // Duplicates are metas with equal activityBpdId and snapshotId, with null treated
                // as empty, and the first occurrence is kept. Each check scans the kept list, so
                // the cost grows with the square of the list size.
                for (BpmActivityMeta ameta : actyMetas) {
                    String actyBpdId = (ameta.getActivityBpdId() == null) ? "" : ameta.getActivityBpdId();
                    String asnapshotId = (ameta.getSnapshotId() == null) ? "" : ameta.getSnapshotId();

                    foundActy = tmpMetaList.stream().anyMatch(item -> {
                        String iactyBpdId = (item.getActivityBpdId() == null) ? "" : item.getActivityBpdId();
                        String isnapshotId = (item.getSnapshotId() == null) ? "" : item.getSnapshotId();
                        if (actyBpdId.equals(iactyBpdId) && asnapshotId.equals(isnapshotId)) {
                            return true;
                        } else {
                            return false;
                        }
                    });
                    if (!foundActy) {
                        tmpMetaList.add(ameta);
                    }
                }

                List<Map<String, Object>> rootmetaList = new ArrayList<>();
                // Only metas whose parent activity bpd id is the string 0 are top-level. A
                // SubProcess becomes a collapsed node whose children come from
                // renderSubActivityMetaTree over the deduplicated list. Other metas appear only
                // when they are user-task activities, and everything else is skipped.
                tmpMetaList.stream()
                        .filter(tmeta -> "0".equals(tmeta.getParentActivityBpdId()))
                        .forEach(tmeta -> {
                            Map<String, Object> mapdata = new HashMap<>();
                            mapdata.put("activityId", tmeta.getActivityId());
                            mapdata.put("activityName", tmeta.getActivityName());
                            mapdata.put("bpdId", tmeta.getBpdId());
                            mapdata.put("snapshotBpdId", tmeta.getSnapshotId());
                            mapdata.put("id", tmeta.getActivityBpdId());
                            mapdata.put("text", tmeta.getActivityName());
                            if ("SubProcess".equals(tmeta.getBpmTaskType())) { //子流程类型，自动生成子树
                                mapdata.put("state", "closed");
                                List<Map<String, Object>> sublist = this.bpmActivityMetaService
                                        .renderSubActivityMetaTree(tmeta.getActivityBpdId(), tmpMetaList);
                                mapdata.put("children", sublist);
                                rootmetaList.add(mapdata);
                            } else if ("activity".equals(tmeta.getActivityType()) //环节类型
                                    && "UserTask".equals(tmeta.getBpmTaskType()) //任务环节类型
                                    && "activity".equals(tmeta.getType())) { //环节
                                rootmetaList.add(mapdata);
                            }
                        });
                // An empty top-level list leaves the root without a children key, but the root is
                // still returned and success is true.
                if (!rootmetaList.isEmpty()) {
                    rootdata.put("children", rootmetaList);
                }
                metasList.add(rootdata);
                success = true;
            }
        } else {
            // On an engine error, the engine's message goes to msg and activityMetas is an empty
            // list.
            retDataMap.put("msg", httpStatus.getMsg());
        }
        retDataMap.put("activityMetas", metasList);
        retDataMap.put("success", success);

        return retDataMap;
    }

    /**
     * 获取所有待办任务
     * 未定
     *
     * @param instanceId
     * @param request
     * @return
     */
    @RequestMapping(value = "/getAllActTask/{instanceId}")
    @ResponseBody
    public Map<String, Object> getAllActTask(@PathVariable String instanceId, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap<>();

        boolean success = false;
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();

        BpmInstanceUtils instUtils = new BpmInstanceUtils(gcfg, true);

        HttpReturnStatus taskHttpStatus = instUtils.getInstanceTasks(request, instanceId);
        // The response holds only success and msg: success is true when the engine's task reply
        // parses and contains a data object, and msg carries the engine's message on error.
        if (!BpmClientUtils.isErrorResult(taskHttpStatus)) {
            retDataMap.put("msg", "");
            JSONObject jsoMsg = new JSONObject(taskHttpStatus.getMsg());
            JSONObject jsoData = jsoMsg.optJSONObject("data");
            if (jsoData != null) {
                JSONArray jayTasks = jsoData.optJSONArray("tasks");
                if (jayTasks != null && jayTasks.length() > 0) {
                    for (int i = 0; i < jayTasks.length(); i++) {
                        JSONObject jsoTask = jayTasks.optJSONObject(i);
                        if (jsoTask != null) {
                            String taskState = jsoTask.optString("state", "");
                            if ("Received".equals(taskState)) {
                                Map<String, String> taskInfo = new HashMap<>();
                                taskInfo.put("piid", jsoTask.optString("piid", ""));
                                taskInfo.put("tkname", jsoTask.optString("name", ""));
                                taskInfo.put("tkiid", jsoTask.optString("tkiid", ""));

                                String owner = jsoTask.optString("owner", "");
                                if (StringUtils.isNotBlank(owner)) {
                                    String assignedTo = jsoTask.optString("assignedTo", "");
                                    String assignType = jsoTask.optString("assignedToType", "");
                                    if ("user".equalsIgnoreCase(assignType)) {

                                    } else if ("group".equalsIgnoreCase(assignType)) {

                                    }
                                }
                            }
                        }
                    }
                }
                success = true;
            }
        } else {
            retDataMap.put("msg", taskHttpStatus.getMsg());
        }

        retDataMap.put("success", success);

        return retDataMap;
    }

    /**
     * 获取流程环节个性化的所有人
     *
     * @param instanceId
     * @return
     */
    @RequestMapping(value = "/getReceivedTasksOwner/{instanceId}")
    @ResponseBody
    public Map<String, List<OrgEmployee>> getReceivedTasksOwner(@PathVariable String instanceId) {
        // Maps each received task id of the instance to the employees named by the assignedTo of
        // its task-info rows; a blank instanceId gives an empty map.
        Map<String, List<OrgEmployee>> resultMap = new HashMap<>();
        if (StringUtils.isNotBlank(instanceId)) {
            List<BpmTaskInfo> todoTasks = this.bpmTaskInfoService.getReceivedTaskInfoByInstId(instanceId);
            // 同一个环节所有个性化所有人，要进行审批的

            //提取出所有个性化审批的环节任务
            Set<String> taskIdSet = new HashSet<>();
            // Rows with a blank task id are left out. Every other task id gets an entry, which
            // stays an empty list if none of its assignees resolves to an employee.
            for (BpmTaskInfo tifo : todoTasks) {
                String taskId = tifo.getTaskId();
                if (StringUtils.isNotBlank(taskId)) {
                    taskIdSet.add(taskId);
                }
            }

            //初始化
            for (String tkid : taskIdSet) {
                resultMap.put(tkid, new ArrayList<>());
            }

            for (BpmTaskInfo tifo : todoTasks) {
                String taskId = tifo.getTaskId();
                if (taskIdSet.contains(taskId)) {
                    // Several rows sharing a task id add several employees to the same list, and
                    // an assignee that getUser does not find is skipped.
                    OrgEmployee orgemp = orgEmployeeService.getUser(tifo.getAssignedTo());
                    if (orgemp != null) {
                        resultMap.get(taskId).add(orgemp);
                    }
                }
            }

            return resultMap;
        }
        return resultMap;
    }
}
