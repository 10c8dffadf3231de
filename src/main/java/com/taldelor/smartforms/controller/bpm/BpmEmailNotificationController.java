/*
 * Spring MVC controller under /console/bpm/email/notification that edits the email notification
 * settings of one process activity. index loads the setting for an activityId and renders the
 * editing view. saveOrUpdate stamps the current employee as creator and updater and hands the
 * entity to the service's createOrUpdate. Both endpoints write an operation log tagged
 * "actymetact" through writeLog.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.bpm.BpmEmailNotification;
import com.taldelor.smartforms.service.bpm.BpmEmailNotificationService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * <p>Title: 流程环节邮件通知配置controller</p>
 */
@Controller
@RequestMapping(value = "/console/bpm/email/notification")
public class BpmEmailNotificationController extends BaseWebController {
    private final static Logger LOGGER = LoggerFactory.getLogger(BpmEmailNotificationController.class);

    @Autowired
    private BpmEmailNotificationService bpmEmailNotificationService;

    /**
     * <p>Title: 进入流程环节邮件通知配置界面</p>
     *
     * @param activityId
     * @return
     */
    @RequestMapping("/index")
    public ModelAndView index(String activityId, HttpServletRequest request) {
        ModelAndView modelAndView = new ModelAndView();
        // If the lookup throws, the error is logged and the view is rendered with neither
        // bpmEmailNotification nor activityId in the model.
        try {
            BpmEmailNotification bpmEmailNotification = bpmEmailNotificationService.getBpmEmailNotification(activityId);
            modelAndView.addObject("bpmEmailNotification", bpmEmailNotification);
            modelAndView.addObject("activityId", activityId);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        modelAndView.setViewName("/console/bpm/activitymeta/email/index");
        // The log entry is written whether or not the lookup succeeded.
        this.writeLog(request, "进入流程流程环节邮件通知配置界面");
        return modelAndView;
    }

    /**
     * <p>Title: 更新或者创建</p>
     *
     * @param bpmEmailNotification
     * @param request
     * @return
     */
    @RequestMapping("/saveOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(BpmEmailNotification bpmEmailNotification, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<>();
        try {
            // Creator and updater are both set to the current employee on every save, including
            // updates.
            bpmEmailNotification.setCreator(this.getEmployeeNum());
            bpmEmailNotification.setUpdateBy(this.getEmployeeNum());
            bpmEmailNotificationService.createOrUpdate(bpmEmailNotification);
            // Unlike the other endpoints, the outcome is reported under "state", with "msg"
            // present only on failure.
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        // Logged whether the save succeeded or failed.
        this.writeLog(request, "流程流程环节邮件通知配置信息保存");
        return results;
    }

    /**
     * <p>Title: 记录日志</p>
     *
     * @param request
     * @param logmsg
     */
    public void writeLog(HttpServletRequest request, String logmsg) {
        // Delegates to the base controller's three-argument writeLog with the fixed "actymetact"
        // tag.
        this.writeLog(request, "actymetact", logmsg);
    }
}
