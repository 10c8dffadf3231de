/*
 * Serves a permissions report: an entry page, JSON endpoints that return an employee's read and
 * approval permission trees and paged block-visibility and node-permission data, and an Excel
 * export. Each data endpoint uses the employee number stored in the Shiro session under
 * "_currUserNum" when empNum is empty, then delegates to AuthorizationReportService. The export
 * either uses rows posted by the client in data or, when data is empty or "[]", has exportData
 * call a service method chosen by name through reflection. It then passes the rows and a
 * column-name map to ExcelUtils together with the response.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.service.AuthorizationReportService;
import com.taldelor.smartforms.utils.ExcelUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

/**
 * @describe :权限报表
 */
@Controller
@RequestMapping(value = "/console/authorizationRreport")
public class AuthorizationReportController {
	private static final Logger LOG = LoggerFactory.getLogger(AuthorizationReportController.class);
	@Autowired
	private AuthorizationReportService authorizationReportService;

	/**
	 * @describe: 权限报表入口
	 */
	@RequestMapping(value = "/index")
	public ModelAndView index() {
		ModelAndView model = new ModelAndView();
		model.setViewName("/console/AuthorizationRreport/index");
		return model;
	}

	/**
	 * @describe:授权信息 阅读权限树
	 */
	@RequestMapping(value = "/getAppTree/byReadAuthorization")
	@ResponseBody
	public List<Map<String, Object>> getByReadAuthorization(String parentId, String empNum) {
		List<Map<String, Object>> data = new ArrayList<>();
		// The tree is built only for the root request with parentId "0"; any other parentId,
		// including null, yields an empty list.
		if("0".equals(parentId)) {
			if(StringUtils.isEmpty(empNum)) {
				// With no employee number given, the report is for the logged-in user taken from
				// the session.
				empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
			}
			data = authorizationReportService.getByReadAuthorization(empNum);
		}
		return data;
	}
	
	/**
	 * @describe:授权信息 审批权限树
	 */
	@RequestMapping(value = "/getAppTree/byWriteAuthorization")
	@ResponseBody
	public List<Map<String, Object>> getByWriteAuthorization(String parentId, String empNum) {
		List<Map<String, Object>> data = new ArrayList<>();
		if("0".equals(parentId)) {
			if(StringUtils.isEmpty(empNum)) {
				empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
			}
			data = authorizationReportService.getByWriteAuthorization(empNum);
		}
		return data;
	}
	
	/**
	 * @describe:授权信息 区块隐藏与显示信息-应用库入口
	 */
	@RequestMapping(value = "/getBizPanelByAppId")
	@ResponseBody
	public Map<String, Object> getBizPanelByAppId(String appId, String empNum, int page, int rows) {
		// page and rows are primitive int, so a request missing either cannot be bound and never
		// reaches this fallback.
		if(StringUtils.isEmpty(empNum)) {
			empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		}
		Map<String, Object> data = authorizationReportService.getBizPanelByAppId(appId, empNum, page, rows);
		return data;
	}
	
	/**
	 * @describe:授权信息 区块隐藏与显示信息-文档入口
	 */
	@RequestMapping(value = "/getBizPanelByFormId")
	@ResponseBody
	public Map<String, Object> getBizPanelByFormId(String formId, String empNum, int page, int rows) {
		if(StringUtils.isEmpty(empNum)) {
			empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		}
		Map<String, Object> data = authorizationReportService.getBizPanelByFormId(formId, empNum, page, rows);
		return data;
	}
	
	/**
	 * @describe:授权信息 节点权限信息-应用库入口
	 */
	@RequestMapping(value = "/getNodeByAppId")
	@ResponseBody
	public Map<String, Object> getNodeByAppId(String appId, String empNum, int page, int rows) {
		if(StringUtils.isEmpty(empNum)) {
			empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		}
		Map<String, Object> data = authorizationReportService.getNodeByAppId(appId, empNum, page, rows);
		return data;
	}
	
	/**
	 * @describe:授权信息 节点权限信息-文档入口
	 */
	@RequestMapping(value = "/getNodeByFormId")
	@ResponseBody
	public Map<String, Object> getNodeByFormId(String formId, String empNum, int page, int rows) {
		if(StringUtils.isEmpty(empNum)) {
			empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		}
		Map<String, Object> data = authorizationReportService.getNodeByFormId(formId, empNum, page, rows);
		return data;
	}

	/****************************************************** Excel导出 START **************************************************************************/
	/**
	 * @describe: Excel导出入口,未传数据时按method反射调用服务获取导出数据
	 */
	@RequestMapping(value = "/exportExcel")
	public void exportExcel(HttpServletRequest request, HttpServletResponse response, String empNum, String method, String id, String fileName, String columnNames, String data) {
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		// Client-supplied rows win; a null, empty or "[]" data value makes the server fetch the
		// rows itself.
		if(!"[]".equals(data) && !StringUtils.isEmpty(data) ) {
			JSONArray ja = new JSONArray(data);
			for(int i = 0; i < ja.length(); i++) {
				// Each array element is serialized again and parsed with fastjson into a Map,
				// giving the same row shape that the service methods return.
				Map m = JSON.parseObject(ja.getJSONObject(i).toString(), Map.class);
				datas.add(m);
			}
		}else {
			datas = exportData(empNum, method, id);
		}
		// Parsing into a LinkedHashMap keeps the key order of the JSON object, so the column order
		// the client sent is preserved.
		LinkedHashMap<String,String> columnNamesList = JSON.parseObject(columnNames, LinkedHashMap.class);
		new ExcelUtils<Map<String,Object>>().exportExcel(
			    response, //响应流请求
			    request, //请求
			    fileName, //excel标题  
				true, 
				datas, 
				null, 
				columnNamesList //列名映射
		);
	}
	
	/**
	 * 获取Excel导出数据
	 */
	private List<Map<String,Object>> exportData(String empNum, String method, String id){
		if(StringUtils.isEmpty(empNum)) {
			empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		}
		List<Map<String,Object>> datas = new ArrayList<>();
		// An empty method name skips the lookup and exports an empty list.
		if(!"".equals(method)) {
			WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();
			Class<?> clz = wac.getBean(AuthorizationReportService.class).getClass();
			try {
				Object obj = clz.newInstance();
				// The name must match a method declared on the bean's runtime class with the
				// signature (String, String, int, int), as getBizPanelByAppId or getNodeByFormId
				// have; for example method=getNodeByFormId with id set to a form id.
				Method m = obj.getClass().getDeclaredMethod(method,String.class,String.class,int.class,int.class);
				Map<String, Object> result = null;
				// The method is invoked on the Spring bean with id, empNum, and 0 for both page
				// and rows; the "rows" entry of the returned map becomes the export data.
				result = (Map<String, Object>) m.invoke((wac.getBean(AuthorizationReportService.class)), id, empNum, 0, 0);
				if(!result.isEmpty()) {
					datas = (List<Map<String, Object>>) result.get("rows");
				}
			}catch (Exception e) {
				LOG.error("区块阅读或审批权限信息通过反射类调用获取导出数据失败", e);
			}
		}
		return datas;
	}
	/****************************************************** Excel导出 END **************************************************************************/
}
