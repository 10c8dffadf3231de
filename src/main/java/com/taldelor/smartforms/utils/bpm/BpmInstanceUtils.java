/*
 * Wraps the BPM REST calls on one process instance: reading its detail or task list, reading
 * runtime errors, searching by process name, changing its state, moving or deleting tokens, adding
 * comments and merging its pubBo variable. Instance reads are GETs on the URL built by
 * getInstanceUrl. Each state change is a PUT through doInstanceAction carrying an action
 * parameter, except deletion, which is a DELETE. The HTTP client and global configuration come
 * from the BpmRestApiUtils superclass. Each HTTP method returns the client's HttpReturnStatus
 * without interpreting it, except setInstancePubBo, which reads before it writes.
 */
package com.taldelor.smartforms.utils.bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.constant.bpm.BpmCommonContext;
import com.taldelor.smartforms.constant.bpm.BpmHttpResultKey;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.HttpReturnStatus;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BPM流程实例相关操作的工具类
 * <p>流程实例地址：rest/bpm/wle/v1/process/{instanceId}</p>
 */
public class BpmInstanceUtils extends BpmRestApiUtils {

    /**
     * SLF4j日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmInstanceUtils.class);

    /**
     * 实例错误信息中的环节ID（例如 bpdid:4a2c...:-7ff4）
     */
    private static final Pattern FLOW_OBJECT_ID = Pattern.compile("bpdid:[0-9A-Za-z_:.\\-]+");

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     */
    public BpmInstanceUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin) {
        // Both constructors only delegate; isAdmin and the configuration are handled by
        // BpmRestApiUtils.
        super(bpmGlobalConfig, isAdmin);
    }

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     * @param servletContext WEB容器属性类
     */
    public BpmInstanceUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin, ServletContext servletContext) {
        super(bpmGlobalConfig, isAdmin, servletContext);
    }

    /**
     * 流程实例的地址
     * @param instanceId 实例ID
     * @return 完整地址
     */
    private String getInstanceUrl(String instanceId) {
        // The instance ID is passed through BpmClientUtils.encodePath before it is put into the
        // BPM_INSTANCE template, and the result is joined to the server address from the global
        // configuration.
        String path = MessageFormat.format(BpmCommonContext.BPM_INSTANCE, BpmClientUtils.encodePath(instanceId));
        return BpmClientUtils.getServerUrl(bpmGlobalConfig, path);
    }

    /**
     * 获取流程实例详细信息（GET process/{instanceId}）
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @return 实例详细信息，data中包含executionState、snapshotID、tasks、executionTree、variables、comments等
     */
    public HttpReturnStatus getInstance(HttpServletRequest request, String instanceId) {
        // No query parameters are sent, so unlike the other overloads this one does not request
        // parts=all.
        return clientUtils.doGet(request, getInstanceUrl(instanceId), new HashMap<>());
    }

    /**
     * 获取流程实例详细信息
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @param allParts 是否获取全部信息（parts=all）
     * @return 实例详细信息
     */
    public HttpReturnStatus getInstance(HttpServletRequest request, String instanceId, boolean allParts) {
        Map<String, Object> params = new HashMap<>();
        // With allParts false, the request matches the two-argument overload.
        if (allParts) {
            params.put("parts", "all");
        }
        return clientUtils.doGet(request, getInstanceUrl(instanceId), params);
    }

    /**
     * 使用登录Cookie获取流程实例详细信息（parts=all）
     * @param cookie 登录Cookie
     * @param instanceId 实例ID
     * @return 实例详细信息
     */
    public HttpReturnStatus getInstance(Cookie cookie, String instanceId) {
        Map<String, Object> params = new HashMap<>();
        params.put("parts", "all");
        // This is the same request as the allParts overload, but it is authenticated with the
        // given cookie instead of the incoming request.
        return clientUtils.doGet(cookie, getInstanceUrl(instanceId), params);
    }

    /**
     * 使用指定的BPM账号获取流程实例详细信息（parts=all）
     * @param userName BPM用户名
     * @param password 密码
     * @param instanceId 实例ID
     * @return 实例详细信息
     */
    public HttpReturnStatus getInstance(String userName, String password, String instanceId) {
        Map<String, Object> params = new HashMap<>();
        params.put("parts", "all");
        // Here the BPM user name and password are handed to the client instead of a request or
        // cookie.
        return clientUtils.doGet(userName, password, getInstanceUrl(instanceId), params);
    }

    /**
     * 获取流程实例的任务列表（GET process/{instanceId}?parts=tasks）
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @return 实例信息，data.tasks为任务列表
     */
    public HttpReturnStatus getInstanceTasks(HttpServletRequest request, String instanceId) {
        Map<String, Object> params = new HashMap<>();
        // parts=tasks asks only for the tasks part of the instance.
        params.put("parts", "tasks");
        return clientUtils.doGet(request, getInstanceUrl(instanceId), params);
    }

    /**
     * 获取流程实例的运行错误信息（GET process/errors?instanceIds=id1,id2）
     * @param request Http请求相关参数
     * @param instanceIds 实例ID数组
     * @return data.runtimeErrors[]，每项包含instanceId（BPDInstance.{id}）、errorNumber、errorMessage
     */
    public HttpReturnStatus getInstanceErrorMsg(HttpServletRequest request, String[] instanceIds) {
        StringBuilder ids = new StringBuilder();
        if (instanceIds != null) {
            for (String id : instanceIds) {
                if (StringUtils.isNotBlank(id)) {
                    // Example: [" a ", null, "", "b"] becomes a,b. Blank entries are skipped, the
                    // others are trimmed, and commas go only between the kept IDs.
                    if (ids.length() > 0) {
                        ids.append(",");
                    }
                    ids.append(id.trim());
                }
            }
        }
        Map<String, Object> params = new HashMap<>();
        // A null or all-blank array still sends instanceIds, as an empty string.
        params.put("instanceIds", ids.toString());
        String url = BpmClientUtils.getServerUrl(bpmGlobalConfig, BpmCommonContext.BPM_PROCESS + "/errors");
        return clientUtils.doGet(request, url, params);
    }

    /**
     * 按流程名称查询流程实例（GET processes/search?bpdName=）
     * @param request Http请求相关参数
     * @param bpdName 流程名称
     * @return 查询结果
     */
    public HttpReturnStatus getAllInstanceByBpdName(HttpServletRequest request, String bpdName) {
        Map<String, Object> params = new HashMap<>();
        // A null name is sent as an empty string, not left out.
        params.put("bpdName", bpdName == null ? "" : bpdName);
        String url = BpmClientUtils.getServerUrl(bpmGlobalConfig, BpmCommonContext.INSTANCE_SEARCH);
        return clientUtils.doGet(request, url, params);
    }

    /**
     * 暂停流程实例
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @return 执行结果
     */
    public HttpReturnStatus pauseInstance(HttpServletRequest request, String instanceId) {
        // pause, resume, terminate and retry differ only in the action value: suspend, resume,
        // terminate or retry.
        return doInstanceAction(request, instanceId, "suspend", null);
    }

    /**
     * 恢复流程实例
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @return 执行结果
     */
    public HttpReturnStatus resumeInstance(HttpServletRequest request, String instanceId) {
        return doInstanceAction(request, instanceId, "resume", null);
    }

    /**
     * 终止流程实例
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @return 执行结果
     */
    public HttpReturnStatus terminateInstance(HttpServletRequest request, String instanceId) {
        return doInstanceAction(request, instanceId, "terminate", null);
    }

    /**
     * 重试出错的流程实例
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @return 执行结果
     */
    public HttpReturnStatus retryInstance(HttpServletRequest request, String instanceId) {
        return doInstanceAction(request, instanceId, "retry", null);
    }

    /**
     * 删除流程实例（DELETE process/{instanceId}）
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @return 执行结果
     */
    public HttpReturnStatus deleteInstance(HttpServletRequest request, String instanceId) {
        // Deletion uses the HTTP DELETE method on the instance URL, not a PUT action.
        return clientUtils.doDelete(request, getInstanceUrl(instanceId), new HashMap<>());
    }

    /**
     * 移动流程实例的标记（Token）到目标环节
     * @param request Http请求相关参数
     * @param tokenId 要移动的Token ID
     * @param instanceId 实例ID
     * @param targetNodeId 目标环节ID（flowObjectID）
     * @return 执行结果
     */
    public HttpReturnStatus moveToken(HttpServletRequest request, String tokenId, String instanceId, String targetNodeId) {
        Map<String, Object> params = new HashMap<>();
        params.put("tokenId", tokenId);
        params.put("target", targetNodeId);
        // resume=true is sent with every token move, and deleteToken sends it as well.
        params.put("resume", "true");
        return doInstanceAction(request, instanceId, "moveToken", params);
    }

    /**
     * 删除流程实例的标记（Token）
     * @param request Http请求相关参数
     * @param tokenId 要删除的Token ID
     * @param instanceId 实例ID
     * @return 执行结果
     */
    public HttpReturnStatus deleteToken(HttpServletRequest request, String tokenId, String instanceId) {
        Map<String, Object> params = new HashMap<>();
        params.put("tokenId", tokenId);
        params.put("resume", "true");
        return doInstanceAction(request, instanceId, "deleteToken", params);
    }

    /**
     * 在流程实例上添加评论
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @param comment 评论内容（JSON字符串）
     * @return 执行结果
     */
    public HttpReturnStatus addComment(HttpServletRequest request, String instanceId, String comment) {
        Map<String, Object> params = new HashMap<>();
        params.put("comment", comment == null ? "" : comment);
        return doInstanceAction(request, instanceId, "addComment", params);
    }

    /**
     * 设置流程实例的pubBo变量：先取实例现有的pubBo，再用新pubBo中不为空的属性覆盖后写回
     * @param request Http请求相关参数
     * @param instanceId 实例ID
     * @param pubBo 要设置的业务BO
     * @return 执行结果：getInstanceDataResult为读取实例数据的结果，setInstanceBOMsg为写入的结果
     */
    public Map<String, HttpReturnStatus> setInstancePubBo(HttpServletRequest request, String instanceId, BpmCommonBusObject pubBo) {
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        // The first step reads the full instance (parts=all) so that the current variables.pubBo
        // is available; this read result is kept in the map whatever happens next.
        HttpReturnStatus instStatus = getInstance(request, instanceId, true);
        resultMap.put(BpmHttpResultKey.GET_INSTANCE_DATA, instStatus);
        // If the read fails, nothing is written and the map holds only the read result.
        if (BpmClientUtils.isErrorResult(instStatus)) {
            LOG.error("获取流程实例数据失败，无法设置实例的pubBo！instanceId=" + instanceId + "\r\n" + instStatus.getMsg());
            return resultMap;
        }

        JSONObject jsoPubBo = new JSONObject();
        try {
            // A parse failure is logged and leaves jsoPubBo empty. A missing data, variables or
            // pubBo object also leaves it empty, and then only the new values are written.
            JSONObject jsoData = JSON.parseObject(instStatus.getMsg()).getJSONObject("data");
            JSONObject jsoVars = (jsoData == null) ? null : jsoData.getJSONObject("variables");
            JSONObject jsoOldBo = (jsoVars == null) ? null : jsoVars.getJSONObject("pubBo");
            if (jsoOldBo != null) {
                jsoPubBo.putAll(jsoOldBo);
            }
        } catch (Exception ex) {
            LOG.error("解析流程实例的pubBo变量失败！instanceId=" + instanceId, ex);
        }
        if (pubBo != null) {
            JSONObject jsoNewBo = (JSONObject) JSON.toJSON(pubBo);
            for (Map.Entry<String, Object> entry : jsoNewBo.entrySet()) {
                // Null properties are skipped, so a field can be added or changed here but never
                // cleared. Example: old {a:1, b:2} with new {b:null, c:3} gives {a:1, b:2, c:3}.
                if (entry.getValue() != null) {
                    jsoPubBo.put(entry.getKey(), entry.getValue());
                }
            }
        }
        JSONObject jsoParams = new JSONObject();
        jsoParams.put("pubBo", jsoPubBo);

        Map<String, Object> params = new HashMap<>();
        // setData receives the whole merged object as one JSON string under the params key, in the
        // form {"pubBo":{...}}.
        params.put("params", jsoParams.toJSONString());
        resultMap.put(BpmHttpResultKey.SET_INSTANCE_PUBBO, doInstanceAction(request, instanceId, "setData", params));
        return resultMap;
    }

    /**
     * 从实例错误信息中提取出错环节的ID（flowObjectID）
     * @param instanceError 实例错误信息
     * @return 环节ID，找不到时返回空字符串
     */
    public String extractErrorMsg(String instanceError) {
        if (StringUtils.isBlank(instanceError)) {
            return "";
        }
        // The pattern takes bpdid: followed by letters, digits and the characters _ : . -, so it
        // can catch trailing punctuation, which is stripped next.
        Matcher matcher = FLOW_OBJECT_ID.matcher(instanceError);
        if (matcher.find()) {
            // Example: "failed at bpdid:x1:-7f. Retry" matches bpdid:x1:-7f. and returns
            // bpdid:x1:-7f. The bpdid: prefix is kept, and only the first match is used.
            return StringUtils.stripEnd(matcher.group(), ":.-");
        }
        return "";
    }

    /**
     * 执行流程实例操作（PUT process/{instanceId}，参数action及其他参数以表单提交）
     */
    private HttpReturnStatus doInstanceAction(HttpServletRequest request, String instanceId, String action, Map<String, Object> params) {
        Map<String, Object> pmap = new HashMap<>();
        pmap.put("action", action);
        if (params != null) {
            // action is put first, so an entry named action in params would replace it.
            pmap.putAll(params);
        }
        // Every action is a PUT to the instance URL, with the map sent as form parameters.
        return clientUtils.doPut(request, getInstanceUrl(instanceId), pmap);
    }
}
