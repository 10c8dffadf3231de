/*
 * Serves the console pages and JSON endpoints under /console/detform for managing the forms of one
 * application. They list, create (blank, from a field layout, from a prototype, or as a VUI form),
 * edit, copy, delete, export and preview those forms. View handlers return a template name
 * together with the application id or a loaded DetFormDefine. JSON handlers return maps keyed by
 * success or state, plus msg. Before a create or update, blank option fields are filled with
 * defaults and creator and updater are set from the session user number. The work then goes to
 * DetFormDefineService with the ServletContext, and the action is recorded through
 * sysOptrLogService. Exports build per-user directories under the web root's tmp folder, have the
 * service write files there, and pass them to the inherited downLoadFile.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormTableField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetFormPrototypeService;
import com.taldelor.smartforms.service.DetFormTableFieldService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.TemplateEngineService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.VuiDesignerCtrlTmplUtils;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller whose mappings are all relative to /console/detform; from
 * BaseWebController it uses getSession, getEmployeeNum, downLoadFile and sysOptrLogService.
 */
@Controller
@RequestMapping("/console/detform")
public class DetFormDefineController extends BaseWebController {

    /**
     * Loads, lists, counts, creates, updates, copies, deletes and exports form definitions; nearly
     * every handler goes through it.
     */
    @Autowired
    private DetFormDefineService detFormDefineService;

    /**
     * Looks up creator and updater employee numbers so their names can be shown beside a form.
     */
    @Autowired
    private OrgEmployeeService orgEmployeeService;

    /**
     * Used only by createFormByPrototype, to turn a prototype id into form content.
     */
    @Autowired
    private DetFormPrototypeService detFormPrototypeService;
    
    /**
     * Used only by appRollBackForm, to build the HTML of the application list preview.
     */
    @Autowired
    private DatApplicationService datApplicationService;
    
    /**
     * Used only by exportVueForm, to write one Vue form file per form definition.
     */
    @Autowired
    private TemplateEngineService templateEngineService;
    
    /**
     * Supplies the API host that exportVueForm passes into each generated Vue file.
     */
    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;
    
    /**
     * Reads and saves the data-table field rows that belong to a form.
     */
    @Autowired
    private DetFormTableFieldService detFormTableFieldService;

    private static final Logger LOG = LoggerFactory.getLogger(DetFormDefineController.class);

    /**
     * Opens the form list page of one application; the page receives the id under the key appid.
     */
    @GetMapping(value = "/index/{datappid}")
    public ModelAndView index(@PathVariable String datappid) {
        ModelAndView mav = new ModelAndView("/console/detformdefine/index");
        mav.addObject("appid", datappid);
        return mav;
    }

    /**
     * Opens the blank designer for a normal form; formUitype is fixed to normform so the page
     * knows which designer to use.
     */
    @GetMapping(value = "/create/{datappid}")
    public ModelAndView create(@PathVariable String datappid) {
        ModelAndView mav = new ModelAndView("/console/detformdefine/create");
        mav.addObject("appid", datappid);
        mav.addObject("formUitype", "normform");
        
        /* 增加表单模板 begin */
        Map<String, Object> dataMap = new HashMap<String, Object>();
        
        // The data map is empty, so appFormTemplate.ftl is rendered with no variables and its
        // output becomes the default bodyHeader of the new form.
        String html = new FreeMarkUtil().getHtml("appFormTemplate.ftl", dataMap);
        mav.addObject("bodyHeader", html);
        
        /* 增加表单模板 end */
        return mav;
    }
    
    /**
     * 模板创建表单
     * @param datappid
     * @return
     */
    @GetMapping(value = "/template/create/{datappid}")
    public ModelAndView templateCreate(@PathVariable String datappid) {
        // This page receives the application id under appId (capital I), whereas index and create
        // use appid.
        ModelAndView mav = new ModelAndView("/console/detformdefine/template");
        mav.addObject("appId", datappid);
        return mav;
    }
    
