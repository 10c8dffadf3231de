/*
 * Servlet filter that collects values into a map before passing each request on. The map holds the
 * context path, the client IP and the current user and department values taken from the session.
 * It is stored in a static ThreadLocal, so code running later on the same thread can read it
 * without the request. The value stays set on the thread after the chain returns until the next
 * request through this filter replaces it.
 */
package com.taldelor.smartforms.webload;

import com.taldelor.smartforms.utils.HttpRequestUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WebRequestArgsFilter implements Filter {

    /**
     * Readers call requestArgs.get() on the request thread; a thread that has never passed through
     * this filter gets null.
     */
    public static ThreadLocal<Map<String, String>> requestArgs = new ThreadLocal<>();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        //用来存储当前用户、当前用户部门信息
        Map<String,String> argsmap = new HashMap<String,String>();

        HttpServletRequest httpRequest = (HttpServletRequest)request;

        //获取Session
        HttpSession session = (HttpSession) httpRequest.getSession();
        String path = httpRequest.getContextPath();//当前的路径
        String ipaddr = HttpRequestUtils.getRemoteHost(httpRequest);//请求端的IP地址

        argsmap.put("ctxpath",path);
        argsmap.put("ipaddr",ipaddr);

        //get all session's arguments
        String currUserNum = "";
        String currUserName = "";
        String currUserMail = "";
        String currUserUid = "";
        String currDeptNum = "";
        String currDeptName = "";
        // Each matching attribute present in the session is copied via toString, and absent ones
        // stay "". Example: a session holding only _currUserNum = 1001 as an Integer gives "1001"
        // for that key and "" for the other five.
        Enumeration<String> ssnames = session.getAttributeNames();
        while (ssnames.hasMoreElements()) {
            String name = ssnames.nextElement();
            if ("_currUserNum".equals(name)) {
                currUserNum = session.getAttribute("_currUserNum").toString();
            }
            if ("_currUserName".equals(name)) {
                currUserName = session.getAttribute("_currUserName").toString();
            }
            if ("_currUserMail".equals(name)) {
                currUserMail = session.getAttribute("_currUserMail").toString();
            }
            if ("_currUserUid".equals(name)) {
                currUserUid = session.getAttribute("_currUserUid").toString();
            }
            if ("_currUserDeptNum".equals(name)) {
                currDeptNum = session.getAttribute("_currUserDeptNum").toString();
            }
            if ("_currUserDeptName".equals(name)) {
                currDeptName = session.getAttribute("_currUserDeptName").toString();
            }
        }
        // All six keys are always put, so readers get "" rather than null for a missing value; the
        // department entries use the _currUserDept keys.
        argsmap.put("_currUserNum",currUserNum);
        argsmap.put("_currUserName",currUserName);
        argsmap.put("_currUserMail",currUserMail);
        argsmap.put("_currUserUid",currUserUid);
        argsmap.put("_currUserDeptNum",currDeptNum);
        argsmap.put("_currUserDeptName",currDeptName);
        requestArgs.set(argsmap);

        // The map is stored before the chain continues, so controllers and services downstream on
        // this thread can read it.
        chain.doFilter(request,response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

}
