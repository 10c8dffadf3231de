/*
 * Serves the console pages and JSON endpoints for stored Groovy scripts: listing, saving, editing
 * the source, deleting, exporting as a download, and running scripts through GroovyEngineService.
 * Storage and export are delegated to DetGroovyScriptService. The JSON endpoints return a map with
 * a boolean "state" and, on failure, the exception message under "msg". The detail page shows the
 * stored source or, if there is none, a FreeMarker skeleton built from the class name and the
 * parameter list that getReflectionParms picks for the script type. Export fills a per-user
 * temporary folder under the web root and then hands it to downLoadFile.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetGroovyScript;
import com.taldelor.smartforms.service.DetGroovyScriptService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.FreeMarkUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/console/detGroovy")
public class DetGroovyScriptController extends BaseWebController {

	public static final Logger LOG = LoggerFactory.getLogger(DetGroovyScriptController.class);

	@Autowired
	private DetGroovyScriptService detGroovyScriptService;
	
	@Autowired
	private GroovyEngineService groovyEngineService;

	@RequestMapping(value = "/index")
	public ModelAndView appIndex(String type) {
		ModelAndView model = new ModelAndView("/console/detGroovy/index");
		return model;
	}

	@RequestMapping(value = "/save")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(DetGroovyScript detGroovy, HttpServletRequest request) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			detGroovy.setCreator(this.getEmployeeNum());
			detGroovy.setUpdateBy(this.getEmployeeNum());
			String groovyId = detGroovyScriptService.save(detGroovy);
			results.put("state", true);
			results.put("groovyId", groovyId);
		} catch (Exception e) {
			LOG.error("保存groovy脚本文件异常",e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping(value = "/shows")
	@ResponseBody
	public Map<String, Object> shows(Integer page, Integer rows, String className, String type, String description) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// On success the service's own map is returned with "state" added to it; on failure
			// the empty map created above is returned with only "state" and "msg".
			results = detGroovyScriptService.shows(page, rows, className, type, description);
			results.put("state", true);
		} catch (Exception e) {
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	/**
	 * The pattern matches any single segment under /console/detGroovy, so Spring prefers the
	 * literal mappings such as /index, /save or /shows over it.
	 */
	@RequestMapping(value = "/{groovyId}")
	public ModelAndView detail(@PathVariable String groovyId) {
		ModelAndView view = new ModelAndView();
		String template = "";
		view.addObject("groovyId", groovyId);
		DetGroovyScript detGroovyScript = detGroovyScriptService.detail(groovyId);
		view.setViewName("/console/detGroovy/detail");
		view.addObject("detGroovyScript", detGroovyScript);
		// If no record is found, the view gets a null detGroovyScript and no "template" attribute.
		if (detGroovyScript != null) {
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("className", detGroovyScript.getClassName());
			dataMap.put("params", this.getReflectionParms(detGroovyScript.getGroovyType()));
			String groovyScript = detGroovyScript.getGroovyScript();
			// With no stored source, the page shows a skeleton rendered from
			// GroovyScriptTemplate.ftl with className, params and an empty groovyScript; otherwise
			// the stored text is shown unchanged.
			if (groovyScript == null) {
				dataMap.put("groovyScript", groovyScript == null ? "" : groovyScript);
				FreeMarkUtil fmu = new FreeMarkUtil();
				template = fmu.getHtml("GroovyScriptTemplate.ftl", dataMap);
			}
			else{
				template = groovyScript;
			}
			view.addObject("template", template);
		}
		return view;
	}

	/**
	 * Maps a script type to the parameter-list text declared in the generated skeleton. Matching
	 * is exact and case-sensitive: "Owner" yields "String customRuleParams,String documentId",
	 * while "owner", null or an unknown type yields "". The mixed casing of the keys ("form" and
	 * "agent" beside "TaskEm") must be matched exactly by callers.
	 */
	public String getReflectionParms(String type) {
		String params = "";
		if ("form".equals(type)) {
			params = "String documentId,JSONObject jsoParams,HttpServletRequest request";
		} else if ("Owner".equals(type)) {
			params = "String customRuleParams,String documentId";
		} else if ("TaskEm".equals(type)) {
			params = "String account, String password,String address, String title, String content";
		} else if ("InstEvent".equals(type)) {
			params = "WebApplicationContext wac, String documentId,HttpServletRequest request, String instanceId, String taskId";
		} else if ("InstEventApi".equals(type)) {
			params = "Cookie cookie, String documentId,String instanceId, String taskId";
		} else if ("PushMsg".equals(type)) {
			params = "HttpServletRequest request, String msgId,String msgType, String instanceId, String taskId, BpmOriginalPushMsg pushMsgBody";
		} else if ("CommitDelay".equals(type)) {
			params = "String documentId, String taskId";
		} else if ("Rollback".equals(type)) {
			params = "String taskId, String documentId, List<Map<String, Object>> rollbackList";
		} else if ("CustomTag".equals(type)) {
			params = "WebApplicationContext wc, String documentId,HttpServletRequest request, String param";
		} else if ("agent".equals(type)) {
			params = "HttpServletRequest request, HttpServletResponse response, String currentEmpId";
		} else if ("BpmAuditRecDataset".equals(type)) {
			params = "WebApplicationContext wac, HttpServletRequest request, String documentId";
		} else if ("QueryCommitTask".equals(type)) {
			params = "HttpServletRequest request, String appId, String documentId, String instanceId, String taskId, MultiValueMap<String, String> parameters";
		} else if ("TableV2RowRender".equals(type)) {
			params = "HttpServletRequest request, String documentId, String tableId, org.jsoup.select.Elements rowElm, Map<String, Object> rowData, int rowIndex";
		}
		return params;
	}

	@RequestMapping(value = "/update")
	@ResponseBody
	public Map<String, Object> update(String groovyId, String groovyScript) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			detGroovyScriptService.update(groovyId, groovyScript);
			results.put("state", true);
		} catch (Exception e) {
			LOG.error("保存groovy脚本文件异常",e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping(value = "/deletGroovy")
	@ResponseBody
	public Map<String, Object> deletGroovy(HttpServletRequest request, @RequestParam("groovyIds[]") List<String> groovyIds) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			detGroovyScriptService.delete(groovyIds);
			results.put("state", true);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping(value = "/execute")
	@ResponseBody
	public Map<String, Object> execute(HttpServletRequest request, String className) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			groovyEngineService.execute(className, "request", request);
			results.put("state", true);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping(value = "/export")
	public String export(HttpServletRequest request, HttpServletResponse response, String groovyIds) {
		try {
			JSONArray groovyIdsObj = JSONArray.parseArray(groovyIds);
			String path = new StringBuilder().append(request.getSession().getServletContext().getRealPath("/")).append("tmp").toString();
			FileUtil.createDir(path);
			// Colons in the employee number become underscores because the value is used as a
			// folder name, so "ad:12" gives <webroot>/tmp/ad_12.
			String userTmp = new StringBuilder().append(path).append(File.separatorChar).append(this.getEmployeeNum().replaceAll(":", "_")).toString();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
			String nowDate = new StringBuilder().append("detGroovy_").append(dateFormat.format(new Date())).toString();
			String downloadPath = new StringBuilder().append(userTmp).append(File.separatorChar).append(nowDate).toString();
			String zipPath = new StringBuilder().append(userTmp).append(File.separatorChar).append(nowDate).append("_zip").toString();
			// The user folder is created before its two subfolders: "detGroovy_<timestamp>"
			// receives the exported files and the sibling "…_zip" folder is passed to downLoadFile
			// with them.
			FileUtil.createDir(userTmp);
			FileUtil.createDir(downloadPath);
			FileUtil.createDir(zipPath);
			detGroovyScriptService.export(downloadPath, groovyIdsObj);
			this.downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
		} catch (Exception e) {
			LOG.error("导出groovy脚本信息异常",e);
			request.setAttribute("error", e);
			return "/console/error";
		}
		return null;
	}
	
	@RequestMapping(value = "/agent/{className}")
	@ResponseBody
	public Map<String, Object> agent(HttpServletRequest request, HttpServletResponse response, @PathVariable String className) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			Object data = groovyEngineService.execute(className, request, response, getEmployeeNum());
			results.put("state", true);
			results.put("data", data);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
}
