/*
 * Spring MVC controller under /console/form/refresh that manages refresh-server configuration
 * records. It offers a list page, a paged listing, create or update stamped with the current
 * employee number, bulk delete, an endpoint that has the refresh service run initAllForm, and one
 * that has the template engine service rebuild templates from the request's ServletContext. Each
 * JSON endpoint answers with state and, on failure, the exception message in msg, after logging
 * the error.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DetFormRefreshServer;
import com.taldelor.smartforms.service.DetFormRefreshServerService;
import com.taldelor.smartforms.service.TemplateEngineService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 表单配置刷新接口
 */
@Controller
@RequestMapping("/console/form/refresh")
public class DetFormRefreshServerController extends BaseWebController {
	private static final Logger LOG = LoggerFactory.getLogger(DetFormRefreshServerController.class);

	@Autowired
	private DetFormRefreshServerService detFormRefreshServerService;

	@Autowired
	private TemplateEngineService templateEngineService;

	@RequestMapping("/index")
	public String index() {
		// The view name is returned as a plain string instead of a ModelAndView.
		return "/console/detFormRefresh/index";
	}


	/**
	 * 列表展现
	 */
	@RequestMapping("/findByPage")
	@ResponseBody
	public Map<String, Object> findByPage(Integer page, Integer rows) {
		Map<String, Object> results = new HashMap<>();

		try {
			// On success, the service's map is returned as is. On failure, the still-empty local
			// map gets state=false and msg, and the log entry uses the exception message as its
			// text.
			results = detFormRefreshServerService.shows(page, rows);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);

			results.put("state", false);
			results.put("msg", e.getMessage());
		}

		return results;
	}
	/**
	 * 创建或更新配置
	 */
	@RequestMapping("/createOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(DetFormRefreshServer detFormRefresh) {
		Map<String, Object> results = new HashMap<>();

		try {
			// Creator and updater are both set to the current employee on every call, for new and
			// existing records alike.
			detFormRefresh.setCreator(getEmployeeNum());
			detFormRefresh.setUpdateBy(getEmployeeNum());
			detFormRefreshServerService.createOrUpdate(detFormRefresh);
			results.put("state", true);

		} catch (Exception e) {
			LOG.error("创建或更新表单刷新服务器配置信息", e);

			results.put("state", false);
			results.put("msg", e.getMessage());
		}

		return results;
	}

	/**
	 * 删除配置信息
	 */
	@RequestMapping("/delete")
	@ResponseBody
	public Map<String, Object> delete(@RequestParam(value = "refreshIds[]") List<String> refreshIds) {
		Map<String, Object> results = new HashMap<>();

		try {
			// The ids come from the request parameter refreshIds[] and are passed to the service
			// as one list.
			detFormRefreshServerService.delete(refreshIds);
			results.put("state", true);
		} catch (Exception e) {
			LOG.error("删除表单刷新服务器配置信息异常", e);

			results.put("state", false);
			results.put("msg", e.getMessage());
		}

		return results;
	}

	/**
	 * 刷新所有的节点信息
	 */
	@RequestMapping("/initAllForm")
	@ResponseBody
	public Map<String, Object> initAllForm(HttpServletRequest request	) {
		Map<String, Object> results = new HashMap<>();

		try {

			// All the work is done by the service in one call; any exception it throws becomes
			// state=false with its message.
			detFormRefreshServerService.initAllForm();

			results.put("state", true);

		} catch (Exception e) {
			LOG.error("统一刷新所有服务器表单信息信息异常", e);

			results.put("state", false);
			results.put("msg", e.getMessage());
		}

		return results;
	}

	/**
	 * 初始化表单信息信息
	 */
	@RequestMapping("/initialized")
	@ResponseBody
	public Map<String, Object> initialized(HttpServletRequest request	) {
		Map<String, Object> results = new HashMap<>();

		try {

			// The ServletContext of the incoming request is what the template engine service
			// receives to rebuild templates.
			ServletContext servletContext = request.getServletContext();
			templateEngineService.templates(servletContext);
			// state=true only means templates() returned without throwing.
			results.put("state", true);

		} catch (Exception e) {
			LOG.error("始化表单信息信息异常", e);

			results.put("state", false);
			results.put("msg", e.getMessage());
		}

		return results;
	}
}
