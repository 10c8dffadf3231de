/*
 * Exposes JSON endpoints under /console/systemMetaOwner that pass request parameters, together
 * with the caller's employee number from the base controller, to DatSystemMetaOwnerService and
 * wrap the outcome in a map. The JSON handlers log any caught error and answer with state=false
 * plus msg taken from the exception. createOrUpdate, getOwnersData and verification add state=true
 * on success, while findByPage does not. index only returns the view name of the page.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DatSystemMetaOwnerService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/console/systemMetaOwner")
public class DatSystemMetaOwnerController extends BaseWebController{

	private static final Logger LOGGER = LoggerFactory
			.getLogger(DatSystemMetaOwnerController.class);

	@Autowired
	private DatSystemMetaOwnerService ownerService;

	@RequestMapping("/createOrUpdate")
	@ResponseBody
	public Map<String, Object> createOrUpdate(String owners_people_value_num,
			String owners_role_value_num, String metaCataId) {
		// Carries only the state flag and, on failure, msg; nothing returned by the service is
		// sent back here.
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// Only SmartformsException is caught, so any other exception propagates out of the
			// handler.
			ownerService.create(getEmployeeNum(), owners_people_value_num,
					owners_role_value_num, metaCataId);
			results.put("state", true);
		} catch (SmartformsException e) {
			LOGGER.error("新建或更新系统元数据管理员时出现错误：", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping("/getOwnersData")
	@ResponseBody
	public Map<String, Object> getOwnersData(String cataId) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// The service's map becomes the response; if the call throws, results is still the
			// empty map created above, so the error reply holds only state and msg.
			results = ownerService.getOwnersData(cataId);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error("获取已授权的系统元数据时出现错误：", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping("/verification")
	@ResponseBody
	public Map<String, Object> verification(String metaType) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// The employee number is passed alongside metaType so the service can check the
			// caller's identity for that type.
			results = ownerService.verification(metaType, getEmployeeNum());
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error("验证身份时出现错误：", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping("/findByPage")
	@ResponseBody
	public Map<String, Object> findByPage(Integer page, Integer rows,
			String metaName, String metaType) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// On success the service's map is returned unchanged, with no state key added; only
			// SmartformsException is turned into state=false.
			results = ownerService.findByPage(page, rows, metaName, metaType,
					getEmployeeNum(), getEmployeeName());
		} catch (SmartformsException e) {
			LOGGER.error("获取已授权的系统元数据分页信息时出现错误：", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping("/index")
	public String index() {
		return "/console/datSystemMeta/systemMetaOwner";
	}
}
