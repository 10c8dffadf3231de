/*
 * Spring MVC controller for viewing authorization records. Two page endpoints pass an optional
 * form name to their views. findByPage returns records for the logged-in employee from
 * BpmAuthorizeRecordService. A commission parameter switches the query between records granted by
 * the user and records delegated to the user, and the result is sent as JSON.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.service.bpm.BpmAuthorizeRecordService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 代理授权规则管理
 */
@Controller
@RequestMapping(value = "/workflow/bpm/wfAuthorizeRecord")
public class WfAuthorizeRecordController extends BaseWebController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WfAuthorizeRecordController.class);


    @Autowired
    private BpmAuthorizeRecordService wfAuthorizeRecordService;

    @RequestMapping(value = "/index")
    public ModelAndView index(String formName, HttpServletRequest request) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/bpm/wfAuthorizeRecord/index");
        modelAndView.addObject("formName", formName);
        writeLog(request, "进入代理授权规则管理界面");
        return modelAndView;
    }

    @RequestMapping(value = "/commission")
    public ModelAndView commission(String formName, HttpServletRequest request) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/bpm/wfAuthorizeRecord/commission");
        modelAndView.addObject("formName", formName);
        writeLog(request, "进入被授权管理界面");
        return modelAndView;
    }

    /**
     * Any non-blank commission value, such as "1" or "yes", sets isCommission to true. An empty or
     * absent value leaves it false. On failure the map carries "state" false and the exception
     * message.
     */
    @RequestMapping(value = "/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage(
            Integer page,
            Integer rows,
            String ruleName,
            String commission, String formName,
            HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {

            boolean isCommission = false;
            if (StringUtils.isNotBlank(commission)) {
                isCommission = true;
            }

            results = wfAuthorizeRecordService.findByPage(page, rows, ruleName, this.getEmployeeNum(), isCommission, formName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        writeLog(request, "查看授权审批信息:page=" + page + ",rows=" + rows + ",ruleName=" + ruleName);
        return results;
    }

    /**
     * Uses the same "wfAuthorizationRule" module key as the rule controller, so both controllers'
     * log entries share one tag.
     */
    @Override
    public void writeLog(HttpServletRequest request, String logmsg) {
        super.writeLog(request, "wfAuthorizationRule", logmsg);
    }
}
