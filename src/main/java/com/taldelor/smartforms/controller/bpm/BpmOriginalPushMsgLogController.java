/*
 * Serves the push-message log console. index opens the page with a default date range of one month
 * back to today. getPushMsgLogs returns the paged log data for a date range. showMsgBody shows one
 * message together with its log record.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsg;
import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsgLog;
import com.taldelor.smartforms.service.bpm.BpmOriginalPushMsgLogService;
import com.taldelor.smartforms.service.bpm.BpmOriginalPushMsgService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 功能描述:流程消息推送日志Controller
 */
@Controller
@RequestMapping("/console/bpm/pushMsgLog")
public class BpmOriginalPushMsgLogController extends BaseWebController {

    private static final Logger LOG = LoggerFactory.getLogger(BpmOriginalPushMsgLogController.class);

    @Autowired
    private BpmOriginalPushMsgLogService bpmOriginalPushMsgLogService;

    @Autowired
    private BpmOriginalPushMsgService bpmOriginalPushMsgService;

    @RequestMapping(value = "/index")
    public ModelAndView index() {
        ModelAndView mav = new ModelAndView("/console/bpm/pushMsgLog/index");

        // The start date is the same day one month back, computed with Calendar so that month
        // lengths are handled: a 31st becomes the last day of a shorter previous month.
        Calendar cale = Calendar.getInstance();
        cale.add(Calendar.MONTH, -1);
        Date date1 = cale.getTime(); // 上月今天

        Date date2 = new Date(); // 结束日期
        // Both bounds reach the page as yyyy-MM-dd text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        mav.addObject("sdate", sdf.format(date1));
        mav.addObject("edate", sdf.format(date2));

        return mav;
    }

    @RequestMapping(value="/getPushMsgLog")
    @ResponseBody
    public Map<String, Object> getPushMsgLogs(Integer page, Integer rows,
                                              String sdate, String edate){

        Map<String,Object> retDataMap = new HashMap<>();

        try {
            // The service's map replaces the empty one; page and rows go through unchanged, even
            // when null.
            retDataMap = this.bpmOriginalPushMsgLogService.getPushMsgLogs(page, rows, sdate, edate);
        } catch (ParseException e) {
            // When a date cannot be parsed, the response holds only total 0, with no rows key.
            retDataMap.put("total", 0);

            LOG.error(new StringBuilder("获取消息推送日志时发生错误！sdate=").append(sdate).append(", edate=").append(edate).toString(), e);
        }

        return retDataMap;

    }

    @RequestMapping("/viewMsgBody")
    public ModelAndView showMsgBody(String msgId) {
        ModelAndView mav = new ModelAndView();
        // The same msgId keys both the message lookup and the log lookup below.
        BpmOriginalPushMsg pushMsg = bpmOriginalPushMsgService.load(msgId);
        mav.addObject("msgBody", pushMsg);

        BpmOriginalPushMsgLog msgLog = bpmOriginalPushMsgLogService.load(msgId);
        mav.addObject("msgLog", msgLog);
        mav.setViewName("/console/bpm/pushMsgLog/viewMsgBody");
        return mav;
    }

}
