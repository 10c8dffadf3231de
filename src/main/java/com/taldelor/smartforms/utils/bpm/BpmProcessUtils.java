/*
 * Sends the process-level BPM REST calls: listing startable processes, reading a process model or
 * its visual layout, and starting an instance. Each method builds an address by passing the
 * inherited bpmGlobalConfig and a relative path to BpmClientUtils.getServerUrl. It then fills a
 * parameter map and hands it, with the current HttpServletRequest, to the inherited clientUtils,
 * whose HttpReturnStatus goes back to the caller. Starting a process also packs the business BO
 * and, when flagged as used, the route BO into one JSON string sent as the "params" parameter.
 */
package com.taldelor.smartforms.utils.bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.constant.bpm.BpmCommonContext;
import com.taldelor.smartforms.constant.bpm.BpmHttpResultKey;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmRouteConditionResult;
import com.taldelor.smartforms.exentity.HttpReturnStatus;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BPM流程（流程定义、流程模型、启动流程）相关操作的工具类
 */
public class BpmProcessUtils extends BpmRestApiUtils {

    /**
     * SLF4j日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmProcessUtils.class);

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     */
    public BpmProcessUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin) {
        // The class adds no instance fields, so both constructors only forward their arguments;
        // the base class supplies the bpmGlobalConfig and clientUtils used below.
        super(bpmGlobalConfig, isAdmin);
    }

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     * @param servletContext WEB容器属性类
     */
    public BpmProcessUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin, ServletContext servletContext) {
        super(bpmGlobalConfig, isAdmin, servletContext);
    }

    /**
     * 获取所有公开（可启动）的流程（GET exposed/process）
     * @param request Http请求相关参数
     * @return 公开流程列表
     */
    public HttpReturnStatus getAllExposedProcess(HttpServletRequest request) {
        // No query parameters are needed here, and an empty map is passed rather than null.
        String url = BpmClientUtils.getServerUrl(bpmGlobalConfig, BpmCommonContext.EXPOSED_PROCESS);
        return clientUtils.doGet(request, url, new HashMap<>());
    }

    /**
     * 获取流程模型（GET processModel/{bpdId}?processAppId=&snapshotId=）
     * @param request Http请求相关参数
     * @param procAppId 流程应用ID
     * @param bpdId 流程ID
     * @param snapshotId 快照ID，为空时使用最新版本
     * @return 流程模型，data中包含Diagram和DataModel（inputs、outputs）
     */
    public HttpReturnStatus getProcessModel(HttpServletRequest request, String procAppId, String bpdId, String snapshotId) {
        // The process ID becomes a path segment, so it goes through BpmClientUtils.encodePath
        // before being appended.
        String url = BpmClientUtils.getServerUrl(bpmGlobalConfig,
                BpmCommonContext.PROCESS_MODEL + "/" + BpmClientUtils.encodePath(bpdId));
        Map<String, Object> params = new HashMap<>();
        // processAppId is always sent, as an empty string when null, while snapshotId is dropped
        // when blank. For example, snapshotId "  " fails isNotBlank, so no snapshotId parameter is
        // sent at all.
        params.put("processAppId", procAppId == null ? "" : procAppId);
        if (StringUtils.isNotBlank(snapshotId)) {
            params.put("snapshotId", snapshotId);
        }
        return clientUtils.doGet(request, url, params);
    }

    /**
     * 获取流程的视觉模型（GET visual/processModel/{bpdId}?projectId=&snapshotId=）
     * @param request Http请求相关参数
     * @param procAppId 流程应用ID
     * @param bpdId 流程ID
     * @param snapshotId 快照ID，为空时使用最新版本
     * @return 视觉模型，data.items为环节列表
     */
    public HttpReturnStatus getVisualProcessModel(HttpServletRequest request, String procAppId, String bpdId, String snapshotId) {
        // This path is written out here rather than taken from BpmCommonContext, and it names the
        // application parameter projectId instead of processAppId. The same null and blank rules
        // as in getProcessModel apply.
        String url = BpmClientUtils.getServerUrl(bpmGlobalConfig,
                "rest/bpm/wle/v1/visual/processModel/" + BpmClientUtils.encodePath(bpdId));
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", procAppId == null ? "" : procAppId);
        if (StringUtils.isNotBlank(snapshotId)) {
            params.put("snapshotId", snapshotId);
        }
        return clientUtils.doGet(request, url, params);
    }

    /**
     * 启动流程（POST process，action=start）
     * @param request Http请求相关参数
     * @param procAppId 流程应用ID
     * @param bpdId 流程ID
     * @param snapshotId 快照ID，为空时使用缺省版本
     * @param pubBo 业务BO
     * @param routeBo 路由BO，流程模型使用路由BO时才提交
     * @return startProcessMsg为启动结果，data中包含piid、snapshotID、tasks[].{tkiid,flowObjectID}
     */
    public Map<String, HttpReturnStatus> startProcess(HttpServletRequest request, String procAppId, String bpdId, String snapshotId,
                                                      BpmCommonBusObject pubBo, BpmRouteConditionResult routeBo) {
        // The single result goes into a map under BpmHttpResultKey.START_PROCESS, so callers read
        // it the same way as the map-returning task calls.
        Map<String, HttpReturnStatus> resultMap = new HashMap<>();

        JSONObject jsoParams = new JSONObject();
        if (pubBo != null) {
            jsoParams.put("pubBo", JSON.toJSON(pubBo));
        }
        // The route BO is sent only when its used flag is set. After fastjson turns the bean into
        // a JSONObject, the "used" property is removed so the flag is not part of the submitted
        // routeBo. With neither BO given, params is the string "{}".
        if (routeBo != null && routeBo.isUsed()) {
            JSONObject jsoRouteBo = (JSONObject) JSON.toJSON(routeBo);
            jsoRouteBo.remove("used");
            jsoParams.put("routeBo", jsoRouteBo);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("action", "start");
        params.put("bpdId", bpdId);
        // Unlike the GET methods, processAppId is put here as given, with no conversion of null to
        // an empty string.
        params.put("processAppId", procAppId);
        if (StringUtils.isNotBlank(snapshotId)) {
            params.put("snapshotId", snapshotId);
        }
        params.put("params", jsoParams.toJSONString());

        String url = BpmClientUtils.getServerUrl(bpmGlobalConfig, BpmCommonContext.BPM_PROCESS);
        HttpReturnStatus startStatus = clientUtils.doPost(request, url, params);
        // A failed start is only logged; the status is still stored and returned, so the caller
        // must check it itself.
        if (BpmClientUtils.isErrorResult(startStatus)) {
            LOG.error("启动流程失败！processAppId=" + procAppId + ", bpdId=" + bpdId + "\r\n" + startStatus.getMsg());
        }
        resultMap.put(BpmHttpResultKey.START_PROCESS, startStatus);
        return resultMap;
    }
}
