/*
 * Serves the history pages for shared subform definitions, keyed by form id: an index view, a
 * paged JSON list of history entries, a read-only view of one entry, and a POST that restores an
 * entry. A restore loads the history snapshot by its id, stamps the current employee number on it
 * as updater, and hands it to the shared subform service's update with the servlet context. Both
 * JSON handlers report their outcome in a "state" flag and, on failure, a "msg" text.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DetShareSubformDefine;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetShareSubformDefineHistoryService;
import com.taldelor.smartforms.service.DetShareSubformDefineService;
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
@RequestMapping(value="/console/detShareSubform/history")
public class DetShareSubFormDefineHistoryController extends BaseWebController{
    private static final Logger LOG = LoggerFactory.getLogger(DetShareSubFormDefineHistoryController.class);
    @Autowired private OrgEmployeeService					orgEmployeeService;
    @Autowired private DetShareSubformDefineHistoryService    detShareSubformDefineHistoryService;
    @Autowired private DetFormDefineService                  detFormDefineService;
    @Autowired private DetShareSubformDefineService            detShareSubformDefineService;

    @RequestMapping(value="/index/{formId}")
    public ModelAndView index(@PathVariable String formId) {
        ModelAndView mav = new ModelAndView("/console/detsubformdefine/share/history/index");
        mav.addObject("formId", formId);
        return mav;
    }
    @ResponseBody
    @RequestMapping(value="/shows/{formId}")
    public Map<String,Object> shows(Integer page,Integer rows, @PathVariable String formId){
        // Starts as an empty map so the catch branch has somewhere to write if the service throws
        // before the assignment below.
        Map<String,Object> results =new HashMap<>();
        try {
            // The map returned by the service is what goes back to the client, with the "state"
            // flag added to it.
            results = detShareSubformDefineHistoryService.shows(formId, page ,rows);
            results.put("state",true);
        }catch (Exception e){
            results.put("state",false);
            results.put("msg",e.getMessage());
        }
        return  results;
    }

    @ResponseBody
    @RequestMapping(value = "/revivification", method = RequestMethod.POST)
    public Map<String, Object> updateForm(String histId,HttpServletRequest request){
        Map<String,Object> retDataMap =new HashMap<>();

        try{
            DetShareSubformDefine formDef = detShareSubformDefineHistoryService.getById(histId);
            // An unknown history id is not treated as an error: nothing is updated and "state" is
            // still true.
            if(formDef!=null){
                // The updater becomes the employee restoring the entry, replacing whatever the
                // snapshot recorded.
                formDef.setUpdateBy(getEmployeeNum());
                ServletContext servletContext = request.getServletContext();
                detShareSubformDefineService.update(formDef,servletContext);
            }

            retDataMap.put("state",true);
            retDataMap.put("msg","");
        }catch(Exception ex){
            LOG.error("更新表单失败！",ex);
            retDataMap.put("state",false);
            // The client sees the exception's toString text, while the log keeps the full stack
            // trace.
            retDataMap.put("msg","更新表单失败！原因："+ex.toString());
        }
        return retDataMap;
    }


    @RequestMapping(value="/view")
    public ModelAndView modify(String histId) {
        ModelAndView mav = new ModelAndView("/console/detsubformdefine/share/history/view");
        DetShareSubformDefine subformDef = detShareSubformDefineHistoryService.getById(histId);

        // An unknown id yields an empty definition, so the view still renders with blank fields
        // instead of receiving null.
        if(subformDef == null){
            subformDef = new DetShareSubformDefine();
        }
        // Creator and updater numbers are turned into employee names (getEmpName). A blank number,
        // or one with no matching employee, leaves the name unset.
        String creator = subformDef.getCreator();
        if(!StringUtils.isBlank(creator)){
            OrgEmployee emp =orgEmployeeService.getUser(creator);
            if(emp!=null) subformDef.setCreatorName(emp.getEmpName());
        }
        String updBy = subformDef.getUpdateBy();
        if(!StringUtils.isBlank(updBy)){
            OrgEmployee emp =orgEmployeeService.getUser(updBy);
            if(emp!=null) subformDef.setUpdateByName(emp.getEmpName());
        }

        mav.addObject("subformDef",subformDef);
        return mav;
    }
}
