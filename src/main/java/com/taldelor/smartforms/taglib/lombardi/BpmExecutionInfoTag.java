/*
 * Builds the runtime BPM data for a form page and renders it through the BpmExecutionInfoTag.ftl
 * template. doTag first looks up process metadata by the workflow code. It then fills instance and
 * task values either from the task id, through getTaskData and then getInstanceData, or from the
 * document id, through the stored instance binding and a remote instance call. For a running
 * instance it lists the tasks in "Received" status with their owners, reads the action flags from
 * the bound document's XML and checks that the page's document belongs to the instance. Finally
 * putBpmInfoField copies the collected values into request attributes. A BpmTagCtrlCustomException
 * from any stage becomes a redirect script written to the response.
 */
package com.taldelor.smartforms.taglib.lombardi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmProcessCata;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.BpmTagCtrlCustomException;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmProcessCataService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.utils.DatDocumentUtil;
import com.taldelor.smartforms.utils.HttpResponseUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;

/**
 * BPM运行时数据标签
 * 1.显示流程运行时流程名称
 * 2.流程流水号
 * 3.流程实例状态
 * 4.流程任务状态
 * 5.流程任务名称
 * 6.流程实例名称
 * 7.流程目录
 */
public class BpmExecutionInfoTag extends AbstractBpmComponent {
    /**
     * 日志实例
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmExecutionInfoTag.class);
    /**
     * 标签的ID属性
     */
    private String id;

