/*
 * Spring controller under /console/openApiLog that serves list pages and paged data for request
 * logs and error logs, with every query delegated to OpenApiLogService. The detail views decide
 * whether stored parameters are XML or JSON by checking whether the logged request path contains
 * "?wsdl", and pass reqType 2 or 1 to the shared showParam view.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.OpenApiErrLog;
import com.taldelor.smartforms.entity.OpenApiReqLog;
import com.taldelor.smartforms.service.OpenApiLogService;
import com.taldelor.smartforms.utils.FormatStr;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/openApiLog")
public class OpenApiLogController {

    @Autowired
    private OpenApiLogService openApiLogService;

    @RequestMapping(value = "/logIndex")
    public ModelAndView logIndex(){
        ModelAndView modelAndView=new ModelAndView();
        modelAndView.setViewName("/console/regApi/logs/logIndex");
        return modelAndView;
    }
    @RequestMapping(value = "/logShows" )
    @ResponseBody
    public Map<String, Object> logShows(Integer page, Integer rows, String reqPath, String clientIp,String serviceIp, String starTime,String endTime){

        // Every filter, including clientIp, serviceIp and the start and end time strings, is
        // passed to the service untouched; the service does the parsing and the paging.
        return openApiLogService.logShows(page, rows, reqPath, clientIp,serviceIp, starTime,endTime);
    }

    @RequestMapping(value = "/openReqLogId")
    public ModelAndView openReqLogId(String id){
        ModelAndView modelAndView=new ModelAndView();
        OpenApiReqLog log=openApiLogService.findLogById(id);
        if(log.getReqPath().contains("?wsdl")){
            modelAndView.addObject("reqType",2);
            modelAndView.addObject("params",FormatStr.formatXml(log.getParam()));
        }else{
            modelAndView.addObject("reqType",1);
            modelAndView.addObject("params",FormatStr.formatJson(log.getParam()));
        }
        modelAndView.setViewName("/console/regApi/logs/showParam");
        return modelAndView;
    }

    @RequestMapping(value = "/logErrIndex")
    public ModelAndView logErrIndex(){
        ModelAndView modelAndView=new ModelAndView();
        modelAndView.setViewName("/console/regApi/logs/logErrIndex");
        return modelAndView;
    }
    @RequestMapping(value = "/logErrShows" )
    @ResponseBody
    public Map<String, Object> logErrShows(Integer page, Integer rows, String reqPath, String clientIp, String starTime,String endTime){

        // Error logs are filtered the same way as request logs, except that no service IP filter
        // is offered.
        return openApiLogService.logErrShows(page, rows, reqPath, clientIp, starTime,endTime);
    }

    @RequestMapping(value = "/openErrLogId")
    public ModelAndView openErrLogId(String id){
        ModelAndView modelAndView=new ModelAndView();
        OpenApiErrLog log=openApiLogService.findErrLogById(id);
        // Uses the same "?wsdl" rule as openReqLogId, so both log kinds render through the same
        // parameter view.
        if(log.getReqPath().contains("?wsdl")){
            modelAndView.addObject("reqType",2);
            modelAndView.addObject("params",FormatStr.formatXml(log.getParam()));
        }else{
            modelAndView.addObject("reqType",1);
            modelAndView.addObject("params",FormatStr.formatJson(log.getParam()));
        }
        modelAndView.setViewName("/console/regApi/logs/showParam");
        return modelAndView;
    }

    @RequestMapping(value = "/openErrLog")
    public ModelAndView openErrLog(String id){
        ModelAndView modelAndView=new ModelAndView();
        OpenApiErrLog log=openApiLogService.findErrLogById(id);
        // The description and the stored exception text are joined with two spaces into one string
        // for the error view.
        modelAndView.addObject("errInfo",log.getDescribe()+"  "+log.getException());
        modelAndView.setViewName("/console/regApi/logs/showErr");
        return modelAndView;
    }
}
