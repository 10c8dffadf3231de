/*
 * Serves the console page for ESB adapters and its JSON endpoints for paging, saving and
 * batch-deleting them. saveOrUpdate reads the raw parameter map and routes to save or update
 * depending on whether adapterId is blank. Both of those read each field as the first value of its
 * parameter and check the ESB id with EsbAdapterService.isExist before writing, taking audit names
 * from the Shiro session attribute _currUserName. Deletion first removes the ESB services tied to
 * each adapter's ESB id through EsbServiceService, then removes the adapters in one call.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.EsbAdapterInfo;
import com.taldelor.smartforms.service.EsbAdapterService;
import com.taldelor.smartforms.service.EsbServiceService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/esbAdapter")
public class EsbAdapterController {

	private static final Logger LOG = LoggerFactory.getLogger(EsbAdapterController.class);

	@Autowired
	private EsbAdapterService esbAdapterService;
	@Autowired
	private EsbServiceService esbServiceService;
	
	/**
	 * 
	 * 描述：跳转到 ESB 适配器页面
	 *
	 */
	@RequestMapping("/index")
	public ModelAndView index() {
		ModelAndView modelAndView = new ModelAndView();
		// Resolves to the adapter index page, with no model data added.
		modelAndView.setViewName("/console/esb/adapter/index");
		return modelAndView;
	}
	
	/**
	 * 
	 * 描述：展示页面
	 *
	 * @param page
	 * @param rows
	 * @return
	 */
	@RequestMapping("/shows")
	@ResponseBody
	public Map<String, Object> shows(Integer page, Integer rows, String adaperName) {

		// Paging and the name filter are left entirely to the service, and its map is returned as
		// is.
		return this.esbAdapterService.shows(page, rows, adaperName);
	}
	
	/**
	 * 
	 * 描述：保存或者更新，有Id是更新，没id是保存
	 *
	 * @param req
	 * @return
	 */
	@RequestMapping("/saveOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(HttpServletRequest req) {
		Map<String, String[]> param = req.getParameterMap();
		Map<String, Object> map = new HashMap<String, Object>();
		// The adapterId parameter must be present: a blank value means a new adapter, and any
		// other value is the id of the one to update.
		if (StringUtils.isBlank(param.get("adapterId")[0])) {
			map = save(param);
		} else {
			map = update(param);
		}
		return map;
	}
	
	/**
	 * 
	 * 描述：保存
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> save(Map<String, String[]> param) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Saving goes ahead only when isExist returns true for the submitted ESB id; otherwise
		// nothing is written and the reply says the adapter already exists.
		if (this.esbAdapterService.isExist(param.get("adapterEsbId")[0])) {
			String uname = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName");
			EsbAdapterInfo info = new EsbAdapterInfo();
			// The new id is the text adapterId: followed by a random UUID, so ids are generated
			// here rather than taken from the request.
			info.setAdapterId("adapterId:" + UUID.randomUUID());
			info.setAdapterEsbId(param.get("adapterEsbId")[0]);
			info.setAdapterExplain(param.get("adapterExplain")[0]);
			info.setAdapterName(param.get("adapterName")[0]);
			info.setAdapterUrl(param.get("adapterUrl")[0]);
			info.setApdapterPwd(param.get("apdapterPwd")[0]);
			info.setApdapterUserName(param.get("apdapterUserName")[0]);
			info.setCreator(uname);
			info.setUpdateBy(uname);
			// Creation and update times are both set to the current time when the adapter is first
			// saved.
			info.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			info.setCreateTime(new Timestamp(System.currentTimeMillis()));

			this.esbAdapterService.save(info);

			map.put("success", true);
			map.put("msg", "保存成功");
		} else {
			map.put("success", false);
			map.put("msg", "该适配器已存在");
		}
		return map;
	}

	/**
	 * 
	 * 描述：更新
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> update(Map<String, String[]> param) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The stored adapter is loaded first, so its creator and creation time are kept through
		// the update.
		EsbAdapterInfo info = this.esbAdapterService.findById(param.get("adapterId")[0]);
		// Keeping the same ESB id needs no check, while changing it requires isExist to return
		// true for the new one, the same test save uses.
		if (info.getAdapterEsbId().equals(param.get("adapterEsbId")[0])
				|| this.esbAdapterService.isExist(param.get("adapterEsbId")[0])) {
			String uname = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName");
			info.setAdapterEsbId(param.get("adapterEsbId")[0]);
			info.setAdapterExplain(param.get("adapterExplain")[0]);
			info.setAdapterName(param.get("adapterName")[0]);
			info.setAdapterUrl(param.get("adapterUrl")[0]);
			info.setApdapterPwd(param.get("apdapterPwd")[0]);
			info.setApdapterUserName(param.get("apdapterUserName")[0]);
			info.setUpdateBy(uname);
			info.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			this.esbAdapterService.update(info);

			map.put("success", true);
			map.put("msg", "更新成功");
		} else {
			map.put("success", false);
			map.put("msg", "该适配器已存在");
		}
		return map;
	}
	
	/**
	 * 
	 * 描述：批量删除
	 *
	 * @param adapterId
	 * @return
	 */
	@RequestMapping("/delete")
	@ResponseBody
	public Map<String, Object> delete(@RequestParam("adapterId[]") List<String> adapterId) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<EsbAdapterInfo> adapters = new ArrayList<>();
			// Each adapter is looked up before deletion so that its ESB id can be used to remove
			// the linked ESB services.
			for (String id : adapterId) {
				EsbAdapterInfo info = this.esbAdapterService.findById(id);
				this.esbServiceService.delete(info.getAdapterEsbId());
				adapters.add(info);
			}

			// Adapters are deleted in one call only after every service deletion in the loop has
			// succeeded, because an exception there skips this step.
			this.esbAdapterService.delete(adapters);

			// This endpoint reports with code 200 or -1 rather than the success flag used by
			// saveOrUpdate.
			map.put("code", 200);
			map.put("msg", "删除成功");
		} catch (Exception e) {
			LOG.error("批量删除适配器失败", e);
			map.put("code", -1);
			map.put("msg", e.getMessage());
		}
		return map;
	}
}
