/*
 * Serves the console pages and JSON endpoints for form agent definitions: listing, creating or
 * updating, deleting, opening an agent's template page and exporting agents as a zip download.
 * DetFormAgentDefineService does the work, and create/update and delete also receive the
 * ServletContext. The current employee number and name come from the base controller. Failures are
 * logged and reported in "success"/"state" flags rather than thrown.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetFormAgentDefine;
import com.taldelor.smartforms.service.DetFormAgentDefineService;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/console/detFormAgent")
public class DetFormAgentDefineController extends BaseWebController {
	private static final Logger LOG = LoggerFactory.getLogger(DetFormAgentDefineController.class);
	@Autowired
	private DetFormAgentDefineService detAgentDefineService;
	
	@RequestMapping(value = "/index")
	public String index() {
		return "/console/detFormAgent/index";
	}
	
	@RequestMapping(value = "/create")
	public String create(String agentId, HttpServletRequest request) {
		DetFormAgentDefine agent = detAgentDefineService.getById(agentId);
		// The loaded agent's creator and updater names are overwritten with the current employee's
		// name before the form shows them.
		agent.setCreatorName(this.getEmployeeName());
		agent.setUpdateByName(this.getEmployeeName());
		request.setAttribute("agent", agent);
		return "/console/detFormAgent/create";
	}
	
	@RequestMapping(value = "/shows")
    @ResponseBody
    public  Map<String,Object>  shows(Integer page, Integer rows,String name){
		Map<String,Object> results = new HashMap<String,Object>();
		try{
			// The service's own result map is returned with "state" added; if the service throws,
			// a fresh map holding only "state" and "msg" is returned.
			results = detAgentDefineService.listAll(page, rows, name);
			results.put("state", true);
		}catch(Exception e){
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	@RequestMapping(value = "/createOrUpdate", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> createOrUpdate(DetFormAgentDefine detAgentDefine, HttpServletRequest request) {
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		try{
			
			// Every save stamps the current employee as both creator and updater and sets both
			// timestamps to the same instant, whether the agent is new or existing.
			detAgentDefine.setCreator(getEmployeeNum());
			detAgentDefine.setUpdateBy(getEmployeeNum());
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			detAgentDefine.setCreateTime(ts);
			detAgentDefine.setUpdateTime(ts);
			
			ServletContext servletContext = request.getServletContext();
			detAgentDefineService.createOrUpdate(detAgentDefine, servletContext);
			
			retDataMap.put("success", true);
	        retDataMap.put("msg", "");
		}catch(Exception ex){
			LOG.error("创建或更新表单代理失败！", ex);
			
			retDataMap.put("success", false);
            retDataMap.put("msg", new StringBuilder("创建或更新表单代理失败！原因：").append(ex.toString()).toString());
		}
		return retDataMap;
	}
	@RequestMapping(value = "/deleteAgent", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteForm(HttpServletRequest request, @RequestParam(required = true, value = "agentIds[]") String[] agentIds) {
		 Map<String, Object> retDataMap = new HashMap<String, Object>();
		 try {
			 ServletContext servletContext = request.getServletContext();
			 detAgentDefineService.delete(agentIds, servletContext);
			 retDataMap.put("success", true);
		 } catch (Exception ex) {
			 LOG.error("删除表单代理失败", ex);
			 retDataMap.put("success", false);
			 // The client gets a fixed message; the exception detail goes only to the log.
			 retDataMap.put("msg", "删除表单代理失败！");
		 }
		return retDataMap;
	}
	
	@RequestMapping(value = "/{agentId}")
	public String index(@PathVariable String agentId) {
		DetFormAgentDefine agent = detAgentDefineService.getById(agentId);
		String path = "/console/templates/det-form-agent/";
		// The view name is the agent's name appended to the template folder, so each agent's page
		// is resolved by its name.
		return new StringBuilder(path).append(agent.getName()).toString();
    }
	
	@RequestMapping(value = "/exposeAgent")
	public void exposeAgent(String agentIds, HttpServletRequest request, HttpServletResponse response) {
		try
		{
			String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
			String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddhhmmss");
			// The "detFormAgent_" prefix is part of the timestamped folder name, so the zip folder
			// is named like "detFormAgent_<timestamp>_zip" under the employee's tmp folder.
			String nowDate = new StringBuilder("detFormAgent_").append(dateFormat.format(new Date())).toString();
			String downloadPath = new StringBuilder(userTmp).append(File.separatorChar).append(nowDate).toString();
			String zipPath = new StringBuilder(userTmp).append(File.separatorChar).append(nowDate).append("_zip").toString();
			FileUtil.createDir(userTmp);
			FileUtil.createDir(downloadPath);
			FileUtil.createDir(zipPath);
			
			// agentIds must be a JSON array of agent ids.
			JSONArray agentIdsJson = JSONArray.parseArray(agentIds);
			detAgentDefineService.export(agentIdsJson,downloadPath);
			downLoadFile(request, response, downloadPath, zipPath,nowDate, userTmp);
		} catch(Exception e){
			// Errors are only logged; nothing is written to the response, so the client gets no
			// download and no error message.
			LOG.error("子表单导出文件zip异常", e);
		}
	}
}
