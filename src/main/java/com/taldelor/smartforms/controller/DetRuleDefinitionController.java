/*
 * Serves the console pages and JSON endpoints for rule definitions. It provides a paged listing
 * filtered by type and name, role and department lookups for a rule number, saving a rule together
 * with its role and department lists, and bulk deletion. Each endpoint passes its work to
 * DetRuleDefinitionService. If the service throws, the exception is logged and the endpoint
 * returns a map with "state" false and the message under "msg".
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DetRuleDefinition;
import com.taldelor.smartforms.service.DetRuleDefinitionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/console/detRuleDefinition")
public class DetRuleDefinitionController extends BaseWebController {

	public static final Logger LOGGER = LoggerFactory.getLogger(DetRuleDefinitionController.class);

	@Autowired
	private DetRuleDefinitionService detRuleDefinitionService;

	@RequestMapping(value = "/index")
	public ModelAndView index() {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/console/rule/index");
		return modelAndView;
	}

	@RequestMapping(value = "/index/show")
	public ModelAndView index(String typeId) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/console/rule/show");
		modelAndView.addObject("typeId", typeId);
		return modelAndView;
	}

	@RequestMapping(value = "/findByPage")
	@ResponseBody
	public Map<String, Object> findByPage(Integer page, Integer rows, String typeId, String name) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			results = detRuleDefinitionService.findByPage(page, rows, typeId, name);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping(value = "/getRoles")
	@ResponseBody
	public Map<String, Object> getRoles(String roleName, String ruleNum) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			List<Map<String, Object>> detRuleTypes = detRuleDefinitionService.getRoles(roleName, ruleNum);
			results.put("state", true);
			results.put("data", detRuleTypes);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping(value = "/getDepts")
	@ResponseBody
	public Map<String, Object> getDepts(String deptName, String ruleNum) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			List<Map<String, Object>> getDepts = detRuleDefinitionService.getDepts(deptName, ruleNum);
			results.put("data", getDepts);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping(value = "createOrUpdate")
	@ResponseBody
	public Map<String, Object> createOrUpdate(DetRuleDefinition detRuleDefinition, @RequestParam("depts[]") List<String> depts, @RequestParam("roles[]") List<String> roles) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// Creator and updater come from the session attribute "_currUserName" rather than the
			// employee number; if the attribute is absent both are null, and a non-String value
			// fails the cast and is reported as state false.
			String userName = (String) this.getSession().getAttribute("_currUserName");
			detRuleDefinition.setCreator(userName);
			detRuleDefinition.setUpdateBy(userName);
			detRuleDefinitionService.createOrUpdate(detRuleDefinition, roles, depts);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping(value = "/delete")
	@ResponseBody
	public Map<String, Object> delete(@RequestParam("ruleNum[]") List<String> ruleNums) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			detRuleDefinitionService.delete(ruleNums);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
}
