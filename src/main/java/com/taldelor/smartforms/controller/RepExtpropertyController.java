/*
 * Spring MVC controller for the extended-property console page, exposing paged listing,
 * save-or-update, bulk delete and a generic execute endpoint as JSON responses. Each data endpoint
 * delegates to RepExtpropertyService or SmartCommonWs and turns exceptions into a response body
 * instead of letting them propagate. saveOrUpdate stamps audit fields from the current session
 * before saving.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.RepExtproperty;
import com.taldelor.smartforms.service.RepExtpropertyService;
import com.taldelor.smartforms.ws.common.ReturnObjStatus;
import com.taldelor.smartforms.ws.common.SmartCommonWs;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/console/reqExtprop")
public class RepExtpropertyController extends BaseWebController {
	public static final Logger LOGGER = LoggerFactory.getLogger(RepExtpropertyController.class);
	@Autowired
	private RepExtpropertyService repExtpropertyService;

	@RequestMapping("/index")
	public String index(HttpServletRequest request) {
		return "/console/reqExtprop/index";
	}

	@RequestMapping("/shows")
	@ResponseBody
	public Map<String, Object> shows(Integer page, Integer rows, String name, HttpServletRequest request) {
		Map<String, Object> result = new HashMap<>();
		try {
			// Any exception is only logged, so the client gets the empty map created above rather
			// than an error status.
			result = repExtpropertyService.shows(page, rows, name);
		} catch (Exception e) {
			LOGGER.error("分页获取角色信息发生异常！", e);
		}
		return result;
	}

	@RequestMapping("/saveOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(RepExtproperty repExtproperty, HttpServletRequest request) {
		Map<String, Object> results = new HashMap<>();
		try {
			// The session attribute is used as the audit user; if it is absent the audit fields
			// are set to null.
			String userName = (String) this.getSession().getAttribute("_currUserName");
			// A blank id marks a new record, so only then are creation time and creator set;
			// updates keep their stored values.
			if (StringUtils.isBlank(repExtproperty.getExtpropertyId())) {
				repExtproperty.setCreateTime(new Timestamp(System.currentTimeMillis()));
				repExtproperty.setCreator(userName);
			}
			repExtproperty.setUpdateBy(userName);
			repExtproperty.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			repExtpropertyService.saveOrUpdate(repExtproperty);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping("/delete")
	@ResponseBody
	public Map<String, Object> delete(HttpServletRequest request, @RequestParam(value = "extpropertyIds[]") List<String> extpropertyIds) {
		Map<String, Object> results = new HashMap<>();
		try {
			repExtpropertyService.delete(extpropertyIds);
			results.put("state", true);
		} catch (Exception e) {
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	@RequestMapping("/execute")
	@ResponseBody
	public JSONObject execute(String code,String username,String param) {
		JSONObject results = new JSONObject();
		try {
			SmartCommonWs ws=new SmartCommonWs();
			// The web-service result is a JSON string that is parsed back into an object, so a
			// non-JSON reply lands in the catch branch.
			String info=ws.execute(code, username, param);
			results=JSONObject.parseObject(info);
		} catch (Exception e) {
			// The failure status is serialized and reparsed so both branches return the same
			// JSONObject shape.
			results=JSONObject.parseObject(JSON.toJSONString(ReturnObjStatus.failure("执行统一restful api入口时异常:"+e.getMessage())));
		}
		return results;
	}

}