    /**
     * Fills one data map in four stages, and each stage reads what earlier stages left in dataMap
     * or in the locals instanceId and instanceStatus. A BpmTagCtrlCustomException is turned into a
     * redirect script. Any other exception is only logged, so renderHtml is never reached and the
     * tag outputs nothing of its own.
     */
    @Override
    public void doTag() throws JspException, IOException {
        // Runs before any use of the inherited fields wac, request, response, taskId, documentId
        // and workflowCode below.
        this.initCmp();
        // Declared outside the try so the finally block can close it. If an exception is thrown
        // before the client is built, it stays null and the finally guard skips closing.
        BpmInstanceUtils instUtils = null;
        try {
            Map<String, Object> dataMap = new HashMap<>();
            // A tag used without an id attribute still gives the template an empty string rather
            // than null.
            dataMap.put("id", id == null ? "" : id);
            // 设置BPM文档标记
            dataMap.put("sotBpmFlag", "sotbpmflag_v1");
            dataMap.put("sotBpmFlagField", "__solartechBpmFlag");
            request.setAttribute("__solartechBpmFlag", "sotbpmflag_v1");
            // 获取服务实例
            BpmProcessMetaService bpmProcessMetaService = (BpmProcessMetaService) wac.getBean("bpmProcessMetaService", BpmProcessMetaService.class);
            BpmInstanceInfoService bpmInstanceInfoService = (BpmInstanceInfoService) wac.getBean("bpmInstanceInfoService", BpmInstanceInfoService.class);
            BpmGlobalConfigService bpmGlobalConfigService = (BpmGlobalConfigService) wac.getBean("bpmGlobalConfigService", BpmGlobalConfigService.class);
            // A single client serves every getInstance call made directly in doTag. The helper
            // methods build and close their own clients instead.
            instUtils = new BpmInstanceUtils(bpmGlobalConfigService.getFirstActConfig(), true, request.getServletContext());
            // 1.流程基本信息数据
            BpmProcessMeta procMeta = bpmProcessMetaService.getBpmProcessMetaByCode(this.workflowCode);
            if (procMeta != null) {
                dataMap.put("processAppId", procMeta.getProcessAppId());
                dataMap.put("bpdId", procMeta.getBpdId());
                dataMap.put("bpdName", procMeta.getWorkflowName());
                dataMap.put("workflowId", procMeta.getWorkflowId());
                // 设置流程目录
                BpmProcessCataService bpmProcessCataService = (BpmProcessCataService) wac.getBean("bpmProcessCataService", BpmProcessCataService.class);
                BpmProcessCata bpmProcessCata = bpmProcessCataService.getProcessCataById(procMeta.getWorkflowCataId());
                if (bpmProcessCata != null) {
                    dataMap.put("workflowCataId", bpmProcessCata.getCataId());
                    dataMap.put("workflowCataName", bpmProcessCata.getCataName());
                }
            }
            // These defaults ensure every instance and task key exists even when neither taskId
            // nor documentId is set. The putAll calls below overwrite only the keys the helpers
            // actually return.
            dataMap.put("snapshotId", "");
            dataMap.put("instanceId", "");
            dataMap.put("instanceStatus", "");
            dataMap.put("taskNodeId", "");
            dataMap.put("taskName", "");
            dataMap.put("instanceName", "");
            dataMap.put("taskStatus", "");
            dataMap.put("stepId", "");
            // 2.流程任务Id
            dataMap.put("taskOwner", "");
            String instanceId = "";
            String instanceStatus = "";
            // taskId takes priority over documentId, and only one branch runs. When both are set,
            // documentId is used only later, for the binding check in stage 4.
            if (StringUtils.isNotBlank(this.taskId)) {
                // 如果能获取navi传递的任务id参数
                Map<String, Object> taskData = this.getTaskData(this.taskId, bpmGlobalConfigService);
                // getTaskData returns an empty map when the database has no row for the task, so
                // the defaults above stay in place.
                dataMap.putAll(taskData);
                // A blank instance id skips the instance lookup. instanceStatus then stays "", so
                // stage 3 is skipped as well.
                instanceId = (String) taskData.get("instanceId");
                if (StringUtils.isNotBlank(instanceId)) {
                    Map<String, Object> instanceData = this.getInstanceData(instanceId, bpmGlobalConfigService);
                    dataMap.putAll(instanceData);
                    // instanceStatus decides whether stage 3 fetches the active tasks of the
                    // instance.
                    instanceStatus = (String) instanceData.get("instanceStatus");
                }
            } else if (StringUtils.isNotBlank(this.documentId)) {
                // 如果没有taskId则通过documentId获取流程实例信息
                BpmInstanceInfo instInfo = bpmInstanceInfoService.load(this.documentId);
                if (instInfo != null) {
                    // 设置流程实例ID
                    instanceId = instInfo.getInstanceId();
                    if (StringUtils.isNotBlank(instanceId)) {
                        HttpReturnStatus instHttpStatus = instUtils.getInstance(request, instanceId, true);
                        // An error result is only logged. instanceId stays set, so stages 3 and 4
                        // still run with the default values.
                        if (!BpmClientUtils.isErrorResult(instHttpStatus)) {
                            JSONObject jsoMsg = JSONObject.parseObject(instHttpStatus.getMsg());
                            JSONObject jsoData = jsoMsg.getJSONObject("data");
                            if (jsoData != null) {
                                // 设置实例ID，名称，快照ID
                                dataMap.put("instanceId", jsoData.getString("piid") == null ? "" : jsoData.getString("piid"));
                                dataMap.put("instanceName", jsoData.getString("name") == null ? "" : jsoData.getString("name"));
                                dataMap.put("snapshotId", jsoData.getString("snapshotID") == null ? "" : jsoData.getString("snapshotID"));
                                // 设置实例状态
                                instanceStatus = jsoData.getString("state") == null ? "" : jsoData.getString("state");
                                dataMap.put("instanceStatus", instanceStatus);
                                // 获取步骤stepId
                                JSONObject jsoVar = jsoData.getJSONObject("variables");
                                if (jsoVar != null) {
                                    // stepId lives in the pubBo object inside the instance
                                    // variables. If either object is missing, the default "" set
                                    // earlier remains.
                                    JSONObject jsoBo = jsoVar.getJSONObject("pubBo");
                                    if (jsoBo != null) {
                                        String stepId = jsoBo.getString("stepId");
                                        stepId = stepId == null ? "" : stepId;
                                        dataMap.put("stepId", stepId);
                                    }
                                }
                            }
                        } else {
                            LOG.error("获取实例信息出错，实例ID：" + instanceId + "\r\n详细信息：" + instHttpStatus.getMsg());
                        }
                    }
                }
            }
            // 3.流程实例信息
            List<Map<String, Object>> actTasks = new ArrayList<>();
            // Only an instance in state STATE_RUNNING has its active tasks listed. For "" or any
            // other state, actTasks stays empty and the template receives "[]".
            if (StringUtils.isNotBlank(instanceId) && StringUtils.isNotBlank(instanceStatus) && "STATE_RUNNING".equals(instanceStatus)) {
                // 首先需要查询当前流程的激活任务信息
                HttpReturnStatus instHttpStatus = instUtils.getInstance(request, instanceId, true);
                if (!BpmClientUtils.isErrorResult(instHttpStatus)) {
                    JSONObject jsoMsg = JSONObject.parseObject(instHttpStatus.getMsg());
                    JSONObject jsoData = jsoMsg.getJSONObject("data");
                    // 获取快照ID
                    String snapshotId = jsoData.getString("snapshotID") == null ? "" : jsoData.getString("snapshotID");
                    // 获取激活任务信息
                    JSONArray jayTasks = jsoData.getJSONArray("tasks");
                    if (jayTasks != null) {
                        // 插入等待的任务列表
                        BpmActivityMetaService bpmActivityMetaService = (BpmActivityMetaService) wac.getBean(BpmActivityMetaService.class);
                        BpmTaskInfoService bpmTaskInfoService = (BpmTaskInfoService) wac.getBean(BpmTaskInfoService.class);
                        for (int i = 0; i < jayTasks.size(); i++) {
                            JSONObject jsotk = jayTasks.getJSONObject(i);
                            String tkiid = jsotk.getString("tkiid") == null ? "" : jsotk.getString("tkiid");
                            String flowObjectID = jsotk.getString("flowObjectID") == null ? "" : jsotk.getString("flowObjectID");
                            String tkstatus = jsotk.getString("status");
                            String tkname = jsotk.getString("name") == null ? "" : jsotk.getString("name");
                            // 只处理正在等待的任务状态
                            if ("Received".equals(tkstatus)) {
                                Map<String, Object> tkmap = new HashMap<>();
                                tkmap.put("taskId", tkiid);
                                tkmap.put("nodeId", flowObjectID);
                                // 任务名称直接从任务信息中提取
                                tkmap.put("taskName", tkname);
                                // 在数据库中检索activity meta信息
                                BpmActivityMeta actyMeta = bpmActivityMetaService.getBpmActivityMeta(flowObjectID, snapshotId);
                                String actyGroupName = actyMeta.getActivityGroupName();
                                tkmap.put("groupName", actyGroupName == null ? "" : actyGroupName);
                                String handleSign = actyMeta.getHandleSignType();
                                tkmap.put("handleSign", StringUtils.isBlank(handleSign) ? "" : handleSign);
                                // 插入到列表中
                                actTasks.add(tkmap);
                                // 检索自由任务的执行者
                                List<BpmTaskInfo> tasks = bpmTaskInfoService.getTaskInfoByTaskId(tkiid);
                                // 抽取正在持有的自由任务的执行者列表
                                List<BpmTaskInfo> tklist = tasks.stream().filter(
                                        task -> "Received".equals(task.getTaskStatus())).collect(Collectors.toList());
                                List<String> lstOwners = new ArrayList<>();
                                for (BpmTaskInfo tkifo : tklist) {
                                    String owner = tkifo.getAssignedTo();
                                    if (StringUtils.isNotBlank(owner)) {
                                        lstOwners.add(owner);
                                    }
                                }
                                // tkmap is already in actTasks, and because the list holds the
                                // same map object, the owners added here appear in the serialized
                                // JSON.
                                tkmap.put("owners", lstOwners);
                            }
                        }
                    }
                }
            }
            // The list is serialized to JSON text, so both the template and the __instanceTasks
            // request attribute carry a string rather than objects.
            dataMap.put("instanceTasks", JSONObject.toJSONString(actTasks));

            // 4.检查流程实例是否已经完成
            String rollbackStatus = "off";
            String transferStatus = "off";
            String oversignStatus = "off";
            String retakeStatus = "off";
            String cancelStatus = "off";
            if (StringUtils.isNotBlank(instanceId)) {
                // The binding record looked up by instance id serves both the flag lookup and the
                // binding check below.
                BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(instanceId);
                if (instInfo != null) {
                    String documentId = instInfo.getDocumentId();
                    DatDocumentService datDocumentService = (DatDocumentService) wac.getBean("datDocumentService", DatDocumentService.class);
                    DatDocument datdoc = datDocumentService.load(documentId);
                    if (datdoc != null) {
                        Document xmldoc = datdoc.getDocumentData();
                        if (xmldoc != null) {
                            rollbackStatus = DatDocumentUtil.getItemValueByString(xmldoc, "__rollbackStatus");
                            transferStatus = DatDocumentUtil.getItemValueByString(xmldoc, "__transferStatus");
                            oversignStatus = DatDocumentUtil.getItemValueByString(xmldoc, "__oversignStatus");
                            retakeStatus = DatDocumentUtil.getItemValueByString(xmldoc, "__retakeStatus");
                            cancelStatus = DatDocumentUtil.getItemValueByString(xmldoc, "__cancelStatus");
                        }
                    }
                }
                // For a completed instance, the page's documentId is compared case-insensitively
                // with the record's documentId, so "ABC" matches "abc". A missing record or any
                // other execution state falls through to the remote pubBo check.
                if (instInfo != null && "Completed".equals(instInfo.getInstanceExecState())) {
                    // 流程实例已经完成时检查文档是否与实例绑定
                    if (!this.documentId.equalsIgnoreCase(instInfo.getDocumentId())) {
                        String errmsg = "由于流程文档与流程实例无法进行数据绑定，文档页面不能打开！";
                        throw new BpmTagCtrlCustomException(errmsg);
                    }
                } else {
                    // 当流程实例还在运行时必须检测流程附加数据中的documentId是否和当前文档的documentId是否相同
                    HttpReturnStatus tmpInstStatus = instUtils.getInstance(request, instanceId, true);
                    if (BpmClientUtils.isErrorResult(tmpInstStatus)) {
                        // 获取流程实例时发生错误
                        String errmsg = "获取流程实例详细信息时发生错误！详细信息：" + tmpInstStatus.getMsg();
                        throw new BpmTagCtrlCustomException(errmsg);
                    }
                    // 检索返回消息中的流程实例附加业务数据对象pubBo
                    JSONObject jsoMsg = JSONObject.parseObject(tmpInstStatus.getMsg());
                    JSONObject jsoVar = jsoMsg.getJSONObject("data").getJSONObject("variables");
                    JSONObject jsoPubBo = jsoVar.getJSONObject("pubBo");
                    // An instance without a pubBo object cannot show which document it belongs to,
                    // so the page is refused.
                    if (jsoPubBo == null) {
                        String errmsg = "流程实例没有定义PubBo业务对象！";
                        throw new BpmTagCtrlCustomException(errmsg);
                    }
                    String boDocId = jsoPubBo.getString("documentId");
                    if (!this.documentId.equalsIgnoreCase(boDocId)) {
                        String errmsg = "由于流程文档与流程实例无法进行数据绑定，文档页面不能打开！";
                        throw new BpmTagCtrlCustomException(errmsg);
                    }
                }
            }
            dataMap.put("rollbackStatus", rollbackStatus);
            dataMap.put("transferStatus", transferStatus);
            dataMap.put("oversignStatus", oversignStatus);
            dataMap.put("retakeStatus", retakeStatus);
            dataMap.put("cancelStatus", cancelStatus);
            // 获取所有的BPM字段并插入
            Map<String, Object> tmpDataMap = this.putBpmInfoField(dataMap);
            dataMap.putAll(tmpDataMap);
            // 渲染到FreeMarker
            this.renderHtml("BpmExecutionInfoTag.ftl", dataMap);
        } catch (BpmTagCtrlCustomException bpmex) {
            // The error is answered with a script built from the context path and the exception
            // message, written with an explicit UTF-8 HTML content type in place of the template
            // output.
            LOG.error("BPM自定义控件异常信息！", bpmex);
            // 构建子窗口重定向错误脚本
            String redirect = HttpResponseUtils.createRedirectErrorScript(this.request.getContextPath(), bpmex.getMessage());
            this.response.setHeader("Content-type", "text/html;charset=UTF-8");
            PrintWriter out = this.response.getWriter();
            out.println(redirect);
        } catch (Exception ex) {
            LOG.error("渲染BPM运行时状态控件出错！", ex);
        } finally {
            if (instUtils != null) {
                instUtils.closeClient();
            }
        }
    }

