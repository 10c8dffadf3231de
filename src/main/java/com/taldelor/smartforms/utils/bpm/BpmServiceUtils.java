/*
 * Calls BPM services through the server's REST API. startService builds the service URL from an
 * acronym and a service name and posts action=start, the JSON parameter string and an optional
 * snapshot id. It returns the HTTP result and turns any exception into code -1.
 * queryInstanceExecutionInfo and both createTwRole overloads build their JSON parameters and go
 * through startService with acronym "BPBS". The query then walks the nested response and builds
 * instance and task execution objects from it.
 */
package com.taldelor.smartforms.utils.bpm;

import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.exentity.BpmInstanceExecutionInfo;
import com.taldelor.smartforms.exentity.BpmTaskExecutionInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BPM Service相关操作的工具类
 */
public class BpmServiceUtils extends BpmRestApiUtils {

    /**
     * SLF4j日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmServiceUtils.class);

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     */
    public BpmServiceUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin) {
        super(bpmGlobalConfig, isAdmin);
    }

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin  是否管理员
     * @param servletContext WEB容器属性类
     */
    public BpmServiceUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin, ServletContext servletContext){
        super(bpmGlobalConfig, isAdmin, servletContext);
    }

    /**
     * 启动服务
     * @param request Http请求相关参数，在源码里可以获取Cookie，借助Cookie判断是否过期，如果过期则可重新登录一次并把登录信息重新放入session
     * @param acronym Service缩写
     * @param serviceName Service名称
     * @param snapshotId 所使用的快照版本
     * @param params 传递的参数
     * @return Service的执行结果
     */
    public HttpReturnStatus startService(HttpServletRequest request, String acronym, String serviceName,
                                         String snapshotId, String params) {
        HttpReturnStatus result = new HttpReturnStatus();

        // Example: acronym "BPBS" and name "createTwRole" give "BPBS@createTwRole", which encodes
        // to "BPBS%40createTwRole".
        String instanceId = acronym + "@" + serviceName;
        String encInstanceId = "";
        try {
            encInstanceId = URLEncoder.encode(instanceId, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            LOG.error("BPM Service名称进行编码转换的时候发生异常！", ex);
            // If encoding fails, the raw name is used in the URL.
            encInstanceId = instanceId;
        }

        try{
            String host = bpmGlobalConfig.getBpmServerHost();
            host = host.endsWith("/") ? host : host + "/";
            // The "{0}" placeholder is filled by MessageFormat further down; the pattern contains
            // no quotes, so the encoded name is inserted as is.
            String url = host + "rest/bpm/wle/v1/service/{0}";
            Map<String, Object> pmap = new HashMap<>();
            pmap.put("action", "start");
            pmap.put("params", params);
            // A null, empty or whitespace-only snapshotId leaves the parameter out of the request.
            if (StringUtils.isNotBlank(snapshotId)) {
                pmap.put("snapshotId", snapshotId);
            }
            url = MessageFormat.format(url, encInstanceId);

            // Exceptions from doPost, or from building the URL, are caught below rather than
            // propagated.
            result = clientUtils.doPost(request, url, pmap);
        } catch (Exception ex) {
            LOG.error("启动Service出错，instanceId：" + instanceId, ex);
            // The exception's toString becomes the message, so callers see the failure text in the
            // same field that holds the response body on success.
            result.setCode(-1);
            result.setMsg(ex.toString());
        }

        return result;
    }

    /**
     * 查询指定实例的执行详细信息
     * @param request Http请求相关参数，在源码里可以获取Cookie，借助Cookie判断是否过期，如果过期则可重新登录一次并把登录信息重新放入session
     * @param instanceIds 实例PIID的数组
     * @param snapshotId BPM API快照版本ID
     * @return 返回实例的执行详细信息列表
     */
    public List<BpmInstanceExecutionInfo> queryInstanceExecutionInfo(HttpServletRequest request,
                                                                     String[] instanceIds, String snapshotId) {
        List<BpmInstanceExecutionInfo> infoExecInfoList = new ArrayList<>();

        List<String> ids = new ArrayList<>();
        // Null and blank ids are dropped, and the rest keep their order.
        for (String piid : instanceIds) {
            if (StringUtils.isNotBlank(piid)) {
                ids.add(piid);
            }
        }
        JSONObject jsoParams = new JSONObject();
        // org.json stores the list as a JSON array, e.g. {"instanceIds":["a","b"]}.
        jsoParams.put("instanceIds", ids);

        HttpReturnStatus httpStatus = startService(request, "BPBS", "queryInstanceExecutionInfo",
                snapshotId, jsoParams.toString());
        // An error result gives an empty list, not null.
        if (BpmClientUtils.isErrorResult(httpStatus)) {
            return infoExecInfoList;
        } else {
            // The message is parsed as JSON and read along data, data, result and items. If any
            // level is missing, getJSONObject or getJSONArray throws a JSONException, which this
            // method does not catch.
            JSONObject jsoMsg = new JSONObject(httpStatus.getMsg());
            JSONObject jsoData = jsoMsg.getJSONObject("data");
            jsoData = jsoData.getJSONObject("data");
            JSONArray jayItems = jsoData.getJSONObject("result").getJSONArray("items");
            for(int i = 0; i < jayItems.length(); i++) {
                JSONObject jsoItem = jayItems.getJSONObject(i);
                // Items without a piid are skipped, and a missing status becomes "".
                String piid = jsoItem.optString("piid", "");
                String status = jsoItem.optString("status", "");
                if (StringUtils.isNotBlank(piid)){
                    BpmInstanceExecutionInfo instExecInfo = new BpmInstanceExecutionInfo();
                    instExecInfo.setPiid(piid);
                    instExecInfo.setStatus(status);

                    // The tasks object and its items array are optional; when either is absent,
                    // setTasks is not called for that instance.
                    JSONObject jsoTasks = jsoItem.optJSONObject("tasks");
                    if (jsoTasks != null) {
                        JSONArray jayTaskItem = jsoTasks.optJSONArray("items");
                        if (jayTaskItem != null) {
                            List<BpmTaskExecutionInfo> taskExecInfoList = new ArrayList<>();
                            for (int j = 0; j < jayTaskItem.length(); j++) {
                                // Entries that are not JSON objects are skipped.
                                JSONObject jsoTask = jayTaskItem.optJSONObject(j);
                                if (jsoTask != null) {
                                    BpmTaskExecutionInfo taskExecInfo = new BpmTaskExecutionInfo();
                                    taskExecInfo.setTaskId(jsoTask.optString("taskId", ""));
                                    taskExecInfo.setTaskName(jsoTask.optString("taskName", ""));
                                    String currentOwner = jsoTask.optString("currentOwner", "");
                                    // Keeps the text before the last comma, so "u1,u2,g" becomes
                                    // "u1,u2". A value without a comma is kept whole.
                                    int pos = currentOwner.lastIndexOf(",");
                                    if (pos >= 0) {
                                        currentOwner = currentOwner.substring(0, pos);
                                    }
                                    taskExecInfo.setCurrentOwner(currentOwner);
                                    taskExecInfoList.add(taskExecInfo);
                                }
                            }
                            instExecInfo.setTasks(taskExecInfoList);
                        }
                    }

                    infoExecInfoList.add(instExecInfo);
                }
            }
        }

        return infoExecInfoList;
    }

    /**
     * 创建有效角色
     * @param request Http请求相关参数，在源码里可以获取Cookie，借助Cookie判断是否过期，如果过期则可重新登录一次并把登录信息重新放入session
     * @param roleName 有效角色的名称
     * @param members 角色的相关成员
     * @param snapshotId 快照版本ID
     * @return 返回Service的执行结果
     */
    public HttpReturnStatus createTwRole(HttpServletRequest request, String roleName,
                                         List<String> members, String snapshotId) {
        JSONObject jsoParams = new JSONObject();
        jsoParams.put("roleName", roleName);
        // The member list is written as a JSON array in the service parameters.
        jsoParams.put("members", members);

        HttpReturnStatus httpStatus = startService(request, "BPBS", "createTwRole",
                snapshotId, jsoParams.toString());
        return httpStatus;
    }

    /**
     * 创建有效角色
     * @param request Http请求相关参数，在源码里可以获取Cookie，借助Cookie判断是否过期，如果过期则可重新登录一次并把登录信息重新放入session
     * @param members 角色的相关成员
     * @param snapshotId 快照版本ID
     * @return 返回Service的执行结果
     */
    public HttpReturnStatus createTwRole(HttpServletRequest request, List<String> members, String snapshotId) {
        JSONObject jsoParams = new JSONObject();

        Random random = new Random();
        int rnum = random.nextInt(10);
        // The generated name joins the current epoch milliseconds and a digit from 0 to 9, e.g.
        // "sotwrole_123456r4".
        String roleName = "sotwrole_" + new Date().getTime() + "r" + rnum;
        jsoParams.put("roleName", roleName);
        jsoParams.put("members", members);

        HttpReturnStatus httpStatus = startService(request, "BPBS", "createTwRole",
                snapshotId, jsoParams.toString());
        return httpStatus;
    }
}
