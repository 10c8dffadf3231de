/*
 * Sends requests to the BPM server and reports each outcome as an HttpReturnStatus holding the
 * HTTP status code and the body text. Every public request method builds an Apache HttpClient
 * request, puts parameters in the query string for GET and DELETE or in a UTF-8 url-encoded form
 * body for POST and PUT, attaches credentials through setBasicAuth or setCookie, and runs it
 * through execute, which applies the timeout config and a JSON Accept header. Exceptions in these
 * methods do not propagate; errorStatus turns them into a status with code -1. doLogin collects
 * the cookies returned by the portal security check, which a caller can pass to the cookie variant
 * of doGet. isErrorResult and findErrorResult classify results afterwards, and once closeClient
 * has run, execute throws, so each request method returns code -1.
 */
package com.taldelor.smartforms.utils.bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.constant.HttpSessionKey;
import com.taldelor.smartforms.constant.bpm.BpmCommonContext;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.utils.HttpClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BPM REST API的HTTP请求封装类
 * <p>认证方式：使用HttpServletRequest发送请求时，在请求头中加入BASIC认证信息，
 * 管理员身份（isAdmin=true）使用BPM全局配置中的管理员账号，否则使用当前会话用户的账号（_currUserName/_currUserPsw）；
 * 使用Cookie发送请求时，直接带上该Cookie（LtpaToken2），由doLogin获得。</p>
 * <p>POST、PUT请求的参数以表单（application/x-www-form-urlencoded）方式放在请求体中，GET、DELETE请求的参数放在查询串中。</p>
 */
public class BpmClientUtils {

    /**
     * SLF4j日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmClientUtils.class);

    /**
     * Bpm全局配置信息
     */
    private BpmGlobalConfig bpmGlobalConfig;

    /**
     * 是否使用BPM管理员身份
     */
    private boolean isAdmin;

    /**
     * HTTP客户端，指定了WEB容器时使用共用连接池
     */
    private CloseableHttpClient httpClient;

    /**
     * 请求超时配置（取自bpmClientTimeout）
     */
    private RequestConfig requestConfig;

