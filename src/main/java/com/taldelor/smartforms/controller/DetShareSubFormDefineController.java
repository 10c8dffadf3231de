/*
 * Runs the console's shared sub-form management. Page routes render the list, create and modify
 * views, JSON endpoints page, create, update and delete definitions through
 * DetShareSubformDefineService, and two export endpoints send sub-forms as files. Create, update
 * and delete stamp the account number taken from the session and pass the servlet context to the
 * service. After a successful service call, each records an operation log entry of kind subformact
 * with the caller's remote host. These three answer with success and msg keys, while shows uses
 * state and msg.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetShareSubformDefine;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetShareSubformDefineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = {"/console/detShareSubform"})
public class DetShareSubFormDefineController extends BaseWebController {

    private static final Logger LOG = LoggerFactory.getLogger(DetShareSubFormDefineController.class);

    @Autowired
    private OrgEmployeeService orgEmployeeService;

    @Autowired
    private DetShareSubformDefineService detShareSubformDefineService;

    @Autowired
    private DetFormDefineService detFormDefineService;

    /**
     * 子表单展示
     *
     * @param page
     * @param rows
     * @param name
     * @return Map
     */
    @RequestMapping("/shows")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String name) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // The service's paged map is returned with state added. On failure, the initial empty
            // map carries state false and msg instead.
            results = detShareSubformDefineService.listAll(page, rows);
            results.put("state", true);
        } catch (Exception e) {
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * <p>默认进入页面</p>
     *
     * @return ModelAndView对象
     */
    @RequestMapping("/index")
    public ModelAndView index() {
        ModelAndView mav = new ModelAndView("/console/detsubformdefine/share/index");
        return mav;
    }

    /**
     * <p>新建表单页面</p>
     *
     * @return ModelAndView对象
     */
    @RequestMapping("/create")
    public ModelAndView create() {
        ModelAndView mav = new ModelAndView("/console/detsubformdefine/share/create");
        return mav;
    }

    /**
     * <p>修改子表单页面</p>
     *
     * @return ModelAndView对象
     */
    @RequestMapping("/modify/{formid}")
    public ModelAndView modify(@PathVariable String formid) {
        ModelAndView mav = new ModelAndView("/console/detsubformdefine/share/modify");

        // The loaded definition is changed in place to add display names for the view. If an
        // account has no matching employee, its name field is left unset.
        DetShareSubformDefine formDef = detShareSubformDefineService.load(formid);

        //转换创建者名为姓名
        String creator = formDef.getCreator();
        if (!StringUtils.isBlank(creator)) {
            OrgEmployee emp = orgEmployeeService.getUser(creator);
            if (emp != null) {
                formDef.setCreatorName(emp.getEmpName());
            }
        }

        //转换修改者名为姓名
        String updBy = formDef.getUpdateBy();
        if (!StringUtils.isBlank(updBy)) {
            OrgEmployee emp = orgEmployeeService.getUser(updBy);
            if (emp != null) {
                formDef.setUpdateByName(emp.getEmpName());
            }
        }

        //转换可编辑人帐号为姓名
        String formEditor = formDef.getSubformEditor();
        // The editor field goes through detFormDefineService.parseEmpToNickName rather than a
        // single employee lookup, and the result is stored as subformEditorName.
        if (StringUtils.isNotBlank(formEditor)) {
            String formEditorName = detFormDefineService.parseEmpToNickName(formEditor);
            formDef.setSubformEditorName(formEditorName);
        }

        // The view reads the definition under the model key subformDef.
        mav.addObject("subformDef", formDef);
        return mav;
    }

    /**
     * <p>保存新子表单</p>
     *
     * @return Map
     */
    @RequestMapping(value = {"/createform"}, method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> createForm(DetShareSubformDefine subformDef, HttpServletRequest request) {

        Map<String, Object> retDataMap = new HashMap<String, Object>();

        // A missing _currUserNum session attribute becomes an empty string, so creator and updater
        // are set to "" rather than null.
        String curUser = getSession().getAttribute("_currUserNum") == null ? "" : getSession().getAttribute("_currUserNum").toString();

        try {
            subformDef.setCreator(curUser);
            subformDef.setUpdateBy(curUser);

            ServletContext servletContext = request.getServletContext();

            // The service returns the new sub-form id, which here is used only in the log message.
            String formId = detShareSubformDefineService.create(subformDef, servletContext);
            //下面写日志
            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = "添加子表单，subformid=" + formId + "，formname=" + subformDef.getSubformName();
            sysOptrLogService.create("subformact", logmsg, ipAddr, curUser);

            retDataMap.put("success", true);
            retDataMap.put("msg", "");
        } catch (Exception ex) {

            LOG.error("创建子表单失败！", ex);

            retDataMap.put("success", false);
            // msg carries ex.toString(), which is the exception class name followed by its
            // message.
            retDataMap.put("msg", "创建子表单失败！原因：" + ex.toString());
        }

        return retDataMap;
    }

    /**
     * <p>更新子表单定义</p>
     *
     * @return Map
     */
    @RequestMapping(value = {"/updateform"}, method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> updateForm(DetShareSubformDefine subformDef, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap<String, Object>();

        String curUser = getSession().getAttribute("_currUserNum") == null ? "" : getSession().getAttribute("_currUserNum").toString();

        try {
            // Only updateBy is stamped on update. The creator value is whatever the request bound.
            subformDef.setUpdateBy(curUser);

            ServletContext servletContext = request.getServletContext();

            detShareSubformDefineService.update(subformDef, servletContext);

            //下面写日志
            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            // The log uses the id and name bound from the request, not values read back after the
            // update.
            String logmsg = "更新子表单，subformid=" + subformDef.getSubformId() + "，subformname=" + subformDef.getSubformName();
            sysOptrLogService.create("subformact", logmsg, ipAddr, curUser);

            retDataMap.put("success", true);
            retDataMap.put("msg", "");
        } catch (Exception ex) {

            LOG.error("更新子表单失败！", ex);

            retDataMap.put("success", false);
            retDataMap.put("msg", "更新子表单失败！原因：" + ex.toString());
        }

        return retDataMap;
    }

    /**
     * <p>删除子表单</p>
     *
     * @return Map
     */
    @RequestMapping(value = {"/deleteform"}, method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteForm(HttpServletRequest request, @RequestParam(required = true, value = "formIds[]") String[] formIds) {

        // Spring rejects a request lacking formIds[] before this method runs, because the
        // parameter is required. delmsg is handed to the service, and whatever it appends is both
        // logged and returned as msg on success. On failure, msg is a fixed text with no exception
        // detail.
        Map<String, Object> retDataMap = new HashMap<String, Object>();
        StringBuilder delmsg = new StringBuilder();

        String curUser = getSession().getAttribute("_currUserNum") == null ? "" : getSession().getAttribute("_currUserNum").toString();

        try {

            ServletContext servletContext = request.getServletContext();

            // Besides the ids and the message buffer, the service receives the servlet context and
            // the employee number from the base controller.
            detShareSubformDefineService.delete(formIds, delmsg, servletContext, getEmployeeNum());

            //下面写日志
            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = "删除表单，已删除子表单：" + delmsg.toString();
            sysOptrLogService.create("subformact", logmsg, ipAddr, curUser);

            retDataMap.put("success", true);
            retDataMap.put("msg", delmsg.toString());
        } catch (Exception ex) {

            LOG.error("删除子表单失败！", ex);

            retDataMap.put("success", false);
            retDataMap.put("msg", "删除子表单失败！");
        }

        return retDataMap;

    }

    /**
     * <p>导出子表单</p>
     * @param subformId   subformId
     * @param request   request
     * @param response  response
     */
    @RequestMapping("/export")
    public void export(String subformId, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Same folder layout as the script export but with the prefix shareSubform_. For
            // example, tmp/a_1/shareSubform_ plus a 14-digit timestamp holds the files, next to a
            // sibling folder ending in _zip.
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = "shareSubform_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";

            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);

            // subformId must be JSON array text of ids. A parse failure, like any other error
            // here, is only logged, and the client receives no file.
            JSONArray formIds = JSONArray.parseArray(subformId);
            detShareSubformDefineService.export(formIds, downloadPath);
            // As a void handler that takes the response, this method leaves Spring nothing to
            // render, so the response is whatever downLoadFile writes.
            downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
        } catch (Exception e) {
            LOG.error("子表单导出文件zip异常",e);
        }
    }
    
    /**
     * <p>导出jsp</p>
     * @param subformId   subformId
     * @param request   request
     * @param response  response
     */
    @RequestMapping("/exportJsp")
    public void exportJsp(String subformId, HttpServletRequest request, HttpServletResponse response) {
        try {
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = "shareSubform_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";

            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);

            JSONArray formIds = JSONArray.parseArray(subformId);
            ServletContext servletContext = request.getServletContext();
            String basePath = servletContext.getRealPath("/");           
            // The web root is normalized to end with a separator before being passed to exportJsp
            // along with the export folder.
            if(!basePath.endsWith(File.separator)){
            	basePath += File.separator;
            }
            detShareSubformDefineService.exportJsp(formIds, downloadPath,basePath);
            downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
        } catch (Exception e) {
            LOG.error("子表单导出文件zip异常",e);
        }
    }

}