    /*
     * 获取表单编辑者信息
     */
    @RequestMapping(value = { "/getforms/{formid}" }, method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getFormIndo(@PathVariable String formid) {
        // Responds with the editor's display name under formEditor and the stored value under
        // formEditor_num; when the stored value is blank, formEditor stays an empty string and
        // formEditor_num carries the blank value as stored.
        Map<String, Object> retDataMap = new HashMap();
        DetFormDefine formDef = detFormDefineService.load(formid);
        String formEditor = formDef.getFormEditor();
        String formEditorName = "";
        if (StringUtils.isNotBlank(formEditor)) {
            formEditorName = detFormDefineService.parseEmpToNickName(formEditor);
            formDef.setFormEditorName(formEditorName);
        }
        retDataMap.put("formEditor", formEditorName);
        retDataMap.put("formEditor_num", formEditor);

        return retDataMap;
    }

    @RequestMapping(value = "/modify/{datappid}/{formid}")
    public ModelAndView modify(@PathVariable String datappid, @PathVariable String formid) {
        // Fills blank option fields of the loaded form with display defaults: css on, theme
        // bootstrap2, submit yes, mui off, field limit ignore, ui type normform. No update call is
        // made here, so the defaults only reach the edit page.
        ModelAndView mav = new ModelAndView("/console/detformdefine/modify");
        DetFormDefine formDef = detFormDefineService.load(formid);
        if (StringUtils.isBlank(formDef.getIsRefCss())) {
            formDef.setIsRefCss("on");
        }
        if (StringUtils.isBlank(formDef.getFormTheme())) {
            formDef.setFormTheme("bootstrap2");
        }
        if (StringUtils.isBlank(formDef.getIsSubmitForm())) {
            formDef.setIsSubmitForm("yes");
        }
        if (StringUtils.isBlank(formDef.getSupportMui())) {
            formDef.setSupportMui("off");
        }
        if (StringUtils.isBlank(formDef.getFieldLimitPolicy())) {
            formDef.setFieldLimitPolicy("ignore");
        }
        if(StringUtils.isBlank(formDef.getFormUitype())){
			formDef.setFormUitype("normform");
        }
        // The editor value is turned into display names by the service; creator and updater below
        // are resolved one employee at a time instead.
        String formEditor = formDef.getFormEditor();
        if (StringUtils.isNotBlank(formEditor)) {
            String formEditorName = detFormDefineService.parseEmpToNickName(formEditor);
            formDef.setFormEditorName(formEditorName);
        }
        
        String creator = formDef.getCreator();
        if (!StringUtils.isBlank(creator)){
            // The full employee name (getEmpName) is shown here, while the list in getAllForm
            // shows getNickName; a number with no matching employee leaves the name unset.
            OrgEmployee emp = orgEmployeeService.getUser(creator);
            if (emp != null)
                formDef.setCreatorName(emp.getEmpName());
        }
        String updBy = formDef.getUpdateBy();
        if (!StringUtils.isBlank(updBy)){
            OrgEmployee emp = orgEmployeeService.getUser(updBy);
            if (emp != null)
                formDef.setUpdateByName(emp.getEmpName());
        }
        
        mav.addObject("formDef", formDef);
        return mav;
    }

    @RequestMapping(value = "/createform/{datappid}", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> createForm(@PathVariable String datappid, DetFormDefine formDef, HttpServletRequest request) {
        // Binds the posted fields into formDef, fills defaults, stamps the current user, creates
        // the form and logs it; every failure becomes success false with the exception text in
        // msg.
        Map retDataMap = new HashMap();
        // Falls back to an empty string when the session has no _currUserNum, so creator and
        // updateBy are stored as "" rather than null.
        String curUser = (getSession().getAttribute("_currUserNum") == null) ? "" : getSession().getAttribute("_currUserNum").toString();
        try {
        	// A blank aloneForm is stored as n.
        	if (StringUtils.isBlank(formDef.getAloneForm())) {
                formDef.setAloneForm("n");
            }
            // The CSS flag also decides the theme. A blank flag becomes on and forces bootstrap2,
            // overriding any posted theme. off forces theme none. Any other value, such as on,
            // keeps the posted theme. For example, isRefCss blank with theme X saves
            // on/bootstrap2, and isRefCss off with theme X saves off/none.
            if (StringUtils.isBlank(formDef.getIsRefCss())) {
                formDef.setIsRefCss("on");
                formDef.setFormTheme("bootstrap2");
            } else if ("off".equals(formDef.getIsRefCss())) {
                formDef.setFormTheme("none");
            }
            if (StringUtils.isBlank(formDef.getIsSubmitForm())) {
                formDef.setIsSubmitForm("yes");
            }            
            if (StringUtils.isBlank(formDef.getFieldLimitPolicy())) {
                formDef.setFieldLimitPolicy("ignore");
            }
            if (StringUtils.isBlank(formDef.getSupportMui())) {
                formDef.setSupportMui("off");
            }
            // Both creator and updateBy start as the creating user.
            formDef.setCreator(curUser);
            formDef.setUpdateBy(curUser);

            ServletContext servletContext = request.getServletContext();

            // The service returns the new form id, which is used here only in the log message.
            String formId = detFormDefineService.create(formDef, servletContext);

            // The entry is written under category formact with the client address and the user
            // number; it is only written when create succeeded, since an exception skips to the
            // catch.
            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = "添加表单，formid=" + formId + "，formname=" + formDef.getFormName();
            sysOptrLogService.create("formact", logmsg, ipAddr, curUser);

            retDataMap.put("success", true);
            retDataMap.put("msg", "");
        } catch (Exception ex) {
            LOG.error("创建表单失败！", ex);
            retDataMap.put("success", false);
            retDataMap.put("msg", "创建表单失败！原因：" + ex.toString());
        }
        return retDataMap;
    }

    /**
     * 根据字段布局模板创建表单
     */
    @RequestMapping(value = "/template/createform", method = RequestMethod.POST)
    @ResponseBody
    @Deprecated
    public Map<String, Object> createFormByTmp(@RequestParam("rows") String rows, String title, String name, int layout,
            String appId, HttpServletRequest request) {
        // Deprecated path that builds a form from a row layout. Only application, name, title,
        // users and content are set, so none of the option defaults applied in createForm are
        // filled here, and no operation-log entry is written.
        Map retDataMap = new HashMap();
        String curUser = (getSession().getAttribute("_currUserNum") == null) ? "" : getSession().getAttribute("_currUserNum").toString();
        try {
            DetFormDefine formDef = new DetFormDefine();
            DatApplication datApplication = new DatApplication();
            datApplication.setAppId(appId);
            formDef.setDatApplication(datApplication);
            formDef.setFormName(name);
            formDef.setFormTitle(title);
            formDef.setCreator(curUser);
            formDef.setUpdateBy(curUser);
            // rows must be JSON array text; a parse failure lands in the catch and is returned as
            // success false.
            JSONArray fields = JSONArray.parseArray(rows);
            // The numeric layout and the parsed rows are turned by the service into the form's
            // content markup.
            formDef.setFormContent(detFormDefineService.formTemplate(layout, fields));
            ServletContext servletContext = request.getServletContext();
            detFormDefineService.create(formDef, servletContext);
            retDataMap.put("success", true);
            retDataMap.put("msg", "");
        } catch (Exception ex) {
            LOG.error("创建表单失败！", ex);
            retDataMap.put("success", false);
            retDataMap.put("msg", "创建表单失败！原因：" + ex.toString());
        }
        return retDataMap;
    }

    /**
     * 根据表单原型创建表单
     */
    @RequestMapping(value = "/template/prototype/create", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> createFormByPrototype(String title, String name, String appId, String prototypeId,
            HttpServletRequest request) {
        // Builds a form whose content comes from a stored prototype; like createFormByTmp it sets
        // no option defaults and writes no operation log.
        Map retDataMap = new HashMap();
        String curUser = (getSession().getAttribute("_currUserNum") == null) ? "" : getSession().getAttribute("_currUserNum").toString();
        try {
            DetFormDefine formDef = new DetFormDefine();
            DatApplication datApplication = new DatApplication();
            datApplication.setAppId(appId);
            formDef.setDatApplication(datApplication);
            formDef.setFormName(name);
            formDef.setFormTitle(title);
            formDef.setCreator(curUser);
            formDef.setUpdateBy(curUser);
            // The prototype's content is converted by the service and stored unchanged as the form
            // content.
            String content = detFormPrototypeService.htmlToSot(prototypeId);
            formDef.setFormContent(content);
            ServletContext servletContext = request.getServletContext();
            detFormDefineService.create(formDef, servletContext);
            retDataMap.put("success", true);
            retDataMap.put("msg", "");
        } catch (Exception ex) {
            LOG.error("创建表单失败！", ex);
            retDataMap.put("success", false);
            // This handler reports ex.getMessage(), not ex.toString() as the other create handlers
            // do, so the exception class name is not included.
            retDataMap.put("msg", "创建表单失败！原因：" + ex.getMessage());
        }
        return retDataMap;
    }

    @RequestMapping(value = "/updateformEditorByFormId/{formid}", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> updateFormEditor(@PathVariable String formid,
            String formEditor, HttpServletRequest request) {
        // Changes only the editor of an existing form. It records who changed it and when, then
        // saves through update(formDef) without the ServletContext.
        Map retDataMap = new HashMap();
        DetFormDefine formDef = detFormDefineService.load(formid);
        if (formDef != null) {
        	// Reads _currUserNum directly, so updateBy becomes null when the session lacks it,
        	// unlike the empty-string fallback used elsewhere.
        	String userNum = (String) getSession().getAttribute("_currUserNum");
        	formDef.setUpdateBy(userNum);
        	formDef.setUpdateTime(new Timestamp(System.currentTimeMillis()));
        	formDef.setFormEditor(formEditor);
        	detFormDefineService.update(formDef);
            retDataMap.put("success", true);        	
        }else {
        	// An unknown id yields success false and a msg naming the id; there is no try block,
        	// so an exception thrown by the service propagates out of this handler.
        	retDataMap.put("success", false);
            retDataMap.put("msg", "找不到该表单:"+formid);
        }
        
        return retDataMap;
    }
    
    @RequestMapping(value = "/updateform/{datappid}", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> updateForm(@PathVariable String datappid, DetFormDefine formDef,
            HttpServletRequest request) {
        // Applies the same defaulting rules as createForm, including the CSS flag and theme
        // coupling, but leaves creator as posted and sets only updateBy.
        Map retDataMap = new HashMap();
        String curUser = (getSession().getAttribute("_currUserNum") == null) ? "" : getSession().getAttribute("_currUserNum").toString();
        try {
            if (StringUtils.isBlank(formDef.getAloneForm())) {
                formDef.setAloneForm("n");
            }
            if (StringUtils.isBlank(formDef.getIsRefCss())) {
                formDef.setIsRefCss("on");
                formDef.setFormTheme("bootstrap2");
            } else if ("off".equals(formDef.getIsRefCss())) {
                formDef.setFormTheme("none");
               
            }

            if (StringUtils.isBlank(formDef.getIsSubmitForm())) {
                formDef.setIsSubmitForm("yes");
            } 
             if (StringUtils.isBlank(formDef.getFieldLimitPolicy())) {
                formDef.setFieldLimitPolicy("ignore");
            }

            if (StringUtils.isBlank(formDef.getSupportMui())) {
                formDef.setSupportMui("off");
            }
            formDef.setUpdateBy(curUser);
            ServletContext servletContext = request.getServletContext();

            // Saves through the overload that also takes the ServletContext, as create does, while
            // updateFormEditor uses the one without it.
            detFormDefineService.update(formDef, servletContext);
            
            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            // The id in the log comes from the bound form fields, so it is whatever id the client
            // posted.
            String logmsg = "更新表单，formid=" + formDef.getFormId() + "，formname=" + formDef.getFormName();
            sysOptrLogService.create("formact", logmsg, ipAddr, curUser);

            retDataMap.put("success", true);
            retDataMap.put("msg", "");
        } catch (Exception ex) {
            LOG.error("更新表单失败！", ex);
            retDataMap.put("success", false);
            retDataMap.put("msg", "更新表单失败！原因：" + ex.toString());
        }
        return retDataMap;
    }

    @GetMapping(value = "/getforms/{datappid}")
    @ResponseBody
    public Map<String, Object> getAllForm(@PathVariable String datappid, Integer page, Integer rows, String name, String formTag) {
        // Responds with total and rows for one page of forms, with heavy content fields stripped
        // and user names resolved.
        Map retDataMap = new HashMap();
        
        List<DetFormDefine> formList = new ArrayList();
        // Counting first lets an empty result skip the list query; when the count is 0 the
        // response is total 0 with an empty rows list.
        long ttlCount = this.detFormDefineService.countAll(datappid, name, formTag);
        if (ttlCount > 0L) {
        	// Paging is used only when both page and rows arrive. Otherwise listAll(datappid) is
        	// called with the application id alone, so name and formTag are not passed to that
        	// call even though the count used them.
        	if(page!=null && rows!=null) {
        		formList = this.detFormDefineService.listAll(datappid, page.intValue(), rows.intValue(), name, formTag);
        	}else {
        		formList = this.detFormDefineService.listAll(datappid);
        	}
        }


        List dataList = new ArrayList();
        for (DetFormDefine tmpForm : formList) {
            DetFormDefine formData = new DetFormDefine();
            // Each form is copied into a fresh object without formContent, htmlHead, importPack
            // and refScript, so the list JSON does not carry the form markup and scripts.
            BeanUtils.copyProperties(tmpForm, formData, new String[] { "formContent", "htmlHead", "importPack", "refScript" });
            
            String formEditor = tmpForm.getFormEditor();
            if (StringUtils.isNotBlank(formEditor)) {
                // The editor value is resolved to a display name, which is set only on the copy
                // that is returned.
                String formEditorName = detFormDefineService.parseEmpToNickName(formEditor);
                formData.setFormEditorName(formEditorName);
            }
            String creator = tmpForm.getCreator();
            if (!StringUtils.isBlank(creator)){
                OrgEmployee emp = orgEmployeeService.getUser(creator);
                if (emp != null)
                    formData.setCreatorName(emp.getNickName());
            }
            String updBy = tmpForm.getUpdateBy();
            if (!StringUtils.isBlank(updBy)){
                OrgEmployee emp = orgEmployeeService.getUser(updBy);
                if (emp != null)
                    formData.setUpdateByName(emp.getNickName());
            }
            dataList.add(formData);
        }
        
        // total holds the filtered count, not the size of rows; for example 23 matches with
        // rows=10 on page 3 gives total 23 and, depending on listAll's paging, up to 10 rows.
        retDataMap.put("total", Long.valueOf(ttlCount));
        retDataMap.put("rows", dataList);

        return retDataMap;
    }

    @RequestMapping(value = "/deleteform/{datappid}", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteForm(@PathVariable String datappid,
            @RequestParam(required = true, value = "formIds[]") String[] formIds, HttpServletRequest request) {
        // Deletes the posted forms in one service call; formIds arrive as the repeated request
        // parameter formIds[].
        Map retDataMap = new HashMap();
        StringBuilder delmsg = new StringBuilder();
        String curUser = (getSession().getAttribute("_currUserNum") == null) ? "" : getSession().getAttribute("_currUserNum").toString();       
        try {
            ServletContext servletContext = request.getServletContext();

            // The service appends a description of the deleted forms to delmsg, and that same text
            // becomes both the log message and the response msg.
            detFormDefineService.delete(formIds, delmsg, servletContext, getEmployeeNum());
            String ipAddr = HttpRequestUtils.getRemoteHost(request);                

            String logmsg = "删除表单，已删除表单：" + delmsg.toString();
            // The log entry is recorded under the session number (or ""), while the delete itself
            // is given getEmployeeNum().
            sysOptrLogService.create("formact", logmsg, ipAddr, curUser);
            retDataMap.put("success", true);
            retDataMap.put("msg", delmsg.toString());
        } catch (Exception ex) {
            LOG.error("删除表单失败！", ex);
            retDataMap.put("success", false);
            // On failure a fixed message without the cause is returned; details only go to the
            // error log.
            retDataMap.put("msg", "删除表单失败！");
        }
        return retDataMap;
    }

    @RequestMapping(value = { "/open/{appId}/{formId}" })
    public String openForm(@PathVariable String appId, @PathVariable String formId) {
        // Redirects to the template engine's open page, e.g. appId a1 and formId f1 give
        // /console/template/engine/openform/a1/f1.xsp.
        return "redirect:/console/template/engine/openform/" + appId + "/" + formId + ".xsp";
    }

    @RequestMapping(value = { "/getforms/getAllFormNames" })
    @ResponseBody
    public Map<String, Object> getAllFormNames(String datappid) {
        // Returns id/text pairs for every form of the application, for use in a selection list;
        // keyed by state rather than success.
        Map<String, Object> retDataMap = new HashMap<String, Object>();
        List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
        try {
            List<DetFormDefine> formList = this.detFormDefineService.listAll(datappid);
            // A null list from the service is treated like an empty one: datas is empty and state
            // stays true.
            if (formList != null) {
                for (DetFormDefine detFormDefine : formList) {
                    Map<String, Object> temp = new HashMap<String, Object>();
                    temp.put("id", detFormDefine.getFormId());
                    temp.put("text", detFormDefine.getFormTitle());
                    datas.add(temp);
                }
            }
            retDataMap.put("state", true);
            retDataMap.put("datas", datas);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            retDataMap.put("state", false);
            retDataMap.put("msg", e.getMessage());
        }
        return retDataMap;
    }

    @RequestMapping(value = { "/export" })
    public String export(String formId, HttpServletRequest request, HttpServletResponse response) {

        try {
            // Exported files live under the web root's tmp folder, in a directory per user and per
            // export.
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            // Colons in the employee number become underscores so it is usable as a directory
            // name, e.g. dept:001 becomes dept_001.
            String userTmp = path + File.separatorChar + this.getEmployeeNum().replaceAll(":", "_");
            // 下载明细文件
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = "detForm_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;
            // The zip directory is a sibling of the download directory, named with a _zip suffix.
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
            // Directories are created parent first, so the per-user folder exists before its two
            // children.
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            // formId must be JSON array text of ids, e.g. ["f1","f2"]; each id is exported into
            // downloadPath.
            JSONArray formIds = JSONArray.parseArray(formId);
            this.detFormDefineService.exportFile(formIds, downloadPath);
            // The filled download directory, the zip directory and the base name go to the
            // inherited downLoadFile together with the response.
            this.downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);

        } catch (Exception e) {
            // Exceptions are only printed, so nothing reports the failure to the client beyond
            // what was already written to the response.
            e.printStackTrace();
        }
        // Returning null with the response taken as a parameter tells Spring MVC the response was
        // handled, so no view is rendered.
        return null;
    }

    @RequestMapping(value = { "/copyForm" }, method = { RequestMethod.POST })
    @ResponseBody
    public Map<String, Object> copyForm(String sourceFormId, String formName, String formTitle, HttpServletRequest request) {
        // Copies an existing form under a new name and title for the current employee; responds
        // with state and msg.
        Map<String, Object> retDataMap = new HashMap<String, Object>();
        try {
            ServletContext servletContext = request.getServletContext();
            // The copy is owned by getEmployeeNum(), and the same number is used for the log
            // entry.
            this.detFormDefineService.copyForm(this.getEmployeeNum(), formName, formTitle, sourceFormId, servletContext);
            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = "拷贝表单，formid=" + sourceFormId;
            sysOptrLogService.create("formact", logmsg, ipAddr, this.getEmployeeNum());
            retDataMap.put("state", Boolean.valueOf(true));
            retDataMap.put("msg", "");
        } catch (Exception ex) {
            LOG.error("创建表单失败！", ex);
            retDataMap.put("state", Boolean.valueOf(false));
            retDataMap.put("msg", "创建表单失败！原因：" + ex.toString());
        }
        return retDataMap;
    }

    @RequestMapping(value = { "/exportJsp" })
    public String exportJsp(String formId, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Follows the same directory scheme as export, with the prefix detFormSrc_, but here
            // the service writes source files that also need the web root path.
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            String userTmp = path + File.separatorChar + this.getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = "detFormSrc_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            JSONArray formIds = JSONArray.parseArray(formId);
            ServletContext servletContext = request.getServletContext();
            // A trailing separator is added when missing, e.g. /srv/app becomes /srv/app/, so the
            // service can append relative paths directly.
            String basePath = servletContext.getRealPath("/");
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            this.detFormDefineService.exportJspFile(formIds, downloadPath, basePath);
            this.downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
        } catch (Exception e) {
            // Failures are logged and otherwise ignored; the null return still marks the response
            // as handled.
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * 预览移动端表单 主页
     *
     * @param formId
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/review/appForm/{formId}")
    public ModelAndView appForm(@PathVariable String formId, HttpServletRequest request,
            HttpServletResponse response) {
		// Sends Access-Control-Allow-Origin * so that pages from any origin can load this preview.
		response.setHeader("Access-Control-Allow-Origin", "*");
		ModelAndView view = new ModelAndView();
		String html = "";
		// A missing form, or one whose bodyHeader is null, yields an empty html value instead of
		// failing the template.
		DetFormDefine formDef = detFormDefineService.load(formId);
		if (formDef != null) {
			html = formDef.getBodyHeader();
		}
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("html", html == null ? "" : html);
		// contextPath passed to the template points at the scripts folder, e.g. /sf/scripts for
		// context /sf, not at the bare context root.
		String path = request.getContextPath() + "/scripts";
		dataMap.put("contextPath", path);
		// The preview links to the application list page, which in turn links back here through
		// its callback URL.
		dataMap.put("rollBackUrl",request.getContextPath() + "/console/detform/review/rollbackList.xsp");
		dataMap.put("formId",formId);
		// The form body is wrapped by appTemplate.ftl, and the result replaces html before it is
		// handed to the shared appForm view.
		html = new FreeMarkUtil().getHtml("appTemplate.ftl", dataMap);
		view.setViewName("/console/detformdefine/appForm");
		view.addObject("html", html);
        return view;
    }

    /**
     * 申请列表
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/review/rollbackList")
    public ModelAndView appRollBackForm(HttpServletRequest request, HttpServletResponse response, String formId) {
        // Builds the application list preview for one form, served through the same appForm view
        // as the form preview.
        response.setHeader("Access-Control-Allow-Origin", "*");
        ModelAndView view = new ModelAndView();
        String path = request.getContextPath() + "/scripts";
        // Points back to the form preview, e.g. context /sf and formId f1 give
        // /sf/console/detform/review/appForm/f1.xsp.
        String callbackUrl = request.getContextPath() + "/console/detform/review/appForm/" + formId + ".xsp";
        // The service receives the request, this page's own URL, the scripts path, the callback
        // URL and the form id, and returns the full HTML.
        String html = datApplicationService.appRollbackTemplate(request,
				request.getContextPath() + "/console/detform/review/rollbackList.xsp", path, callbackUrl, formId);
		view.setViewName("/console/detformdefine/appForm");
		view.addObject("html", html);
        return view;
    }
    
    /**
     * 导出vue表单文件
     *
     * @param formIds
     * @return
     */
    @PostMapping(value = "/exportVueForm")
    @ResponseBody
    public List<Map<String, Object>> exportVueForm(String formIds,HttpServletRequest request,HttpServletResponse response) {
    	// Returns one result entry per exported form with filePath, success, msg, formName and
    	// formId; a blank formIds gives an empty list.
    	List<Map<String, Object>> resultList=new ArrayList();
    	if (StringUtils.isNotBlank(formIds)){
            BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
            String apiHost=bpmcfg.getBpmApiHost();
            apiHost=StringUtils.isBlank(apiHost)?"":apiHost;    		
    		apiHost=apiHost.endsWith("/")?apiHost:apiHost+"/";
    		// formIds must be JSON array text; each entry is loaded and exported in order.
    		JSONArray jayFormIds= JSONArray.parseArray(formIds);
    		for(int i=0;i<jayFormIds.size();i++){
    			String formId=jayFormIds.getString(i);
    			// Blank ids and ids with no stored form are skipped without an entry, so the
    			// result can hold fewer items than were requested.
    			if(StringUtils.isNotBlank(formId)){
    				DetFormDefine formdef=detFormDefineService.load(formId);
    				if(formdef!=null){
    					// A blank returned path is the only failure signal; it yields success
    					// false and msg 失败, while a non-blank path yields success true.
    					String filePath=templateEngineService.createVueFormFile(formdef,apiHost,request.getServletContext());
    					Map<String, Object> resultMap=new HashMap();
    					resultMap.put("filePath", filePath);
    					if(StringUtils.isNotBlank(filePath)){
    						resultMap.put("success", true);
    						resultMap.put("msg", "成功");
    					}else{
    						resultMap.put("success", false);
    						resultMap.put("msg", "失败");    						
    					}
                        resultMap.put("formName", formdef.getFormName());
                        resultMap.put("formId",formId);
                        resultList.add(resultMap);
    				}
    			}
    		}
    		return resultList;
    	}
    	return resultList;
    }
    
    //获取表单对应的数据表字段
    @GetMapping(value = "/getTableFields")
    @ResponseBody
    public List<DetFormTableField> getTableFields(String formId) {
    	// Returns the stored data-table field rows for the given form id as JSON.
    	List<DetFormTableField> tabfields= detFormTableFieldService.listAll(formId);
    	return tabfields;
    }
    
    //保存表单对应的数据表字段
    @PostMapping(value = "/saveTableFields")
    @ResponseBody
    public Map<String, Object> saveTableFields(String fieldsData,String formId) {
    	// Parses fieldsData as a JSON array of field objects, converts each to DetFormTableField
    	// and saves them together for formId.
    	Map<String, Object> resultMap=new HashMap();
    	try{
	    	JSONArray jayData= JSONArray.parseArray(fieldsData);
	    	List<DetFormTableField> tabfields=new ArrayList();  	
	    	for(int i=0;i< jayData.size();i++){
	    		JSONObject jsoField=jayData.getJSONObject(i);
	    		DetFormTableField field=new DetFormTableField();
	    		String fieldId=jsoField.getString("fieldId");
	    		// A missing, null or whitespace-only fieldId is stored as an empty string rather
	    		// than null.
	    		fieldId=StringUtils.isBlank(fieldId)?"":fieldId;
	    		field.setFieldId(fieldId);
	    		// Each row's formId comes from its own JSON object, while the formId parameter is
	    		// passed separately to saveTableFields.
	    		field.setFormId(jsoField.getString("formId"));
	    		field.setTableId(jsoField.getString("tableId"));
	    		field.setFieldName(jsoField.getString("fieldName"));
	    		field.setFieldDescr(jsoField.getString("fieldDescr"));
	    		tabfields.add(field);
	    	}
	    	detFormTableFieldService.saveTableFields(formId, tabfields);
	    	resultMap.put("success", true);
	    	resultMap.put("msg", "成功保存表格字段！");
	    	// Success returns from inside the try, so the final return is reached only after an
	    	// exception has filled success false and the exception text.
	    	return resultMap;
    	}catch(Exception ex){
            LOG.error("保存动态表格字段时发生异常！", ex);
            resultMap.put("success", false);
            resultMap.put("msg", ex.toString());
    	}
        return resultMap;
    }
    
    /**
     * 创建VUI自定义表单
     *
     * @param datappId
     * @return
     */
    @GetMapping(value = "/createvui/{datappId}")
    public String createVuiForm(Model model,@PathVariable String datappId) {
        // Opens the VUI designer with formUitype vuiform and the list of insertable controls.
        model.addAttribute("datappId",datappId);
        model.addAttribute("formUitype","vuiform");
        model.addAttribute("vuictrls",VuiDesignerCtrlTmplUtils.getVuiCtrls());       
    	return "/console/detformdefine/vuiform_ceate";
    }
    
    /*
     * 保存VuiForm信息
     */
    @PostMapping(value = "/savevuiform/{datappId}")
    @ResponseBody
    public Map<String, Object> saveVuiForm(@PathVariable String datappId, DetFormDefine formDef,HttpServletRequest request) {
        // Saves a VUI form as posted; unlike createForm, the user comes from getEmployeeNum(), no
        // option defaults are filled, and no ServletContext is passed.
        Map retDataMap = new HashMap();
        String curUserNum = getEmployeeNum();
        try {
            formDef.setCreator(curUserNum);
            formDef.setUpdateBy(curUserNum);
            // The service returns the saved form id, which is used only in the log message.
            String formId = detFormDefineService.saveVuiForm(formDef);
            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = "保存VUI表单，formid=" + formId + "，formname=" + formDef.getFormName();
            sysOptrLogService.create("formact", logmsg, ipAddr, curUserNum);

            retDataMap.put("success", true);
            retDataMap.put("msg", "");
        } catch (Exception ex) {
            LOG.error("保存VUI表单失败！", ex);
            retDataMap.put("success", false);
            retDataMap.put("msg", "保存VUI表单失败！原因：" + ex.toString());
        }
        return retDataMap;
    }
    
    /**
     * 修改VUI自定义表单
     *
     * @param datappid
     * @return
     */
    @RequestMapping(value = "/modifyvui/{datappid}/{formid}")
    public ModelAndView modifyVuiForm(@PathVariable String datappid, @PathVariable String formid) {
        // Opens the VUI editor. The defaults differ from modify: a blank field limit policy
        // becomes exception instead of ignore, a blank ui type becomes vuiform, and editor names
        // are not resolved.
        ModelAndView mav = new ModelAndView("/console/detformdefine/vuiform_modify");
        DetFormDefine formDef = detFormDefineService.load(formid);
        if (StringUtils.isBlank(formDef.getFieldLimitPolicy())) {
            formDef.setFieldLimitPolicy("exception");
        }
        if(StringUtils.isBlank(formDef.getFormUitype())){
			formDef.setFormUitype("vuiform");
        }
        String creator = formDef.getCreator();
        if (!StringUtils.isBlank(creator)){
            // Creator and updater are shown by full employee name; unknown numbers leave the name
            // unset.
            OrgEmployee emp = orgEmployeeService.getUser(creator);
            if (emp != null)
                formDef.setCreatorName(emp.getEmpName());
        }
        String updBy = formDef.getUpdateBy();
        if (!StringUtils.isBlank(updBy)){
            OrgEmployee emp = orgEmployeeService.getUser(updBy);
            if (emp != null)
                formDef.setUpdateByName(emp.getEmpName());
        }
        
        mav.addObject("formDef", formDef);
        //增加可插入的VUI自定义控件
        mav.addObject("vuictrls",VuiDesignerCtrlTmplUtils.getVuiCtrls());         
        return mav;
    }
    
}
