/*
 * Exposes save and delete endpoints for rule conditions. Each passes the bound DatRuleCondition or
 * the id list to DatRuleConditionService and reports a map with a boolean "state", plus the
 * exception message under "msg" on failure.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.service.DatRuleConditionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 数据规则条件
 */
@Controller
@RequestMapping("/console/datRule/condition")
public class DatRuleConditionController extends BaseWebController{
	
	private final static Logger LOGGER = LoggerFactory.getLogger(DatRuleConditionController.class);
	
	@Autowired
	private DatRuleConditionService datRuleConditionService;
	
	
	@RequestMapping("/saveOrUpdate")
	public @ResponseBody Map<String,Object> saveOrUpdate(DatRuleCondition datRuleCondition){
		Map<String,Object> results = new HashMap<String,Object>();
		try {
			// StringUtils.isBlank treats a null, empty or whitespace-only conditionId as absent,
			// so that condition is created. Any other id leads to an update.
			if (StringUtils.isBlank(datRuleCondition.getConditionId())) {
				datRuleConditionService.create(datRuleCondition);
			}else {
				datRuleConditionService.update(datRuleCondition);
			}
			results.put("state", true);
		} catch (Exception e) {
			e.printStackTrace();
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	@RequestMapping("/delDatRuleCondition")
	public @ResponseBody Map<String,Object> delDatRuleCondition(@RequestParam("conditionId[]") List<String> conditionIds){
		Map<String,Object> results = new HashMap<String,Object>();
		try {
			// Ids are read from the parameter named "conditionId[]". The full list goes to the
			// service in one call, and any exception it raises becomes state false.
			datRuleConditionService.delete(conditionIds);
			results.put("state", true);
		}catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
}
