/*
 * Spring MVC controller for the saved history of a form definition, mounted at
 * /console/detform/history. Clients open the index page for a form, fetch paged history rows as
 * JSON from shows, can open one snapshot read-only through view, and can post a history id to
 * revivification to write that snapshot back as the current form definition. Snapshots are read
 * through DetFormDefineHistoryService, the restore is written through DetFormDefineService.update,
 * and OrgEmployeeService turns employee numbers into display names. The JSON handlers report
 * success in "state", with the error text in "msg" on failure.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DetFormDefineHistoryService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/detform/history")
public class DetFormDefineHistoryController extends BaseWebController {

    private static final Logger LOG = LoggerFactory.getLogger(DetFormDefineHistoryController.class);

    @Autowired
    private DetFormDefineService detFormDefineService; // 自动注入

    @Autowired
    private DetFormDefineHistoryService detFormDefineHistoryService;

    @Autowired
    private OrgEmployeeService orgEmployeeService;


    @RequestMapping("/index/{formId}")
    public ModelAndView index(@PathVariable String formId) {
        ModelAndView mav = new ModelAndView("/console/detformdefine/history/index");
        mav.addObject("formId", formId);
        return mav;
    }

    @RequestMapping("/shows/{formId}")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, @PathVariable String formId) {
        // On success this empty map is replaced by the map the service builds, and "state" is
        // added to it.
        Map<String, Object> results = new HashMap<>();
        try {
            // Page and rows arrive as request parameters and are passed through as given,
            // including null when the client omits them.
            results = detFormDefineHistoryService.shows(formId, page, rows);
            results.put("state", true);
        } catch (Exception e) {
            // If the service throws, the response carries only "state" and "msg", without any
            // history rows.
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }


    /**
     * 更新（编辑）表单
     */
    @RequestMapping(value = "/revivification", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> updateForm(String histId, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap<>();
        try {
            DetFormDefine formDef = detFormDefineHistoryService.getById(histId);
            // An unknown history id updates nothing but still reports state true.
            if (formDef != null) {
                // The restored definition is stamped with the current employee as updater before
                // it overwrites the live form.
                formDef.setUpdateBy(getEmployeeNum());
                // 这里，我们需要传参
                ServletContext servletContext = request.getServletContext();
                // The servlet context is handed to the update, as DetFormDefineService.update
                // requires it.
                detFormDefineService.update(formDef, servletContext);
            }
            retDataMap.put("state", true);
            retDataMap.put("msg", "");
        } catch (Exception ex) {
            LOG.error("更新表单失败！", ex);
            retDataMap.put("state", false);
            // The message uses ex.toString(), so the client sees the exception class name followed
            // by its message.
            retDataMap.put("msg", "更新表单失败！原因：" + ex.toString());
        }
        return retDataMap;
    }

    /**
     * 进入表单修改页面，查看表内容
     */
    @RequestMapping("/view")
    public ModelAndView modify(String histId) {
        ModelAndView mav = new ModelAndView("/console/detformdefine/history/view");
        DetFormDefine formDef = detFormDefineHistoryService.getById(histId);
        // A missing snapshot is replaced by an empty definition so the view always receives a
        // non-null formDef.
        if (formDef == null) {
            formDef = new DetFormDefine();
        }
        // Blank style settings get the defaults "on" for the CSS reference flag and "bootstrap2"
        // for the theme before display.
        if (StringUtils.isBlank(formDef.getIsRefCss())) {
            formDef.setIsRefCss("on");
        }
        if (StringUtils.isBlank(formDef.getFormTheme())) {
            formDef.setFormTheme("bootstrap2");
        }
        String creator = formDef.getCreator();

        if (!StringUtils.isBlank(creator)) {
            // The creator's name is filled only when the creator number is non-blank and an
            // employee with that number is found; otherwise the name stays unset.
            OrgEmployee emp = orgEmployeeService.getUser(creator);
            if (emp != null) {
                formDef.setCreatorName(emp.getEmpName());
            }
        }

        String updBy = formDef.getUpdateBy();
        if (!StringUtils.isBlank(updBy)) {
            // The updater's name is resolved by the same lookup, independently of whether the
            // creator lookup succeeded.
            OrgEmployee emp = orgEmployeeService.getUser(updBy);
            if (emp != null) {
                formDef.setUpdateByName(emp.getEmpName());
            }
        }
        mav.addObject("formDef", formDef);
        return mav;
    }
}
