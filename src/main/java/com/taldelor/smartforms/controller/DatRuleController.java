/*
 * Backs the data rule console: it returns the rule page view, pages rules for the current
 * employee, saves a rule with its conditions, lists a rule's conditions and deletes rules. The
 * save handler builds a DatRule from separate request fields and a JSON "data" payload. It then
 * picks create or update by whether ruleId is blank, passing both the rule and its condition list
 * to DatRuleService in one call. Failures come back as state false with the exception message.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.service.DatRuleConditionService;
import com.taldelor.smartforms.service.DatRuleService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.springframework.web.servlet.ModelAndView;

/**
 * 数据规则定义
 */
@Controller
@RequestMapping("/console/datRule")
public class DatRuleController extends BaseWebController {
	private final static Logger LOGGER = LoggerFactory.getLogger(DatRuleController.class);

	@Autowired
	private DatRuleService datRuleService;

	@Autowired
	private DatRuleConditionService datRuleConditionService;

	@RequestMapping("/index")
	public ModelAndView index(){
		ModelAndView view = new ModelAndView();
		view.setViewName("/console/datRule/index");
		return view;
	}

	@RequestMapping("/findByPage")
	public @ResponseBody Map<String, Object> findByPage(Integer page, Integer rows, String ruleName,
			HttpServletRequest request) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// Rules are paged for the current user's employee number, filtered by ruleName. On
			// failure, results stays the empty map and gets state and msg.
			results = datRuleService.shows(page, rows, getEmployeeNum(), ruleName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		// This runs after the try, so the request parameters are logged whether or not paging
		// failed.
		writeLog(request, "分页获取代理授权规则信息:page=" + page + ",rows=" + rows + ",ruleName=" + ruleName);
		return results;
	}

	
	@RequestMapping("/saveOrUpdate")
	public @ResponseBody Map<String, Object> saveOrUpdate(String ruleId,String ruleName,String ruleType,String isActivate,String effectTime,String invalidTime,String retrunType,String ruleProcess,String data){
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// Both dates must be in yyyy-MM-dd form. A missing or malformed value makes parse
			// throw, which ends in the catch with state false and nothing saved.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			DatRule datRule = new DatRule();
			datRule.setRuleId(ruleId);
			datRule.setRuleName(ruleName);
			datRule.setReturnType(retrunType);
			datRule.setIsActivate(isActivate);
			datRule.setStartTime(sdf.parse(effectTime));
			datRule.setEndTime(sdf.parse(invalidTime));
			datRule.setRuleType(ruleType);
			// The creator is set to the current employee on both create and update.
			datRule.setCreator(getEmployeeNum());
			// A blank ruleProcess gives edit mode STD and leaves the process unset. A non-blank
			// one is stored and sets the mode to ADV.
			if (StringUtils.isBlank(ruleProcess)) {
				datRule.setEditMode("STD");
			}else {
				datRule.setRuleProcess(ruleProcess);
				datRule.setEditMode("ADV");
			}
			List<DatRuleCondition> datRuleConditions = new ArrayList<>();
			// data must be a JSON object whose "rows" array holds one object per condition. Each
			// object is re-serialised and bound to DatRuleCondition by field name. A missing array
			// or a non-object element throws into the catch.
			JSONObject jsonData = JSONObject.parseObject(data);
			JSONArray rows = jsonData.getJSONArray("rows");
			
			for (Object tmp : rows) {
				JSONObject codition = (JSONObject) tmp;
				DatRuleCondition datRuleCondition = JSON.parseObject(codition.toJSONString(), DatRuleCondition.class);
				datRuleConditions.add(datRuleCondition);
			}
			
			if (StringUtils.isBlank(ruleId)) {
				datRuleService.create(datRule,datRuleConditions);
			}else {
				datRuleService.update(datRule,datRuleConditions);
			}
			results.put("state", true);
		} catch (Exception e) {
			e.printStackTrace();
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping("/getRuleConditions")
	public @ResponseBody Map<String, Object> getRuleConditions(String ruleId,HttpServletRequest request){
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			List<DatRuleCondition> datRuleConditions = datRuleConditionService.getRuleConditionStatusOn(ruleId);
			// On success the reply holds only total, the condition count, and rows, with no state
			// key.
			results.put("total", datRuleConditions.size());
			results.put("rows", datRuleConditions);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		writeLog(request, "获取数据规则的条件: ruleId="+ruleId);
		return results;
	}

	@RequestMapping("/deletDatRule")
	public @ResponseBody Map<String, Object> deletDatRule(HttpServletRequest request, @RequestParam(value = "ruleIds[]") List<String> ruleIds){
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			datRuleService.delete(ruleIds);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		writeLog(request, "删除数据规则:ruleIds="+JSON.toJSONString(ruleIds));
		return results;
	}

	/**
	 * Log entries from this controller go through here and are filed under the fixed category
	 * "wfAuthorizationRule" before the base class's three-argument writeLog is called.
	 */
	public void writeLog(HttpServletRequest request, String logmsg) {
		writeLog(request, "wfAuthorizationRule", logmsg);
	}
}
