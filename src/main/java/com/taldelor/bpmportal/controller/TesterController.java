/*
 * Handles test and diagnostic web requests for the BPM portal. Most endpoints fetch the BPM global
 * configuration, build a process, task, instance, organize or service helper from it, make one
 * call, close the helper's client and write the returned message straight to the response. Other
 * endpoints render views instead: an index with JVM system properties, a JVM runtime page, an HTTP
 * and database connection pool status page, and a SQL console that runs its text through the
 * generic DAO. One endpoint streams a file from a server path as a download. The handlers share no
 * mutable state; each builds its own helper per request.
 */
package com.taldelor.bpmportal.controller;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.dao.GenericDao;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmInstanceExecutionInfo;
import com.taldelor.smartforms.exentity.BpmRouteConditionResult;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.exentity.JvmMonitorInfo;
import com.taldelor.smartforms.service.JvmMonitorInfoService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.utils.HttpClientUtils;
import com.taldelor.smartforms.utils.HttpResponseUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmOrganizeUtils;
import com.taldelor.smartforms.utils.bpm.BpmProcessUtils;
import com.taldelor.smartforms.utils.bpm.BpmServiceUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.servlet.ModelAndView;

/**
 * BPM接口测试
 */
@Controller
@RequestMapping("/bpmportal/tester")
public class TesterController extends BaseWebController {

    /**
     * Records exceptions caught by the pool-status, SQL console and download handlers.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TesterController.class);

    /**
     * Supplies the BPM configuration; each BPM-calling handler asks it again through
     * getFirstActConfig on every request instead of keeping a copy.
     */
    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;

    /**
     * Supplies the JVM runtime snapshot that processTest puts in its model.
     */
    @Autowired
    private JvmMonitorInfoService jvmMonitorInfoService;

    /**
     * Runs the SQL console text through executeJDBCSqlQuery.
     */
    @Autowired
    private GenericDao gdao;

    @RequestMapping("/index")
    public ModelAndView index(HttpServletRequest request) {
        ModelAndView mav = new ModelAndView();

        mav.setViewName("/bpmportal/tester/index");

        // Either property can be null, because System.getProperty returns null for an unset key,
        // and the view receives that null as is.
        String javaPath = System.getProperty("java.library.path");
        String userHome = System.getProperty("user.home");

        mav.addObject("javaPath", javaPath);
        mav.addObject("userHome", userHome);

        return mav;
    }

    @RequestMapping("/processtest")
    public ModelAndView processTest() {
        ModelAndView mav = new ModelAndView();

        mav.setViewName("/bpmportal/tester/process");

        // The snapshot is taken once per request, so the page shows values from the moment it was
        // rendered.
        JvmMonitorInfo jvminfo = this.jvmMonitorInfoService.getRuntimeInfo();

        mav.addObject("jvminfo", jvminfo);

        return mav;
    }

    @RequestMapping("/allPubProess")
    public void getExposedProcess(HttpServletRequest request, HttpServletResponse response) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmProcessUtils procUtils = new BpmProcessUtils(gcfg, false);
        HttpReturnStatus result = procUtils.getAllExposedProcess(request);

        // The client is closed before the response is written, so only the already-fetched
        // HttpReturnStatus is used afterwards.
        procUtils.closeClient();

