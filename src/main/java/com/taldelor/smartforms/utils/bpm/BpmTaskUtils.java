/*
 * Sends the task-level BPM REST calls against a single task address: reading task details or its
 * pubBo data, writing variables, assigning, and finishing. Every method builds the address through
 * getTaskUrl, puts an action and its arguments into a parameter map, and issues a GET or PUT
 * through the inherited clientUtils. commitTask chains two of these calls. It first claims the
 * task for the current user through applyTask, then finishes it with the same variables JSON that
 * setTaskData sends, both built by toTaskParams. Multi-step methods return a map keyed by
 * BpmHttpResultKey constants, so a caller can tell which step ran and which failed.
 */
package com.taldelor.smartforms.utils.bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.constant.bpm.BpmCommonContext;
import com.taldelor.smartforms.constant.bpm.BpmHttpResultKey;
import com.taldelor.smartforms.constant.bpm.BpmTaskAssignType;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmRouteConditionResult;
import com.taldelor.smartforms.exentity.HttpReturnStatus;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BPM任务相关操作的工具类
 * <p>任务地址：rest/bpm/wle/v1/task/{tkiid}</p>
 */
public class BpmTaskUtils extends BpmRestApiUtils {

    /**
     * SLF4j日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmTaskUtils.class);

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     */
    public BpmTaskUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin) {
        super(bpmGlobalConfig, isAdmin);
    }

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     * @param servletContext WEB容器属性类
     */
    public BpmTaskUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin, ServletContext servletContext) {
        super(bpmGlobalConfig, isAdmin, servletContext);
    }

    /**
     * 任务的地址
     * @param taskId 任务ID
     * @return 完整地址
     */
    private String getTaskUrl(String taskId) {
        // Every task method derives its address here; the task ID is a path segment, so it passes
        // through BpmClientUtils.encodePath.
        return BpmClientUtils.getServerUrl(bpmGlobalConfig, BpmCommonContext.BPM_TASK + "/" + BpmClientUtils.encodePath(taskId));
    }

    /**
     * 获取任务详细信息（GET task/{tkiid}）
     * @param request Http请求相关参数
     * @param taskId 任务ID
     * @param allParts 是否获取全部信息（parts=all）
     * @return 任务详细信息，data中包含name、piid、flowObjectID、status、assignedTo、assignedToType、data.variables等
     */
    public HttpReturnStatus getTaskDetails(HttpServletRequest request, String taskId, boolean allParts) {
        Map<String, Object> params = new HashMap<>();
        // Without allParts no parts parameter is sent, which leaves the server's default selection
        // of task information.
        if (allParts) {
            params.put("parts", "all");
        }
        return clientUtils.doGet(request, getTaskUrl(taskId), params);
    }

    /**
     * 使用登录Cookie获取任务详细信息（parts=all）
     * @param cookie 登录Cookie
     * @param taskId 任务ID
     * @return 任务详细信息
     */
    public HttpReturnStatus getTaskDetails(Cookie cookie, String taskId) {
        // Uses the same address and parts=all as the request-based overload, but the call goes out
        // with the given Apache HttpClient cookie instead of an incoming servlet request.
        Map<String, Object> params = new HashMap<>();
        params.put("parts", "all");
        return clientUtils.doGet(cookie, getTaskUrl(taskId), params);
    }

    /**
     * 获取任务的变量数据（GET task/{tkiid}?action=getData&fields=pubBo）
     * @param request Http请求相关参数
     * @param taskId 任务ID
     * @return 任务变量数据
     */
    public HttpReturnStatus getTaskData(HttpServletRequest request, String taskId) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "getData");
        // Only the pubBo field is requested, so routeBo values are not read back by this call.
        params.put("fields", "pubBo");
        return clientUtils.doGet(request, getTaskUrl(taskId), params);
    }

    /**
     * 设置任务的变量数据（PUT task/{tkiid}，action=setData）
     * @param request Http请求相关参数
     * @param taskId 任务ID
     * @param pubBo 业务BO
     * @param routeBo 路由BO，流程模型使用路由BO时才提交
     * @return setTaskDataMsg为执行结果
     */
    public Map<String, HttpReturnStatus> setTaskData(HttpServletRequest request, String taskId,
                                                     BpmCommonBusObject pubBo, BpmRouteConditionResult routeBo) {
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("action", "setData");
        // The variables JSON comes from toTaskParams, so routeBo is included only when marked
        // used; the PUT status is stored unchecked under SET_TASK_DATA.
        params.put("params", toTaskParams(pubBo, routeBo));
        resultMap.put(BpmHttpResultKey.SET_TASK_DATA, clientUtils.doPut(request, getTaskUrl(taskId), params));
        return resultMap;
    }

    /**
     * 提交任务：先把任务申领给当前用户（action=assign&toMe=true），再完成任务（action=finish）并传入流程变量
     * @param request Http请求相关参数
     * @param taskId 任务ID
     * @param note 审批意见（审批意见由调用方以实例评论的方式记录）
     * @param pubBo 业务BO
     * @param routeBo 路由BO，流程模型使用路由BO时才提交
     * @return applyTaskMsg为申领任务的结果（data中含piid），completeTask为完成任务的结果
     */
    public Map<String, HttpReturnStatus> commitTask(HttpServletRequest request, String taskId, String note,
                                                    BpmCommonBusObject pubBo, BpmRouteConditionResult routeBo) {
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        // The claim sends action=assign with the TO_ME key set to "true"; the empty assignTo is
        // ignored on that branch of applyTask.
        HttpReturnStatus applyStatus = applyTask(request, taskId, BpmTaskAssignType.TO_ME, "");
        // The claim status is stored before it is checked, so callers see it even when the task is
        // never finished.
        resultMap.put(BpmHttpResultKey.APPLY_TASK, applyStatus);
        if (BpmClientUtils.isErrorResult(applyStatus)) {
            LOG.error("申领任务失败，无法提交任务！taskId=" + taskId + "\r\n" + applyStatus.getMsg());
            // Returning here leaves the map without a COMPLETE_TASK entry, and callers can use
            // that absence to know the finish step never ran.
            return resultMap;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("action", "finish");
        params.put("params", toTaskParams(pubBo, routeBo));
        // Unlike the claim step, the finish status is stored without being checked or logged.
        resultMap.put(BpmHttpResultKey.COMPLETE_TASK, clientUtils.doPut(request, getTaskUrl(taskId), params));
        return resultMap;
    }

    /**
     * 直接完成任务（PUT task/{tkiid}，action=finish）
     * @param request Http请求相关参数
     * @param taskId 任务ID
     * @return 执行结果
     */
    public HttpReturnStatus completeTask(HttpServletRequest request, String taskId) {
        Map<String, Object> params = new HashMap<>();
        // No params entry is sent and the task is not claimed first, so no variables go out with
        // this finish.
        params.put("action", "finish");
        return clientUtils.doPut(request, getTaskUrl(taskId), params);
    }

    /**
     * 分配任务（PUT task/{tkiid}，action=assign）
     * @param request Http请求相关参数
     * @param taskId 任务ID
     * @param assignType 分配类型：toUser、toGroup、toMe、back（见BpmTaskAssignType）
     * @param assignTo 分配目标：用户名或组名（toMe、back时不使用）
     * @return 执行结果，data为任务详细信息（含piid）
     */
    public HttpReturnStatus applyTask(HttpServletRequest request, String taskId, String assignType, String assignTo) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "assign");
        // For TO_ME and BACK, the assign type itself is the parameter name with value "true", and
        // assignTo is ignored. For any other type, it names the parameter that carries the target:
        // assignType "toGroup" with assignTo "hr" sends action=assign and toGroup=hr. A null
        // target is sent as "".
        if (BpmTaskAssignType.TO_ME.equals(assignType) || BpmTaskAssignType.BACK.equals(assignType)) {
            params.put(assignType, "true");
        } else {
            params.put(assignType, assignTo == null ? "" : assignTo);
        }
        return clientUtils.doPut(request, getTaskUrl(taskId), params);
    }

    /**
     * 生成任务参数JSON：{"pubBo":{..}, "routeBo":{..}}，pubBo中为空的属性不提交
     */
    private String toTaskParams(BpmCommonBusObject pubBo, BpmRouteConditionResult routeBo) {
        JSONObject jsoParams = new JSONObject();
        if (pubBo != null) {
            jsoParams.put("pubBo", JSON.toJSON(pubBo));
        }
        // The cast relies on fastjson turning a bean into a JSONObject. Removing "used" afterwards
        // means only the routing properties are submitted, never the flag.
        if (routeBo != null && routeBo.isUsed()) {
            JSONObject jsoRouteBo = (JSONObject) JSON.toJSON(routeBo);
            jsoRouteBo.remove("used");
            jsoParams.put("routeBo", jsoRouteBo);
        }
        return jsoParams.toJSONString();
    }
}
