/*
 * Serves the console's user operation log through three endpoints. The first is a page seeded with
 * a default one-month date range. The second is a paged JSON query that replaces operator values
 * with employee names. The third is a POST endpoint that removes entries between two dates.
 * Queries and deletion go through sysOptrLogService and names come from OrgEmployeeService; a
 * ParseException from a date string becomes an empty result or a failure message.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.SysOptrLog;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 系统用户操作日志controller层
 */
@Controller
@RequestMapping("/console/sysoptrlog")
public class SysOptrLogController extends BaseWebController{
	
	private static final Logger logger = LoggerFactory.getLogger(SysOptrLogController.class);
	@Autowired
	private OrgEmployeeService orgEmployeeService ;
	
	
	@RequestMapping(value = "/index")
	public ModelAndView index(){
		ModelAndView mav = new ModelAndView("/console/sysoptrlog/index");
		Calendar cale = Calendar.getInstance();
		// Calendar.add clamps the day to the end of a shorter month, so on the 31st the start date
		// falls on the last day of the previous month. Both dates are formatted yyyy-MM-dd as
		// sdate and edate.
		cale.add(Calendar.MONTH, -1);
		Date date1= cale.getTime();
		Date date2 = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		mav.addObject("sdate", sdf.format(date1));
		mav.addObject("edate", sdf.format(date2));
		return mav;
	}
	
	@RequestMapping(value = "/getAllOptrLog")
	@ResponseBody
	public Map<String,Object> getAllOptrLogData(Integer page,Integer rows,String sdate,String edate,String optrtype){
		Map<String, Object> retDataMap = new HashMap<>();
		long ttlCount = 0;
		List<SysOptrLog> outputList = new ArrayList<>();
		try {
			List<SysOptrLog> logList = sysOptrLogService.queryLog(page,rows,sdate,edate,optrtype);
			for(SysOptrLog log : logList){
				String optrMan = log.getOperateMan();
				OrgEmployee employee = null;
				if(!StringUtils.isBlank(optrMan)) {
					employee = orgEmployeeService.getUser(optrMan);
				}
				// Each entry is copied with BeanUtils before setOperateMan, so the objects
				// returned by queryLog are left unchanged. The operator is shown by employee name
				// when getUser finds a match; otherwise the stored value is kept as is.
				SysOptrLog newlog = new SysOptrLog();
				BeanUtils.copyProperties(log, newlog);
				newlog.setOperateMan(employee!=null?employee.getEmpName():optrMan);
			    outputList.add(newlog);
			}
			ttlCount = sysOptrLogService.queryLogCount(sdate,edate,optrtype);
		} catch (ParseException ex) {
			outputList = new ArrayList<>();
			logger.error("查询日期有误，无法进行日志查询！", ex);
		}

		retDataMap.put("total", ttlCount);
		retDataMap.put("rows", outputList);
		return retDataMap;
	}
	
	@RequestMapping(value = "/deleteLog", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> deleteLogByDate(String sdate,String edate){
		Map<String, Object> retDataMap = new HashMap<>();
		try{
			sysOptrLogService.deleteBetweenDate(sdate,edate);
			retDataMap.put("success", true);
			retDataMap.put("msg", "");
		} catch (ParseException ex){
			retDataMap.put("success", false);
			retDataMap.put("msg", "由于日期格式有误，清除日志失败！");
			logger.error("由于日期格式有误，清除日志失败！", ex);
		}
		return retDataMap;
	}
	
}