    /**
     * 获取流程实例详细信息
     */
    private Map<String, Object> getInstanceData(String piid, BpmGlobalConfigService bpmGlobalConfigService) {
        Map<String, Object> result = new HashMap<>();
        // 首选数据库中绑定的实例信息
        BpmInstanceInfoService bpmInstanceInfoService = (BpmInstanceInfoService) wac.getBean("bpmInstanceInfoService", BpmInstanceInfoService.class);
        BpmInstanceInfo instInfo = null;
        try {
            instInfo = bpmInstanceInfoService.loadByInstId(piid);
        } catch (SmartformsException sfex) {
            LOG.error("获取流程实例信息失败！", sfex);
        }
        // A missing record gives "" here, so the "Completed" test fails and the remote branch is
        // taken.
        String instStatus = instInfo == null ? "" : instInfo.getInstanceExecState();
        if (instInfo != null && "Completed".equals(instStatus)) {
            // Completion is judged by getInstanceExecState, but the value published as
            // instanceStatus comes from getInstanceState.
            result.put("snapshotId", instInfo.getSnapshotBpdId());
            result.put("instanceStatus", instInfo.getInstanceState());
            // 检索任务节点ID（flowObjectId）
            BpmTaskInfoService bpmTaskInfoService = (BpmTaskInfoService) wac.getBean("bpmTaskInfoService", BpmTaskInfoService.class);
            // The node id comes from the first database row for the tag's own taskId field. doTag
            // calls this method only when that field is non-blank.
            List<BpmTaskInfo> tasks = bpmTaskInfoService.getTaskInfoByTaskId(this.taskId);
            if (!tasks.isEmpty()) {
                result.put("taskNodeId", tasks.get(0).getNodeId());
            } else {
                result.put("taskNodeId", "");
            }
        } else {
            // 数据库中没有已完成的流程实例记录时从服务端获取
            BpmInstanceUtils bpmInstanceUtils
                    = new BpmInstanceUtils(bpmGlobalConfigService.getFirstActConfig(), true);
            HttpReturnStatus instanceData = bpmInstanceUtils.getInstance(this.request, piid, true);
            // 主动关闭Client实例
            bpmInstanceUtils.closeClient();
            // On an error result nothing is added to the map, so doTag's defaults for the
            // snapshot, status and node id remain.
            if (!BpmClientUtils.isErrorResult(instanceData)) {
                JSONObject instance = (JSONObject) JSON.parse(instanceData.getMsg());
                JSONObject data = instance.getJSONObject("data");
                result.put("snapshotId", data.get("snapshotID") == null ? "" : data.get("snapshotID"));
                result.put("instanceStatus", data.get("state") == null ? "" : data.get("state"));
                JSONArray tasks = data.getJSONArray("tasks");
                // Every task in the response is checked, and tkiid is matched case-insensitively.
                // Example: tasks "T1" and "T2" with taskId "t2" yield T2's node. If several tasks
                // match, the last one wins; if none match, taskNodeId is left unset.
                for (Object tk : tasks) {
                    JSONObject tmp = (JSONObject) tk;
                    // 检索任务编号
                    String tkiid = tmp.getString("tkiid") == null ? "" : tmp.getString("tkiid");
                    // 检索当前任务节点ID
                    String flowObjectID = tmp.getString("flowObjectID") == null ? "" : tmp.getString("flowObjectID");
                    if (this.taskId.equalsIgnoreCase(tkiid)) {
                        //找到当前任务并检索节点Id
                        result.put("taskNodeId", flowObjectID);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取任务的基本信息
     * <p>通过数据库或者访问API捞取</p>
     */
    private Map<String, Object> getTaskData(String taskId, BpmGlobalConfigService bpmGlobalConfigService) {
        Map<String, Object> result = new HashMap<>();
        // 首选数据库中绑定的任务信息
        BpmTaskInfoService bpmTaskInfoService = (BpmTaskInfoService) wac.getBean("bpmTaskInfoService", BpmTaskInfoService.class);
        BpmTaskInfo taskInfo;
        // An empty or null list returns the empty map at once, leaving every default in doTag
        // untouched.
        List<BpmTaskInfo> taskInfos = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
        if (!CollectionUtils.isEmpty(taskInfos)) {
            String taskOwner = "";
            // 设置任务拥有者信息
            OrgEmployeeService orgEmployeeService = (OrgEmployeeService) wac.getBean("orgEmployeeService", OrgEmployeeService.class);
            // Builds one string of "nick(empNum);" entries, one per assignee that resolves to an
            // employee. Example: assignees E1 (nickname nick1) and an unknown E2 give
            // "nick1(E1);".
            for (BpmTaskInfo tkifo : taskInfos) {
                String empNum = tkifo.getAssignedTo();
                if (StringUtils.isNotBlank(empNum)) {
                    OrgEmployee orgemp = orgEmployeeService.getUser(empNum);
                    if (orgemp != null) {
                        taskOwner += orgemp.getNickName() + "(" + empNum + ");";
                    }
                }
            }
            // taskOwner is set from the database even when the instance is still running and the
            // remote path follows.
            result.put("taskOwner", taskOwner);
            // 只读取第一条任务数据就行
            taskInfo = taskInfos.get(0);
            // 判断流程实例是否已经完成
            if ("Completed".equals(taskInfo.getInstanceExecState())) {
                result.put("stepId", "");
                result.put("taskName", taskInfo.getTaskName());
                result.put("instanceName", taskInfo.getInstanceName());
                result.put("taskStatus", taskInfo.getTaskStatus());
                result.put("instanceId", taskInfo.getInstanceId());
                return result;
            }
        } else {
            return result;
        }
        // 流程实例未完成时需要调用任务相关的API获取信息
        BpmTaskUtils bpmTaskUtils = new BpmTaskUtils(bpmGlobalConfigService.getFirstActConfig(), true, request.getServletContext());
        // 1.获取任务的详细信息
        HttpReturnStatus httpReturnStatus = bpmTaskUtils.getTaskDetails(this.request, taskId, true);
        // 主动关闭Client实例
        bpmTaskUtils.closeClient();
        // 2.对返回的参数进行验证
        if (httpReturnStatus.getCode() == 200) {
            // 返回成功
            JSONObject datas = (JSONObject) JSON.parse(httpReturnStatus.getMsg());
            String status = datas.getString("status");
            if ("200".equals(status)) {
                // 成功获取信息
                JSONObject data = datas.getJSONObject("data");
                // 检索stepId
                String stepId = "";
                // pubBo
                JSONObject jsoBo = data.getJSONObject("data")
                        .getJSONObject("variables").getJSONObject("pubBo");
                if (jsoBo != null) {
                    stepId = jsoBo.getString("stepId");
                }
                // A pubBo without a stepId field still produces "" rather than null.
                result.put("stepId", stepId == null ? "" : stepId);
                result.put("taskName", data.get("name") == null ? "" : data.get("name"));
                result.put("instanceName", data.get("processInstanceName") == null ? "" : data.get("processInstanceName"));
                result.put("taskStatus", data.get("status") == null ? "" : data.get("status"));
                result.put("instanceId", data.get("piid") == null ? "" : data.get("piid"));
            }
        }
        return result;
    }

    /**
     * 设置所有的BpmInfo信息
     */
    private Map<String, Object> putBpmInfoField(Map<String, Object> datamap) {
        Map<String, Object> tmpDataMap = new HashMap<>();
        Session session = SecurityUtils.getSubject().getSession();
        // 设置当前用户的基本信息
        request.setAttribute("_currUserNum", this.currUserId);
        request.setAttribute("_currUserName", this.currUserName);
        request.setAttribute("_currUserNickName", this.currUserNickName);
        // 设置当前用户所在部门信息
        tmpDataMap.put("currDeptIdField", "_currUserDeptNum");
        // The department id and name are read from the session and placed both in the returned map
        // and in request attributes.
        tmpDataMap.put("currDeptId", session.getAttribute("_currUserDeptNum"));
        request.setAttribute("_currUserDeptNum", session.getAttribute("_currUserDeptNum"));
        tmpDataMap.put("currDeptNameField", "_currUserDeptName");
        tmpDataMap.put("currDeptName", session.getAttribute("_currUserDeptName"));
        request.setAttribute("_currUserDeptName", session.getAttribute("_currUserDeptName"));
        // 当前任务流水号
        tmpDataMap.put("taskIdField", "__taskId");
        // This uses the tag's raw taskId field, not a value from datamap, so it may be blank or
        // null when the page was opened by documentId.
        request.setAttribute("__taskId", this.taskId);
        // 当前任务名称
        tmpDataMap.put("taskNameField", "__taskName");
        // Every value taken from datamap here is the final one, because doTag calls this method
        // only after all four stages.
        request.setAttribute("__taskName", (String) datamap.get("taskName"));
        // 当前任务状态
        tmpDataMap.put("taskStatusField", "__taskStatus");
        request.setAttribute("__taskStatus", (String) datamap.get("taskStatus"));
        // 当前实例流水号
        tmpDataMap.put("instIdField", "__instanceId");
        request.setAttribute("__instanceId", (String) datamap.get("instanceId"));
        // 当前实例名称
        tmpDataMap.put("instNameField", "__instanceName");
        request.setAttribute("__instanceName", (String) datamap.get("instanceName"));
        // 当前实例状态
        tmpDataMap.put("instStatusField", "__instanceStatus");
        request.setAttribute("__instanceStatus", (String) datamap.get("instanceStatus"));
        // 字段流程目录名称
        tmpDataMap.put("wfcataNameField", "__wfcataName");
        request.setAttribute("__wfcataName", (String) datamap.get("workflowCataName"));
        // 字段流程目录ID
        tmpDataMap.put("wfcataIdField", "__wfcataId");
        request.setAttribute("__wfcataId", (String) datamap.get("workflowCataId"));
        // 插入当前的步骤Id
        tmpDataMap.put("stepIdField", "__stepId");
        request.setAttribute("__stepId", (String) datamap.get("stepId"));
        // 插入当前节点ID（flowObjectID）
        tmpDataMap.put("taskNodeIdField", "__taskNodeId");
        request.setAttribute("__taskNodeId", (String) datamap.get("taskNodeId"));
        // 当前流程应用的唯一标识ID
        tmpDataMap.put("procAppIdField", "__procAppId");
        request.setAttribute("__procAppId", (String) datamap.get("processAppId"));
        // 当前流程定义的唯一标识
        tmpDataMap.put("bpdIdField", "__bpdId");
        request.setAttribute("__bpdId", (String) datamap.get("bpdId"));
        // 当前流程快照ID
        tmpDataMap.put("snapshotIdField", "__snapshotId");
        request.setAttribute("__snapshotId", (String) datamap.get("snapshotId"));
        // 当前流程编码
        tmpDataMap.put("wfcodeField", "__wfcode");
        // Like the task id, the workflow code comes from the tag field rather than from datamap.
        request.setAttribute("__wfcode", this.workflowCode);
        // 当前流程定义名称
        tmpDataMap.put("bpdNameField", "__bpdName");
        request.setAttribute("__bpdName", (String) datamap.get("bpdName"));
        // 设置返稿标记
        tmpDataMap.put("rollbackField", "__rollbackStatus");
        request.setAttribute("__rollbackStatus", (String) datamap.get("rollbackStatus"));
        // 设置转办标记
        tmpDataMap.put("transferField", "__transferStatus");
        request.setAttribute("__transferStatus", (String) datamap.get("transferStatus"));
        // 设置加签标记
        tmpDataMap.put("oversignField", "__oversignStatus");
        request.setAttribute("__oversignStatus", (String) datamap.get("oversignStatus"));
        // 设置追回标记
        tmpDataMap.put("retakeField", "__retakeStatus");
        request.setAttribute("__retakeStatus", (String) datamap.get("retakeStatus"));
        // 设置当前流程的流程WorkflowId
        tmpDataMap.put("workflowIdField", "__workflowId");
        request.setAttribute("__workflowId", (String) datamap.get("workflowId"));
        // 设置撤回标记
        tmpDataMap.put("cancelField", "__cancelStatus");
        request.setAttribute("__cancelStatus", (String) datamap.get("cancelStatus"));
        // 插入任务的执行者
        tmpDataMap.put("taskOwnerField", "__taskOwner");
        request.setAttribute("__taskOwner", (String) datamap.get("taskOwner"));
        // 设置流程实例活动节点信息字段
        tmpDataMap.put("instanceTasksField", "__instanceTasks");
        // instanceTasks is the JSON text built in stage 3, "[]" when no task is waiting.
        request.setAttribute("__instanceTasks", (String) datamap.get("instanceTasks"));
        return tmpDataMap;
    }

    // Get & Set

    public String getId() {
        return id;
    }

    /**
     * Tag attribute setter. When it is never called, doTag substitutes "" for the id.
     */
    public void setId(String id) {
        this.id = id;
    }
}
