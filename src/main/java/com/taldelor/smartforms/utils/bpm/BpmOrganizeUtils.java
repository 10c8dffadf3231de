/*
 * Builds URLs for two BPM REST endpoints, group details and the current user, and sends GET
 * requests through the inherited clientUtils. Each public method has two overloads, one taking the
 * incoming servlet request and one taking a cookie, and both pass the object to a private method
 * that accepts Object. That method asks HttpRequestUtils.isRequestOrCookieType which kind it is
 * and casts to match. Any other kind yields a result with code -1 and a message, and no request is
 * sent. The server host comes from the inherited bpmGlobalConfig.
 */
package com.taldelor.smartforms.utils.bpm;

import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.utils.HttpRequestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 针对组织机构相关的Rest API 操作类
 */
public class BpmOrganizeUtils extends BpmRestApiUtils {
    /**
     * SLF4j日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmOrganizeUtils.class);

    /**
     * 指定Bpm全局配置信息的构造权函数
     * @param bpmGlobalConfig Bpm全局配置信息
     * @param isAdmin 是否管理员
     */
    public BpmOrganizeUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin) {
        super(bpmGlobalConfig, isAdmin);
    }

    /**
     * 指定Bpm全局配置，并指定执行操作的是否用管理员用户，指定WEB容器属性的构造函数
     * @param bpmGlobalConfig Bpm全局配置信息
     * @param isAdmin 是否使用服务器管理员用户身份操作
     * @param servletContext WEB容器属性类
     */
    public BpmOrganizeUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin, ServletContext servletContext){
        super(bpmGlobalConfig, isAdmin, servletContext);
    }

    /**
     * 获取用户组详细信息
     * @param request HTTP请求相关信息
     * @param groupName 用户组名称
     * @return 返回用户组的详细信息
     */
    public HttpReturnStatus getGroupDetails(HttpServletRequest request, String groupName) {
        return _getGroupDetails(request, groupName);
    }

    /**
     * 获取用户组详细信息
     * @param cookie Cookie相关的相关信息
     * @param groupName 用户组名称
     * @return 返回用户组的详细信息
     */
    public HttpReturnStatus getGroupDetails(Cookie cookie, String groupName) {
        return _getGroupDetails(cookie, groupName);
    }

    /**
     * 获取用户组详细信息
     * @param webobj 可以是Cookie对象，也可以是HttpServletRequest对象
     * @param groupName 用户组名称
     * @return 返回用户组的详细信息
     */
    private HttpReturnStatus _getGroupDetails(Object webobj, String groupName) {
        String host = bpmGlobalConfig.getBpmServerHost();
        host = host.endsWith("/") ? host : host + "/";
        String url = host + "rest/bpm/wle/v1/group/";

        try {
            // The Java platform always supports UTF-8, so the catch below is not expected to run.
            // URLEncoder uses form encoding, which turns spaces into "+" and parentheses into %28
            // and %29.
            url += URLEncoder.encode(groupName, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            LOG.error("在对BPM组名进行编码的时候发生异常！groupName: " + groupName, ex);
        }
        // 把编码后的%28、%29还原为括号，并把+替换为%20
        url = url.replace("%28", "(");
        url = url.replace("%29", ")");
        url = url.replace("+", "%20");
        Map<String, Object> params = new HashMap<>();
        // The flag is passed as the string "false", not as a boolean, together with the URL to
        // doGet.
        params.put("includeDeleted", "false");

        HttpReturnStatus result = new HttpReturnStatus();
        // 1为HttpServletRequest，2为Cookie
        int webobjType = HttpRequestUtils.isRequestOrCookieType(webobj);
        // Type 1 sends the GET with the servlet request and type 2 with the cookie. Both branches
        // replace the empty result created above with the one doGet returns.
        if (webobjType == 1) {
            HttpServletRequest request = (HttpServletRequest) webobj;
            result = clientUtils.doGet(request, url, params);
        } else if (webobjType == 2) {
            Cookie cookie = (Cookie) webobj;
            result = clientUtils.doGet(cookie, url, params);
        } else {
            // Code -1 marks a result produced locally, with no call to the server.
            result.setCode(-1);
            result.setMsg("Web对象类型不正确，无法执行请求！");
        }

        return result;
    }

    /**
     * 获取当前登录用户相关信息
     * @param request HTTP请求相关信息
     * @return 返回当前登录的用户信息
     */
    public HttpReturnStatus getCurrentUser(HttpServletRequest request){
        return _getCurrentUser(request);
    }

    /**
     * 获取当前登录用户相关信息
     * @param cookie HTTP响应相关信息
     * @return 返回当前登录的用户信息
     */
    public HttpReturnStatus getCurrentUser(Cookie cookie){
        return _getCurrentUser(cookie);
    }

    /**
     * 获取当前登录用户相关信息，包含全部信息
     * @param webobj 可以是Cookie对象，也可以是HttpServletRequest对象
     * @return 返回HTTP执行的结果状态
     */
    private HttpReturnStatus _getCurrentUser(Object webobj){
        HttpReturnStatus resultStatus = new HttpReturnStatus();
        String host = bpmGlobalConfig.getBpmServerHost();
        host = host.endsWith("/") ? host : host + "/";
        // The path names no user, unlike the group URL, so nothing needs encoding here.
        String url = host + "rest/bpm/wle/v1/user/current";
        Map<String, Object> params = new HashMap<>();
        // Both options are sent as strings: "true" for the internal memberships and "all" for the
        // parts.
        params.put("includeInternalMemberships", "true");
        params.put("parts", "all");

        // 1为HttpServletRequest，2为Cookie
        int type = HttpRequestUtils.isRequestOrCookieType(webobj);
        // The branching is the same as in _getGroupDetails, so a webobj that is neither a request
        // nor a cookie again gives code -1 without a call.
        if (type == 1) {
            HttpServletRequest request = (HttpServletRequest) webobj;
            resultStatus = clientUtils.doGet(request, url, params);
        } else if (type == 2) {
            Cookie cookie = (Cookie) webobj;
            resultStatus = clientUtils.doGet(cookie, url, params);
        } else {
            resultStatus.setCode(-1);
            resultStatus.setMsg("Web对象类型不正确，无法执行请求！");
        }

        return resultStatus;
    }
}
