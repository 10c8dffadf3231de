/*
 * Spring MVC controller for the BPM task info console: it serves the index view, a push endpoint
 * that only reports success, and a paged task query that delegates to BpmTaskInfoService, scoped
 * to the employee number and name that BaseWebController supplies, with a state flag added to
 * every JSON reply.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.service.bpm.BpmOriginalPushMsgService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 任务信息接收Controller<br>
 */
@Controller
@RequestMapping("/console/bpm/taskInfo")
public class BpmTaskInfoController extends BaseWebController{
    private final static Logger LOGGER = LoggerFactory.getLogger(BpmTaskInfoController.class);

    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;

    @Autowired
    private BpmOriginalPushMsgService bpmOriginalPushMsgService;

    @RequestMapping("/index")
    public String index() {
        return "/console/bpm/taskInfo/index";
    }

    /**
     * 推送入口
     *
     * @return
     * @throws Exception
     */
    @RequestMapping("/push")
    @ResponseBody
    @Deprecated
    public Map<String, Object> bpmPush() throws Exception {
        Map<String, Object> results = new HashMap<>();
        // No work is done here; callers always get state true.
        results.put("state", true);
        return results;
    }

    /**
     * 查询任务信息
     *
     * @param page 当前页
     * @param rows 每页行数
     * @param appId 应用号
     * @param formName 表单号
     * @return
     */
    @RequestMapping("/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage (Integer page, Integer rows, String appId, String formName) {
        // If the service throws, this empty map receives the error fields, so the reply holds only
        // state and msg.
        Map<String, Object> results = new HashMap<>();
        try {
            // The page and rows values are passed on unchanged, even when null.
            results = this.bpmTaskInfoService.findByPage(this.getEmployeeNum(), this.getEmployeeName(), page, rows, appId, formName);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // The exception is not rethrown; the client reads state false and the exception
            // message instead.
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }
}
