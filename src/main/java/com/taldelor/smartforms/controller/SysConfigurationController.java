/*
 * Spring MVC controller under /console/sysConfiguration that shows, saves and tests the system
 * configuration stored under the name "syscfg". The index action loads the configuration map and
 * the registration fields into the view. The save action collects the posted form fields into a
 * JSON object, passes it to SysConfigurationService, then redirects back to index with a flash
 * message. The sendEmail action reads the SMTP settings from the same configuration, sends a test
 * mail, and returns state and msg as JSON.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.SysConfiguration;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.utils.MailUtil;

import java.util.HashMap;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/console/sysConfiguration")
public class SysConfigurationController extends BaseWebController {

	private static final Logger LOG = LoggerFactory.getLogger(SysConfigurationController.class);

	@Autowired
	private SysConfigurationService sysConfigurationService;

	/**
	 * 进入界面
	 * 
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/index")
	public ModelAndView index() throws Exception {
		ModelAndView mav = new ModelAndView();
		try {
			// The configuration map and the SysConfiguration entity are loaded separately; only
			// the entity supplies regCode and regOrgName.
			Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
			mav.setViewName("/console/config/index");
			mav.addObject("config", config);
			SysConfiguration syscfg = sysConfigurationService.loadByName("syscfg");
			String regCode = "";
			String regOrgName = "";
			if (syscfg != null) {
				// A null or blank value becomes "", so the view never receives null for either
				// field.
				regCode = StringUtils.isNotBlank(syscfg.getRegCode()) ? syscfg.getRegCode() : "";
				regOrgName = StringUtils.isNotBlank(syscfg.getRegOrgName()) ? syscfg.getRegOrgName() : "";
			}
			mav.addObject("regCode", regCode);
			mav.addObject("regOrgName", regOrgName);
		} catch (Exception e) {
			// On failure the exception is printed and the ModelAndView is returned as filled so
			// far.
			e.printStackTrace();
		}
		return mav;
	}

	@RequestMapping("/save")
	public String saveConfig(String regCode, String regOrgName, @RequestParam MultiValueMap<String, String> parameters,
			RedirectAttributes redirectAttributes) throws Exception {
		try {
			JSONObject params = new JSONObject();
			for (String key : parameters.keySet()) {
				// These two fields are skipped here because they reach the service as their own
				// arguments.
				if ("regCode".equalsIgnoreCase(key) || "regOrgName".equalsIgnoreCase(key)) {
					continue;
				}
				// Only the first value of each parameter is kept.
				String pval = (String) ((List) parameters.get(key)).get(0);
				// A blank value is stored as a single space, so "" is saved as " ".
				pval = StringUtils.isBlank(pval) ? " " : pval;
				params.put(key, pval);
			}
			// If the form has no cfgId, org.json's get throws, and the catch below sets "保存失败".
			sysConfigurationService.saveOrUpdate((String) params.get("cfgId"), params, "syscfg", getEmployeeName(),
					regCode, regOrgName);
			redirectAttributes.addFlashAttribute("msg", "保存成功");
			return "redirect:/console/sysConfiguration/index.action?id=success";
		} catch (Exception e) {
			LOG.error("保存系统配置信息发生异常！", e);
			redirectAttributes.addFlashAttribute("msg", "保存失败");
		}
		return "redirect:/console/sysConfiguration/index.action";
	}
	
	@RequestMapping(value = "/sendEmail")
	@ResponseBody
	public Map<String, Object> senEmail(String email) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
			// A missing configuration key makes toString throw, and that exception's message
			// becomes msg.
			String sentResult = MailUtil.sendMail(config.get("SMTPAddress").toString(), 
					config.get("port").toString(), 
					config.get("email").toString(), 
					config.get("account").toString(), 
					config.get("password").toString(), 
					email.trim(), 
					"智能表单邮件发送功能", 
					"只能表单平台邮件功能发送测试", 
					true, 
					false);
			JSONObject jsoResult = new JSONObject(sentResult);
			// optBoolean yields false when "success" is absent or not a boolean, so the send
			// counts as failed.
			Boolean bb = jsoResult.optBoolean("success");
			if (bb == null || !bb)
				throw new Exception("邮件发送失败，原因：\r\n" + jsoResult.optString("msg"));
			result.put("state", true);
			result.put("msg", "邮件发送成功！");
		} catch (Exception e) {
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}

}
