/*
 * Drives the script library console. Two page routes render the global and per-application views,
 * and JSON endpoints list, save and delete scripts and list applications through
 * DetScriptLibService. The two export endpoints build a fresh per-user, timestamped folder under
 * the web application's tmp directory, let the service write the selected scripts into it, then
 * hand the folder to the inherited downLoadFile. Failures in the list, save and delete endpoints
 * come back as state false with msg. getAllApps instead returns an empty list, and the exports
 * only print the stack trace.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetScriptLib;
import com.taldelor.smartforms.service.DetScriptLibService;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * <p>
 * 脚本库控制器
 * </p>
 */
@Controller
@RequestMapping("/console/detScriptLib")
public class DetScriptLibController extends BaseWebController {

    private static final Logger LOG = LoggerFactory.getLogger(DetScriptLibController.class);

    @Autowired
    private DetScriptLibService detScriptLibService;

    /**
     * <p>默认进入页面</p>
     *
     * @return 视图路径
     */
    @RequestMapping("/global/index")
    public String index() {

        // 页面跳转
        return "/console/detScriptLib/globalScript";
    }

    /**
     * <p>默认进入页面</p>
     *
     * @return ModelAndView对象
     */
    @RequestMapping("/index/{appid}")
    public ModelAndView appIndex(@PathVariable String appid) {

        ModelAndView model = new ModelAndView("/console/detScriptLib/appScript");
        // The {appid} path segment is passed to the view under the model key scriptLibAppId.
        model.addObject("scriptLibAppId", appid);

        // 页面跳转
        return model;
    }

    /**
     * 全局脚本库展示
     *
     * @param page
     * @param rows
     * @param name
     * @param scriptName
     * @param scriptTag
     * @return Map
     */
    @RequestMapping("/global/shows")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String name, String scriptName, String scriptTag) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // The service's result map replaces the empty one and gets state added to it. If the
            // service throws, the response is the empty map with state false and msg.
            results = detScriptLibService.shows(page, rows, name, scriptName, scriptTag);
            results.put("state", true);
        } catch (Exception e) {
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 保存脚本记录
     *
     * @param detScriptLib
     * @param request
     * @return Map
     */
    @RequestMapping("/global/saveOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(DetScriptLib detScriptLib, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            String userName = (String) getSession().getAttribute("_currUserName");
            // Only the service's create is called. It receives the session user name read under
            // _currUserName, the request, and the employee number from the base controller.
            detScriptLibService.create(detScriptLib,userName,request,getEmployeeNum());
            results.put("state", true);
        } catch (Exception e) {
            e.printStackTrace();
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 删除脚本记录
     *
     * @param scriptIds
     * @param request
     * @return Map
     */
    @RequestMapping("/global/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam("scriptIds[]") List<String> scriptIds, HttpServletRequest request) {
        // The ids are bound from repeated request parameters named scriptIds[].
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            detScriptLibService.delete(scriptIds, request);
            results.put("state", true);
        } catch (Exception e) {
            e.printStackTrace();
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 查询所有应用
     *
     * @return List
     */
    @RequestMapping("/app/all")
    @ResponseBody
    public List<Map<String,Object>> getAllApps() {
        // Starts as an empty list, so a service failure still yields an empty JSON array rather
        // than an error response.
        List<Map<String,Object>> results = new ArrayList<>();
        try {
            results= detScriptLibService.gatAllApps();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * <p>导出脚本</p>
     * @param scriptId   scriptId
     * @param request   request
     * @param response  response
     * @return String
     */
    @RequestMapping("/export")
    public String export(String scriptId, HttpServletRequest request, HttpServletResponse response) {
        try {
            // For example, a real path of /srv/app/ gives /srv/app/tmp, and employee number a:1
            // gives the user folder /srv/app/tmp/a_1. Colons are replaced so the number can serve
            // as a directory name.
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            // The base name is detScript_ followed by a 14-digit timestamp. It names both the
            // folder the scripts are written to and its sibling folder ending in _zip.
            String nowDate = "detScript_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);

            // scriptId must be JSON array text such as ["id1","id2"]. Anything else makes
            // parseArray throw, and that error is only printed.
            JSONArray scriptIds = JSONArray.parseArray(scriptId);
            detScriptLibService.export(scriptIds, downloadPath);
            downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning null from a handler that takes the response lets Spring treat the response as
        // already written, so no view is rendered.
        return null;
    }
    
    /**
     * <p>导出脚本js文件</p>
     * @param scriptId   scriptId
     * @param request   request
     * @param response  response
     * @return String
     */
    @RequestMapping("/exportJs")
    public String exportJs(String scriptId, HttpServletRequest request, HttpServletResponse response) {
        try {
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = "detScript_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);

            JSONArray scriptIds = JSONArray.parseArray(scriptId);
            ServletContext servletContext = request.getServletContext();
            String basePath = servletContext.getRealPath("/");
            // basePath is made to end with a separator, so /srv/app becomes /srv/app/ and relative
            // paths can be appended to it directly.
            if(!basePath.endsWith(File.separator)){
            	basePath += File.separator;
            }
            // Unlike export, the service is also given the normalized web root along with the ids
            // and the export folder.
            detScriptLibService.exportJs(scriptIds, downloadPath,basePath);
            downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
        } catch (Exception e) {
             e.printStackTrace();
        }
        return null;
    }

}
