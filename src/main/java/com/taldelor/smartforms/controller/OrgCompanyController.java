/*
 * Spring MVC controller under /console/orgCompany that serves the company page, a paged company
 * listing, saving of a company, and a flat company list shaped for a tree widget. Handlers
 * delegate the data work to OrgCompanyService and return a map or JSON array. The page, listing
 * and save handlers record an activity entry through writeLog. Listing and saving failures come
 * back as state false plus the exception message instead of propagating.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgCompany;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.OrgCompanyService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 公司信息Controller
 * 
 * 
 */
@Controller
@RequestMapping("/console/orgCompany")
public class OrgCompanyController extends BaseWebController {
	@Autowired
	private OrgCompanyService orgCompanyService;

	/**
	 * 公司信息
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping("/index")
	public String index(HttpServletRequest request) {
		writeLog(request, "公司信息界面");
		return "/console/company/index";
	}

	/**
	 * 获取公司信息
	 * @param page
	 * @param rows
	 * @param name
	 * @param request
	 * @return
	 */
	@RequestMapping("/shows")
	@ResponseBody
	public Map<String, Object> shows(Integer page, Integer rows, String name,	HttpServletRequest request) {
		Map<String, Object> result = new HashMap<>();
		try {
			result = orgCompanyService.shows(page, rows, name);
			// The log entry is written only after the service call succeeds, so failed queries
			// leave no log.
			writeLog(request, "分页获取公司信息,page=" + page + ",rows=" + rows + "，name=" + name);
		} catch (Exception e) {
			e.printStackTrace();
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}
	
	/**
	 * 新增或修改公司信息，公司编码不能重复
	 * @param orgCompany
	 * @param request
	 * @return
	 */
	@RequestMapping("/saveOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(OrgCompany orgCompany, HttpServletRequest request) {
		Map<String, Object> results = new HashMap<>();
		try {
			orgCompanyService.saveOrUpdate(orgCompany);
			results.put("state", true);
			// Reached only when the save did not throw, so only successful saves are logged.
			writeLog(request, "保存公司信息,companyCode=" + orgCompany.getCompanyCode());
		} catch (Exception e) {
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	/**
	 * 写日志方法
	 * @param request
	 * @param logmsg
	 */
	public void writeLog(HttpServletRequest request, String logmsg) {
		// Every entry from this controller goes to the base logger under the category "orgact".
		this.writeLog(request, "orgact", logmsg);
	}
	
	/**
	 * 获取公司树
	 * 
	 * @return
	 */
	@RequestMapping(value = "/getCompanyTree", produces = { "application/json;charset=UTF-8" })
	@ResponseBody
	public JSONArray getCompanyTree() {
		// Fetched outside the try, so a failure here propagates instead of yielding an empty
		// array.
		List<OrgCompany> list = orgCompanyService.getAllCompany();
		String CompanyName = "";
		String CompanyNum = "";
		JSONArray jsonArray = new JSONArray();
		try {
			for (OrgCompany company : list) {
				JSONObject obj = new JSONObject();
				
				CompanyNum = company.getCompanyNum();
		        CompanyName = company.getCompanyNick();

				// Each node takes the company number as id and the nickname as text, with no
				// children, so the tree is one level deep.
				obj.put("id", CompanyNum);
				obj.put("text", CompanyName);
				obj.put("checkbox", true);
				jsonArray.add(obj);
			}
			return jsonArray;
		} catch (Exception e) {
			new SmartformsException(e);
		}
		// Returns whatever nodes were added before any failure.
		return jsonArray;
	}
}