    /**
     * 指定BPM全局配置信息的构造函数，使用单独的HTTP客户端
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     */
    public BpmClientUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin) {
        this.bpmGlobalConfig = bpmGlobalConfig;
        this.isAdmin = isAdmin;
        // bpmGlobalConfig may be null for the timeout lookup, but getServerUrl, doLogin,
        // downloadFile and admin authentication read it later.
        this.requestConfig = HttpClientUtils.getRequestConfig(bpmGlobalConfig == null ? null : bpmGlobalConfig.getBpmClientTimeout());
        // This client belongs to the instance alone and carries the timeouts as its defaults;
        // closeClient releases it.
        this.httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * 指定BPM全局配置信息的构造函数，使用WEB容器中的共用连接池
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     * @param servletContext WEB容器属性类
     */
    public BpmClientUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin, ServletContext servletContext) {
        this.bpmGlobalConfig = bpmGlobalConfig;
        this.isAdmin = isAdmin;
        // The pooled client is obtained without this config, which is why execute and downloadFile
        // also set requestConfig on each request.
        this.requestConfig = HttpClientUtils.getRequestConfig(bpmGlobalConfig == null ? null : bpmGlobalConfig.getBpmClientTimeout());
        if (servletContext != null) {
            this.httpClient = HttpClientUtils.getConnectionInPool(servletContext);
        } else {
            this.httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
        }
    }

    /**
     * 生成BPM服务器上的完整地址
     * @param bpmGlobalConfig BPM全局配置信息
     * @param path 相对路径，例如 rest/bpm/wle/v1/process/1
     * @return 完整地址
     */
    static String getServerUrl(BpmGlobalConfig bpmGlobalConfig, String path) {
        String host = bpmGlobalConfig.getBpmServerHost();
        host = (host == null) ? "" : host.trim();
        host = host.endsWith("/") ? host : host + "/";
        return host + path;
    }

    /**
     * 对URL路径中的ID进行编码
     * @param pathVar 路径变量
     * @return 编码后的值
     */
    static String encodePath(String pathVar) {
        if (pathVar == null) {
            return "";
        }
        try {
            // URLEncoder does form encoding, turning spaces into "+", which a path would read as a
            // literal plus, so it is rewritten as %20: "a b/c" becomes "a%20b%2Fc". A real plus is
            // already encoded as %2B, so the replace only touches spaces.
            return URLEncoder.encode(pathVar, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            // The Java platform always supports UTF-8, so this fallback to the raw value is not
            // reached in practice.
            return pathVar;
        }
    }

    /**
     * 当不在使用的时候，关闭HTTP客户端（共用连接池不会被关闭）
     */
    public void closeClient() {
        if (httpClient != null) {
            try {
                // A failure to close is only logged; the field is cleared either way, so a second
                // call does nothing and later requests fail fast in execute.
                httpClient.close();
            } catch (IOException ex) {
                LOG.error("关闭BPM HTTP客户端时发生异常！", ex);
            }
            httpClient = null;
        }
    }

    /**
     * 以GET方式执行请求
     * @param request HTTP请求相关参数，用于获取当前会话的用户信息
     * @param url 完整地址（可以已经带有查询串）
     * @param params 查询参数
     * @return 执行结果，code为HTTP状态码，msg为返回内容
     */
    public HttpReturnStatus doGet(HttpServletRequest request, String url, Map<String, Object> params) {
        try {
            // Building the URI inside the try means a malformed url also comes back as a code -1
            // status instead of an exception; parameters with null values are left out.
            HttpGet get = new HttpGet(buildUri(url, params));
            setBasicAuth(get, request);
            return execute(get, null);
        } catch (Exception ex) {
            return errorStatus(url, ex);
        }
    }

    /**
     * 以GET方式执行请求，使用登录获得的Cookie认证
     * @param cookie 登录Cookie（LtpaToken2）
     * @param url 完整地址（可以已经带有查询串）
     * @param params 查询参数
     * @return 执行结果，code为HTTP状态码，msg为返回内容
     */
    public HttpReturnStatus doGet(Cookie cookie, String url, Map<String, Object> params) {
        try {
            HttpGet get = new HttpGet(buildUri(url, params));
            // This variant sends no Authorization header; with a null cookie the request goes out
            // with no credentials at all.
            setCookie(get, cookie);
            return execute(get, null);
        } catch (Exception ex) {
            return errorStatus(url, ex);
        }
    }

    /**
     * 以GET方式执行请求，使用指定的用户名和密码进行BASIC认证
     * @param userName BPM用户名
     * @param password 密码
     * @param url 完整地址（可以已经带有查询串）
     * @param params 查询参数
     * @return 执行结果，code为HTTP状态码，msg为返回内容
     */
    public HttpReturnStatus doGet(String userName, String password, String url, Map<String, Object> params) {
        try {
            HttpGet get = new HttpGet(buildUri(url, params));
            // Explicit credentials bypass both the isAdmin setting and the session lookup.
            setBasicAuth(get, userName, password);
            return execute(get, null);
        } catch (Exception ex) {
            return errorStatus(url, ex);
        }
    }

    /**
     * 以POST方式执行请求，参数以表单方式提交
     * @param request HTTP请求相关参数，用于获取当前会话的用户信息
     * @param url 完整地址
     * @param params 表单参数
     * @return 执行结果，code为HTTP状态码，msg为返回内容
     */
    public HttpReturnStatus doPost(HttpServletRequest request, String url, Map<String, Object> params) {
        try {
            HttpPost post = new HttpPost(url);
            // The form body is always set, so empty or null params still send an empty url-encoded
            // body.
            setFormEntity(post, params);
            setBasicAuth(post, request);
            return execute(post, null);
        } catch (Exception ex) {
            return errorStatus(url, ex);
        }
    }

    /**
     * 以PUT方式执行请求，参数以表单方式提交
     * @param request HTTP请求相关参数，用于获取当前会话的用户信息
     * @param url 完整地址
     * @param params 表单参数
     * @return 执行结果，code为HTTP状态码，msg为返回内容
     */
    public HttpReturnStatus doPut(HttpServletRequest request, String url, Map<String, Object> params) {
        try {
            HttpPut put = new HttpPut(url);
            setFormEntity(put, params);
            setBasicAuth(put, request);
            return execute(put, null);
        } catch (Exception ex) {
            return errorStatus(url, ex);
        }
    }

    /**
     * 以DELETE方式执行请求
     * @param request HTTP请求相关参数，用于获取当前会话的用户信息
     * @param url 完整地址
     * @param params 查询参数
     * @return 执行结果，code为HTTP状态码，msg为返回内容
     */
    public HttpReturnStatus doDelete(HttpServletRequest request, String url, Map<String, Object> params) {
        try {
            // HttpDelete carries no body, so its parameters go into the query string like GET.
            HttpDelete delete = new HttpDelete(buildUri(url, params));
            setBasicAuth(delete, request);
            return execute(delete, null);
        } catch (Exception ex) {
            return errorStatus(url, ex);
        }
    }

    /**
     * 登录BPM流程门户（ProcessPortal/j_security_check），取得登录Cookie
     * @param userName 用户名
     * @param password 密码
     * @param cookies 输出参数，登录后服务器返回的Cookie（LtpaToken2等）
     * @return 登录请求的执行结果
     */
    public HttpReturnStatus doLogin(String userName, String password, List<Cookie> cookies) {
        String url = getServerUrl(bpmGlobalConfig, BpmCommonContext.JSEC_CHECK);
        try {
            HttpPost post = new HttpPost(url);
            Map<String, Object> params = new HashMap<>();
            params.put("j_username", userName);
            params.put("j_password", password);
            setFormEntity(post, params);
            // A fresh cookie store per login keeps the cookies from this login apart from any
            // others, and passing it through the context lets HttpClient record the Set-Cookie
            // headers of this exchange.
            BasicCookieStore cookieStore = new BasicCookieStore();
            HttpClientContext context = HttpClientContext.create();
            context.setCookieStore(cookieStore);
            HttpReturnStatus status = execute(post, context);
            // Cookies are appended to the caller's list, not replacing its contents, and are added
            // even when the login returns a non-2xx code.
            if (cookies != null) {
                cookies.addAll(cookieStore.getCookies());
            }
            return status;
        } catch (Exception ex) {
            return errorStatus(url, ex);
        }
    }

    /**
     * 下载BPM临时产生的文件到指定目录
     * @param request HTTP请求相关参数，用于获取当前会话的用户信息
     * @param downloadUrl 下载的地址（完整地址，或相对BPM服务器的地址）
     * @param saveDiskPath 本地磁盘保存路径
     * @param saveFileName 保存文件的名称，为空时使用服务器返回的文件名
     * @return 服务器返回的文件名（下载失败时返回空字符串）
     */
    public String downloadFile(HttpServletRequest request, String downloadUrl, String saveDiskPath, String saveFileName) {
        String url = downloadUrl;
        // Relative addresses are resolved against the BPM host after removing one leading slash:
        // "/rest/file/x" becomes host + "/rest/file/x".
        if (!StringUtils.startsWithIgnoreCase(url, "http://") && !StringUtils.startsWithIgnoreCase(url, "https://")) {
            url = getServerUrl(bpmGlobalConfig, StringUtils.removeStart(url, "/"));
        }
        String defName = "";
        HttpGet get = new HttpGet(url);
        // This path calls httpClient directly instead of execute, so no JSON Accept header is sent
        // and the body is streamed to disk rather than read into a string.
        get.setConfig(requestConfig);
        setBasicAuth(get, request);
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // consumeQuietly drains the entity so the connection is released; the caller gets an
            // empty name, which marks the failure.
            if (code < 200 || code >= 300 || entity == null) {
                EntityUtils.consumeQuietly(entity);
                LOG.error("下载BPM文件失败！url=" + url + ", code=" + code);
                return defName;
            }
            defName = getResponseFileName(response, url);
            // The server's name is returned even when saveFileName overrides the name used on
            // disk, so the caller learns both.
            String fileName = StringUtils.isBlank(saveFileName) ? defName : saveFileName;
            File dir = new File(saveDiskPath);
            if (!dir.exists()) {
                // The result of mkdirs is not checked; if the directory still cannot be used, the
                // FileOutputStream constructor throws and the catch below returns an empty name.
                dir.mkdirs();
            }
            // An existing file of the same name is overwritten; both streams close before the
            // response does.
            try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception ex) {
            LOG.error("下载BPM文件时发生异常！url=" + url, ex);
            // Any failure after the status check, including a partly written file, returns the
            // same empty name as an HTTP failure.
            return "";
        }
        return defName;
    }

    /**
     * 判断BPM返回结果是否为错误：请求异常（code=-1）、HTTP状态码不是2xx，
     * 或者返回内容为BPM的错误格式 {"status":"error","Data":{"errorNumber":..,"errorMessage":..}}
     * @param status HTTP执行结果
     * @return 是错误结果时返回true
     */
    public static boolean isErrorResult(HttpReturnStatus status) {
        // A null status counts as an error, and the -1 code from errorStatus fails the 2xx range
        // check below.
        if (status == null) {
            return true;
        }
        int code = status.getCode();
        if (code < 200 || code >= 300) {
            return true;
        }
        String msg = status.getMsg();
        // A 2xx response with an empty or blank body counts as success.
        if (StringUtils.isBlank(msg)) {
            return false;
        }
        msg = msg.trim();
        // Only bodies starting with "{" are inspected, so a 2xx JSON array or plain text is
        // success. Example: {"status":"error"} gives true, and so does {"Data":{"errorNumber":1}}
        // because only the key's presence is checked.
        if (msg.startsWith("{")) {
            try {
                JSONObject jsoMsg = JSON.parseObject(msg);
                if (jsoMsg != null) {
                    String st = jsoMsg.getString("status");
                    if ("error".equalsIgnoreCase(st)) {
                        return true;
                    }
                    JSONObject jsoErrData = jsoMsg.getJSONObject("Data");
                    if (jsoErrData != null && jsoErrData.containsKey("errorNumber")) {
                        return true;
                    }
                }
            } catch (Exception ex) {
                // 不是JSON格式的返回内容，按HTTP状态码判断
            }
        }
        return false;
    }

    /**
     * 从多个HTTP执行结果中找出错误结果
     * @param resultMap HTTP执行结果映射表
     * @return 没有错误时返回空Map；有错误时包含所有错误结果，并以 errorResult 为键存放主要的错误结果
     */
    public static Map<String, HttpReturnStatus> findErrorResult(Map<String, HttpReturnStatus> resultMap) {
        // Example: {"a": 200 with body "ok", "b": 500, "c": -1} gives b, c and an "errorResult"
        // entry holding whichever of b or c the HashMap iteration meets first, since that order is
        // not fixed.
        Map<String, HttpReturnStatus> errorMap = new HashMap<>();
        if (resultMap == null || resultMap.isEmpty()) {
            return errorMap;
        }
        HttpReturnStatus mainError = null;
        for (Map.Entry<String, HttpReturnStatus> entry : resultMap.entrySet()) {
            HttpReturnStatus status = entry.getValue();
            // Null values are skipped here, although isErrorResult on its own would report null as
            // an error.
            if (status != null && isErrorResult(status)) {
                errorMap.put(entry.getKey(), status);
                if (mainError == null) {
                    mainError = status;
                }
            }
        }
        if (mainError != null) {
            // An input entry already keyed "errorResult" that is an error wins as the main error;
            // the loop has also stored it under its own key.
            HttpReturnStatus status = resultMap.get("errorResult");
            if (status != null && isErrorResult(status)) {
                mainError = status;
            }
            errorMap.put("errorResult", mainError);
        }
        return errorMap;
    }

    /**
     * 在地址后加入查询参数
     */
    private java.net.URI buildUri(String url, Map<String, Object> params) throws Exception {
        // URIBuilder keeps any query string already on url and appends to it; addParameter does
        // not replace a parameter of the same name, so both are sent. Values go through
        // String.valueOf, so Integer 5 becomes "5".
        URIBuilder builder = new URIBuilder(url);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.addParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return builder.build();
    }

    /**
     * 设置表单参数（值为null的参数不发送）
     */
    private void setFormEntity(HttpEntityEnclosingRequestBase req, Map<String, Object> params) {
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
                }
            }
        }
        // UTF-8 is given explicitly so non-ASCII values are encoded correctly rather than with the
        // entity's default charset.
        req.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
    }

    /**
     * 设置BASIC认证请求头：管理员使用全局配置中的管理员账号，否则使用当前会话用户的账号
     */
    private void setBasicAuth(HttpRequestBase req, HttpServletRequest request) {
        String userName = null;
        String password = null;
        // Admin mode reads the configured account on every call; otherwise the Shiro session is
        // tried first and the servlet session only when no user name was found there.
        if (isAdmin) {
            userName = bpmGlobalConfig.getBpmAdminName();
            password = bpmGlobalConfig.getBpmAdminPsw();
        } else {
            try {
                // SecurityUtils.getSubject throws when no SecurityManager is available to the
                // current thread, such as in background work; that case is only logged at debug
                // level.
                Session session = SecurityUtils.getSubject().getSession(false);
                if (session != null) {
                    userName = (String) session.getAttribute(HttpSessionKey.CURRENT_USER_NAME);
                    password = (String) session.getAttribute(HttpSessionKey.CURRENT_USER_PSW);
                }
            } catch (Exception ex) {
                LOG.debug("当前线程没有Shiro会话，从HTTP会话中读取用户信息。");
            }
            // The fallback replaces the password too, so user name and password always come from
            // the same session.
            if (StringUtils.isBlank(userName) && request != null) {
                HttpSession httpSession = request.getSession(false);
                if (httpSession != null) {
                    userName = (String) httpSession.getAttribute(HttpSessionKey.CURRENT_USER_NAME);
                    password = (String) httpSession.getAttribute(HttpSessionKey.CURRENT_USER_PSW);
                }
            }
        }
        setBasicAuth(req, userName, password);
    }

    /**
     * 设置BASIC认证请求头
     */
    private void setBasicAuth(HttpRequestBase req, String userName, String password) {
        // A null password becomes empty: user "u" sends the Base64 of "u:". A blank user name
        // sends the request with no Authorization header and leaves the outcome to the BPM server.
        if (StringUtils.isNotBlank(userName)) {
            String token = userName + ":" + (password == null ? "" : password);
            String auth = Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
            req.setHeader("Authorization", "Basic " + auth);
        } else {
            LOG.warn("找不到BPM用户认证信息，请求将不带认证信息发送！url=" + req.getURI());
        }
    }

    /**
     * 设置登录Cookie请求头
     */
    private void setCookie(HttpRequestBase req, Cookie cookie) {
        if (cookie != null) {
            // Only name=value is sent; attributes such as path, domain and expiry are dropped, and
            // any Cookie header already set is replaced.
            req.setHeader("Cookie", cookie.getName() + "=" + cookie.getValue());
        }
    }

    /**
     * 执行请求，返回HTTP状态码和返回内容
     */
    private HttpReturnStatus execute(HttpRequestBase req, HttpClientContext context) throws IOException {
        // Setting the config on each request gives a pooled client the BPM timeouts too.
        req.setConfig(requestConfig);
        req.setHeader("Accept", "application/json");
        // The exception reaches the calling method's catch, which turns it into a code -1 status.
        if (httpClient == null) {
            throw new IOException("HTTP客户端已关闭！");
        }
        // Only doLogin passes a context, so its cookie store captures the login cookies;
        // try-with-resources closes the response after the body has been read.
        try (CloseableHttpResponse response = (context == null) ? httpClient.execute(req) : httpClient.execute(req, context)) {
            HttpEntity entity = response.getEntity();
            // The whole body is read into memory as UTF-8 regardless of the server's declared
            // charset; non-2xx bodies are kept as well, so isErrorResult can inspect BPM error
            // JSON.
            String msg = (entity == null) ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            HttpReturnStatus status = new HttpReturnStatus();
            status.setCode(response.getStatusLine().getStatusCode());
            status.setMsg(msg);
            if (LOG.isDebugEnabled()) {
                LOG.debug(req.getMethod() + " " + req.getURI() + " -> " + status.getCode());
            }
            return status;
        }
    }

    /**
     * 生成请求异常时的执行结果
     */
    private HttpReturnStatus errorStatus(String url, Exception ex) {
        LOG.error("执行BPM请求时发生异常！url=" + url, ex);
        HttpReturnStatus status = new HttpReturnStatus();
        // -1 lies outside the 2xx range, so isErrorResult flags every result built here; the
        // message falls back to toString when getMessage is null.
        status.setCode(-1);
        status.setMsg(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        return status;
    }

    /**
     * 从响应头Content-Disposition中取文件名，没有时取地址的最后一段
     */
    private String getResponseFileName(CloseableHttpResponse response, String url) {
        Header header = response.getFirstHeader("Content-Disposition");
        if (header != null && header.getValue() != null) {
            String value = header.getValue();
            // The search is case-insensitive. Example: attachment; filename="a%20b.pdf"; x=1 is
            // cut at the semicolon, stripped of quotes and URL-decoded to "a b.pdf".
            int pos = value.toLowerCase().indexOf("filename=");
            if (pos >= 0) {
                String name = value.substring(pos + "filename=".length()).trim();
                int end = name.indexOf(";");
                if (end >= 0) {
                    name = name.substring(0, end);
                }
                name = StringUtils.strip(name, "\"");
                try {
                    // URLDecoder also turns "+" into a space; if decoding fails, the undecoded
                    // name is kept.
                    name = URLDecoder.decode(name, "utf-8");
                } catch (Exception ex) {
                    LOG.debug("文件名解码失败：" + name);
                }
                if (StringUtils.isNotBlank(name)) {
                    return name;
                }
            }
        }
        // Fallback: the last path segment without the query, so ".../files/report.xlsx?x=1" gives
        // "report.xlsx", while an address ending in "/" gives "download.tmp".
        String path = url;
        int qpos = path.indexOf("?");
        if (qpos >= 0) {
            path = path.substring(0, qpos);
        }
        String name = path.substring(path.lastIndexOf("/") + 1);
        return StringUtils.isBlank(name) ? "download.tmp" : name;
    }
}