        HttpResponseUtils.output(response, result.getMsg());
    }

    @RequestMapping("/startProcess")
    public void startProcess(HttpServletRequest request, HttpServletResponse response, String procAppId, String bpdId) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmProcessUtils procUtils = new BpmProcessUtils(gcfg, false);
        // An empty snapshot id is passed through to startProcess unchanged.
        String snapShotId = "";
        // Document id, app id and title each get their own random UUID, so repeated test starts
        // never reuse an identifier; the document id looks like "documentId:" followed by 36 UUID
        // characters.
        String documentId = "documentId:" + UUID.randomUUID().toString();
        String appId = "appId:" + UUID.randomUUID().toString();
        // The session must hold "_currUserName"; if it is missing, toString throws a
        // NullPointerException before any BPM call is made.
        String creatorId = this.getSession().getAttribute("_currUserName").toString();
        String title = "测试流程 " + UUID.randomUUID().toString();

        Map<String, Object> params = new HashMap<>();
        // A single fixed business field is sent; it becomes a JSON string through the JSONObject
        // built a few lines below.
        params.put("item1", "项目是的解放螺丝钉开发1");

        String output = "";
        BpmCommonBusObject pubBo = new BpmCommonBusObject();
        pubBo.setDocumentId(documentId);
        pubBo.setAppId(appId);
        pubBo.setDocTitle(title);
        pubBo.setCreatorId(creatorId);
        JSONObject jsoParams = new JSONObject(params);
        pubBo.setParams(jsoParams.toString());

        BpmRouteConditionResult routeBo = new BpmRouteConditionResult();

        // The result map is keyed by step name, and only the keys checked below are used to build
        // the output.
        Map<String, HttpReturnStatus> resultMap = procUtils.startProcess(request, procAppId, bpdId, snapShotId, pubBo, routeBo);

        procUtils.closeClient();

        // Each key is checked on its own, so the output holds only the steps that are present;
        // with neither key the response body is an empty string.
        if (resultMap.containsKey("startProcessMsg")) {
            output = "<p>启动流程返回信息：" + resultMap.get("startProcessMsg").getMsg() + "</p>";
        }

        if (resultMap.containsKey("applyTaskMsg")) {
            output += "<p>申领任务返回信息：" + resultMap.get("applyTaskMsg").getMsg() + "</p>";
        }

        HttpResponseUtils.output(response, output);
    }

    @RequestMapping("/commitTask")
    public void commitTask(HttpServletRequest request, HttpServletResponse response, String tkiid, String nextUser) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();

        BpmCommonBusObject pubBo = new BpmCommonBusObject();
        BpmTaskUtils taskUtils = new BpmTaskUtils(gcfg, false);

        // The list always has exactly one entry, and a missing nextUser puts a single null into
        // it.
        List<String> nextOwners = new ArrayList<>();
        nextOwners.add(nextUser);
        pubBo.setNextOwners_0(nextOwners);

        Map<String, Object> params = new HashMap<>();
        // The key gets a random double as a suffix, for example "item_0.4183...", so each call
        // sends a different key with a fresh UUID value.
        params.put("item_" + Math.random(), UUID.randomUUID().toString());

        pubBo.setParams(new JSONObject(params).toString());

        BpmRouteConditionResult routeBo = new BpmRouteConditionResult();
        Map<String, HttpReturnStatus> result = taskUtils.commitTask(request, tkiid, "测试提交", pubBo, routeBo);

        taskUtils.closeClient();

        // org.json wraps each HttpReturnStatus in the map through its getters, so the whole result
        // map is returned as nested JSON rather than only a message.
        JSONObject jsoResult = new JSONObject(result);

        HttpResponseUtils.output(response, jsoResult.toString());
    }

    @RequestMapping("/getInstance")
    public void getInstance(HttpServletRequest request, HttpServletResponse response, String piid) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmInstanceUtils instUtils = new BpmInstanceUtils(gcfg, false);
        HttpReturnStatus result = instUtils.getInstance(request, piid, true);

        instUtils.closeClient();

        HttpResponseUtils.output(response, result.getMsg());
    }

    @RequestMapping("/getTaskDetails")
    public void getTaskDetails(HttpServletRequest request, HttpServletResponse response, String tkiid) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmTaskUtils taskUtils = new BpmTaskUtils(gcfg, false);
        HttpReturnStatus result = taskUtils.getTaskDetails(request, tkiid, true);

        taskUtils.closeClient();

        HttpResponseUtils.output(response, result.getMsg());
    }

    @RequestMapping("/getTaskData")
    public void getTaskData(HttpServletRequest request, HttpServletResponse response, String tkiid) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmTaskUtils taskUtils = new BpmTaskUtils(gcfg, false);
        HttpReturnStatus result = taskUtils.getTaskData(request, tkiid);

        taskUtils.closeClient();

        HttpResponseUtils.output(response, result.getMsg());
    }

    @RequestMapping("/getGroupDetails")
    public void getGroupDetails(HttpServletRequest request, HttpServletResponse response, String groupName) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmOrganizeUtils orgUtils = new BpmOrganizeUtils(gcfg, true);
        HttpReturnStatus result = orgUtils.getGroupDetails(request, groupName);

        orgUtils.closeClient();

        HttpResponseUtils.output(response, result.getMsg());
    }

    @RequestMapping("/getInstExecInfo")
    public void queryInstExecInfo(HttpServletRequest request, HttpServletResponse response, String instIds) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmServiceUtils srvUtils = new BpmServiceUtils(gcfg, true);

        // Ids are split on commas, so "a,b" gives ["a", "b"]; a null instIds throws here because,
        // unlike getInstanceError, this handler sets no default.
        String[] ids = instIds.split(",");
        List<BpmInstanceExecutionInfo> result = srvUtils.queryInstanceExecutionInfo(request, ids, "");

        srvUtils.closeClient();

        JSONObject jsoResult = new JSONObject();
        // The whole list goes under the single key "result", and the JSONObject itself is passed
        // to output instead of a message string.
        jsoResult.put("result", result);

        HttpResponseUtils.output(response, jsoResult);
    }

    @RequestMapping("/searchInstance")
    public void searchInstance(HttpServletRequest request, HttpServletResponse response, String bpdName) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmInstanceUtils instUtils = new BpmInstanceUtils(gcfg, true);

        HttpReturnStatus httpStatus = instUtils.getAllInstanceByBpdName(request, bpdName);

        instUtils.closeClient();

        HttpResponseUtils.output(response, httpStatus.getMsg());
    }

    @RequestMapping("/currentUser")
    public void currentUser(HttpServletRequest request, HttpServletResponse response) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmOrganizeUtils orgUtils = new BpmOrganizeUtils(gcfg, false);

        HttpReturnStatus httpStatus = orgUtils.getCurrentUser(request);

        orgUtils.closeClient();

        HttpResponseUtils.output(response, httpStatus.getMsg());
    }

    @RequestMapping("/createTwRole")
    public void createTwRole(HttpServletRequest request, HttpServletResponse response, String roleName) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmServiceUtils srvUtils = new BpmServiceUtils(gcfg, true);

        List<String> members = new ArrayList<>();
        // Two fixed member ids are always added to the new role.
        members.add("90000000001");
        members.add("90000000002");

        HttpReturnStatus httpStatus = srvUtils.createTwRole(request, roleName, members, "");

        srvUtils.closeClient();

        HttpResponseUtils.output(response, httpStatus.getMsg());
    }

    @RequestMapping("/viewBpdModel")
    public void viewBpdModel(HttpServletRequest request, HttpServletResponse response, String procAppId, String bpdId, String snapshotId) {
        // Null request parameters become empty strings, so the helper never receives null for
        // these three ids.
        procAppId = procAppId == null ? "" : procAppId;
        bpdId = bpdId == null ? "" : bpdId;
        snapshotId = snapshotId == null ? "" : snapshotId;

        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmProcessUtils procUtils = new BpmProcessUtils(gcfg, true);
        HttpReturnStatus httpStatus = procUtils.getVisualProcessModel(request, procAppId, bpdId, snapshotId);

        procUtils.closeClient();

        HttpResponseUtils.output(response, httpStatus.getMsg());
    }

    @RequestMapping("/getInstanceError")
    public void getInstanceError(HttpServletRequest request, HttpServletResponse response, String instIds) {
        // A null value becomes "", and "".split(",") yields the one-element array [""], so the
        // helper gets one empty id rather than an empty array.
        instIds = instIds == null ? "" : instIds;

        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmInstanceUtils instUtils = new BpmInstanceUtils(gcfg, false);

        String[] tmpIds = instIds.split(",");
        HttpReturnStatus httpStatus = instUtils.getInstanceErrorMsg(request, tmpIds);

        instUtils.closeClient();

        HttpResponseUtils.output(response, httpStatus.getMsg());
    }

    @RequestMapping("/httpConnectionPooling")
    public ModelAndView showHttpPool(HttpServletRequest request) {
        ModelAndView mav = new ModelAndView();

        ServletContext srvctx = request.getServletContext();

        // The pool is looked up through the servlet context, so this page reports the same pool
        // that other requests use.
        PoolingHttpClientConnectionManager poolmgr = HttpClientUtils.getConnectionPool(srvctx);

        PoolStats ttlStats = poolmgr.getTotalStats();
        // SocketConfig reports soTimeout in milliseconds, so the view shows the default read
        // timeout in ms.
        mav.addObject("timeout", poolmgr.getDefaultSocketConfig().getSoTimeout());
        mav.addObject("ttlStats", ttlStats);

        Set<HttpRoute> routes = poolmgr.getRoutes();
        Map<String, PoolStats> routeStats = new HashMap<>();
        // Routes are keyed by target host string, for example "host:8080"; two routes to the same
        // target would overwrite each other in the map, and the last one wins.
        for (HttpRoute route : routes) {
            String key = route.getTargetHost().toHostString();
            routeStats.put(key, poolmgr.getStats(route));
        }

        mav.addObject("routeStats", routeStats);

        // The c3p0 pool is fetched by bean name "dataSource" from the root web application
        // context, not injected.
        ComboPooledDataSource ds = (ComboPooledDataSource) ContextLoader.getCurrentWebApplicationContext().getBean("dataSource", ComboPooledDataSource.class);
        if (ds != null) {
            mav.addObject("MaxPoolSize", ds.getMaxPoolSize());
            mav.addObject("MinPoolSize", ds.getMinPoolSize());
            // The connection counts can throw SQLException; in that case the error is logged and
            // the page still renders with only the maximum and minimum pool sizes.
            try {
                mav.addObject("NumBusyConns", ds.getNumBusyConnections());
                mav.addObject("NumIdelConns", ds.getNumIdleConnections());
                mav.addObject("TtlConns", ds.getNumConnections());
            } catch (SQLException e) {
                LOG.error("获取数据库连接池状态失败！", e);
            }
        }

        mav.setViewName("/bpmportal/tester/showhttpool");

        return mav;
    }

    @RequestMapping("/deleteInstance")
    public void deleteInstance(HttpServletRequest request, HttpServletResponse response, String instId) {
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmInstanceUtils instUtils = new BpmInstanceUtils(gcfg, true);

        HttpReturnStatus httpStatus = instUtils.deleteInstance(request, instId);

        instUtils.closeClient();

        HttpResponseUtils.output(response, httpStatus.getMsg());
    }

    @RequestMapping("/dbsql")
    public String dbsql() {
        // Returns the view name directly, so the console opens with no query text and no result.
        return "/bpmportal/tester/dbsql";
    }

    @RequestMapping(value = "/dbsqlexec", method = RequestMethod.POST)
    public ModelAndView dbsqlExec(String sqltext) {
        ModelAndView mav = new ModelAndView();

        mav.setViewName("/bpmportal/tester/dbsql");
        // The submitted text goes back into the model so the form keeps what was typed, even when
        // the query fails.
        mav.addObject("sqltext", sqltext);

        try {
            // Blank or whitespace-only text skips the query, and the page then shows no result and
            // no error.
            if (StringUtils.isNotBlank(sqltext)) {
                List<Map<String, Object>> sqlResult = gdao.executeJDBCSqlQuery(sqltext);
                mav.addObject("sqlResult", sqlResult);
            }
        } catch (Exception ex) {
            LOG.error("执行DBSQL时发生异常！", ex);
            mav.addObject("error", ex);
        }

        return mav;
    }

    @RequestMapping("/downloadfile")
    public void downloadFile(HttpServletRequest request, HttpServletResponse response, String filePath) {
        response.setCharacterEncoding("utf-8");

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            File file = new File(filePath);

            // A missing path or a directory gets the not-found message and returns before any
            // stream is opened.
            if (!file.exists() || !file.isFile()) {
                HttpResponseUtils.output(response, "文件不存在！");
                return;
            }

            response.setContentType("multipart/form-data");
            String fileName = FilenameUtils.getName(filePath);

            // 文件名URL编码
            fileName = URLEncoder.encode(fileName, "UTF-8");
            // URLEncoder uses form encoding, so a name like "a b.txt" is sent as "a+b.txt".
            response.setHeader("Content-Disposition", "attachment; fileName=" + fileName);

            // This content type replaces the one set above, so the client receives a generic
            // binary stream.
            response.setContentType("application/octet-stream");
            // The length comes from the file size read before streaming, so the client knows the
            // total in advance.
            response.setHeader("Content-Length", String.valueOf(file.length()));

            // 回写文件流
            bis = new BufferedInputStream(new FileInputStream(filePath));
            bos = new BufferedOutputStream(response.getOutputStream());
            // Only bytesRead bytes are written each pass, so the last partial chunk is not padded;
            // for example, a 5000-byte file is sent as 2048, 2048 and 904.
            byte[] buff = new byte[2048];
            int bytesRead = 0;
            while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
                bos.write(buff, 0, bytesRead);
            }

        } catch (Exception ex) {
            // Any failure while opening or copying sends the same not-found message, after any
            // bytes that were already written.
            HttpResponseUtils.output(response, "文件不存在！");
            LOG.error("下载文件失败！", ex);
        } finally {
            // Closing bos also flushes its buffer, so the final buffered bytes reach the response
            // only at this point.
            try {
                if (null != bis) {
                    bis.close();
                }

                if (null != bos) {
                    bos.close();
                }
            } catch (Exception ex) {
                LOG.error("关闭数据输入输出流时发生异常！", ex);
            }
        }
    }
}
