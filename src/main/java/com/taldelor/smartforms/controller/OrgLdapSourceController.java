/*
 * Serves the LDAP data-source settings console: a view, a paged listing, a save that stamps audit
 * fields, and a batch delete. Save and delete return a map with a boolean state and, on failure,
 * the exception message. The listing instead returns an empty map with no state key when the
 * service throws.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.OrgLdapSource;
import com.taldelor.smartforms.service.OrgLdapSourceService;

import java.sql.Timestamp;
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

/**
 * 数据源配置信息Controller
 * 
 * 
 */
@Controller
@RequestMapping("/console/orgLdapSource")
public class OrgLdapSourceController extends BaseWebController{
	private static final Logger LOGGER = LoggerFactory.getLogger(OrgLdapSourceController.class);
		
	@Autowired
	private OrgLdapSourceService orgLdapSourceService;
	
	/**
	 * ldap数据源界面
	 * 
	 */
	@RequestMapping("/index")
	public ModelAndView index() {
		ModelAndView view = new ModelAndView();
		view.setViewName("/console/ldapSource/index");
		return view;
	}

	/**
	 * 分页获取ldap数据源配置信息
	 * 
	 * @return 
	 */
	@RequestMapping("/shows")
	@ResponseBody
	public Map<String,Object> shows(Integer page, Integer rows) {
		Map<String, Object> result = new HashMap<>();
		try {
			// On exception the empty map created above is returned, so the caller gets {} rather
			// than an error flag.
			result = orgLdapSourceService.shows(page,rows);
		} catch (Exception e) {
			LOGGER.error("分页获取ldap数据源配置信息发生异常！", e);
		}
		return result;
	}	
	
	@RequestMapping("/saveOrUpdate")
	@ResponseBody
	public Map<String,Object> saveOrUpdate(OrgLdapSource orgLdapSource ) {
		Map<String, Object> results = new HashMap<>();
		try {
			// Create time and update time get the same timestamp, and creator and updater get the
			// same employee number. This happens on every call, whether the record is new or
			// edited.
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			orgLdapSource.setCreateTime(ts);	
			orgLdapSource.setUpdateTime(ts);
			orgLdapSource.setUpdateBy(getEmployeeNum());
			orgLdapSource.setCreator(getEmployeeNum());
			orgLdapSourceService.saveOrUpdate(orgLdapSource);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	/**
	 * 批量删除
	 * 
	 * @param orgLdapIds ldap数据源Id
	 * @return
	 */
	@RequestMapping("delete")
	@ResponseBody
	public Map<String,Object> delete(@RequestParam(value = "orgLdapIds[]") List<String> orgLdapIds) {
		Map<String, Object> results = new HashMap<>();
		try {
			// The ids are bound from repeated request parameters named orgLdapIds[]. Because the
			// parameter is required, Spring rejects a request without it before this method runs.
			orgLdapSourceService.delete(orgLdapIds);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error("删除ldap数据源异常",e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}	
}
