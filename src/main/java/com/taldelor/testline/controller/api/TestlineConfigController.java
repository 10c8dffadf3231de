/*
 * Serves a console page that shows the test-line configuration and takes form posts that save it.
 * The index method loads the configuration map from the service and hands it to a view. The
 * saveConfig method flattens the submitted parameters into a JSON object and stores it under the
 * cfgId value, together with the current employee name. It then redirects back to index with a
 * flash message.
 */
package com.taldelor.testline.controller.api;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.testline.service.TestlineConfigurationService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * 测试流程配置基础信息
 */
@Controller
@RequestMapping("/console/testlineConfiguration")
public class TestlineConfigController extends BaseWebController {

	private static final Logger LOG = LoggerFactory.getLogger(TestlineConfigController.class);

	@Autowired
	private TestlineConfigurationService testlineConfigurationService;

	/**
	 * 测试流程配置首页
	 * 
	 * @return 测试流程配置首页
	 */
	@RequestMapping("/index")
	public ModelAndView index() throws Exception {
		ModelAndView mav = new ModelAndView();
		// If the service throws, the error is logged and the ModelAndView is returned with no view
		// name or config set.
		try {
			Map<String, Object> config = testlineConfigurationService.getConfiguration();
			mav.setViewName("/testline/config/api/index");
			mav.addObject("config", config);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return mav;
	}

	/**
	 * 测试流程配置保存提交
	 * 
	 * @param regCode
	 * @param regOrgName
	 * @param parameters
	 * @param redirectAttributes
	 * @return 保存成功提示
	 */
	@RequestMapping(value = "/save")
	public String saveConfig(String regCode, String regOrgName, @RequestParam MultiValueMap<String, String> parameters,
			RedirectAttributes redirectAttributes) throws Exception {
		try {
			JSONObject params = new JSONObject();
			for (String key : parameters.keySet()) {
				// Only the first value of each parameter is kept, so later values of a repeated
				// key are dropped.
				String pval = parameters.get(key).get(0);
				// Blank values are stored as a single space, e.g. "" or "  " becomes " ".
				pval = StringUtils.isBlank(pval) ? " " : pval;
				params.put(key, pval);
			}
			// 存储配置
			testlineConfigurationService.saveOrUpdate((String)params.get("cfgId"), params, getEmployeeName());
			
			redirectAttributes.addFlashAttribute("msg", "保存成功");
			// Only the success redirect adds id=success; the failure redirect below leaves it out.
			return "redirect:/console/testlineConfiguration/index.action?id=success";
		} catch (Exception e) {
			LOG.error("保存系统配置信息发生异常！", e);
			redirectAttributes.addFlashAttribute("msg", "保存失败");
		}
		return "redirect:/console/testlineConfiguration/index.action";
	}
}
