/*
 * Serves the relation console: a view, a paged search by name, save-or-update, and batch delete,
 * each recorded through writeLog. In the search, save and delete endpoints the log entry is
 * written only after the service call returns, so a failed call leaves no entry. Save and delete
 * report a boolean state plus the exception message. The paged search returns an empty map when
 * the service throws.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.OrgRelation;
import com.taldelor.smartforms.service.OrgRelationService;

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

/**
 * 关系信息Controller
 * 
 * 
 */
@Controller
@RequestMapping("/console/relat")
public class OrgRelationController extends BaseWebController {

	public static final Logger LOGGER = LoggerFactory.getLogger(OrgRelationController.class);
	@Autowired
	private OrgRelationService relatService;

	/**
	 * 关系界面
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping("/index")
	public String index(HttpServletRequest request) {
		writeLog(request, "关系信息界面");
		return "/console/relat/index";
	}

	/**
	 * 分页获取关系信息
	 * @param page
	 * @param rows
	 * @param name 关系名称
	 * @return
	 */
	@RequestMapping("/shows")
	@ResponseBody
	public Map<String, Object> shows(Integer page, Integer rows, String name,HttpServletRequest request) {
		Map<String, Object> result = new HashMap<>();
		try {
			result = relatService.shows(page, rows, name);
			// Runs only when the service call returned, so failed searches are not logged.
			writeLog(request, "分页获取角色信息,page=" + page + ",rows=" + rows + "，name=" + name);
		} catch (Exception e) {
			LOGGER.error("分页获取角色信息发生异常！", e);
		}
		return result;
	}

	

	@RequestMapping("/saveOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(OrgRelation orgRela,HttpServletRequest request) {
		Map<String, Object> results = new HashMap<>();
		try {
			// The session value is cast to String. A missing attribute leaves userName null, so
			// creator and updater are stored as null.
			String userName = (String) this.getSession().getAttribute("_currUserName");
			// A blank relationId marks a new record, so create time and creator are set only then.
			// Update time and updater are set on every save.
			if (StringUtils.isBlank(orgRela.getRelationId())) {
				orgRela.setCreateTime(new Timestamp(System.currentTimeMillis()));
				orgRela.setCreator(userName);
			}
			orgRela.setUpdateBy(userName);
			orgRela.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			
			relatService.saveOrUpdate(orgRela);
			// The whole relation is serialized to JSON and included in the log text.
			writeLog(request, "新增或修改关系信息，orgRole=" + JSON.toJSONString(orgRela));
			results.put("state", true);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	/**
	 * 批量删除
	 * 
	 * @param request
	 * @param relationIds 关系Id
	 * @return
	 */
	@RequestMapping("/delete")
	@ResponseBody
	public Map<String, Object> delete(HttpServletRequest request, @RequestParam(value = "relationIds[]") List<String> relationIds) {
		Map<String, Object> results = new HashMap<>();
		try {
			// The ids come from repeated relationIds[] request parameters. The parameter is
			// required, so Spring rejects a request without it.
			relatService.delete(relationIds);
			writeLog(request,"批量删除关系信息，relationIds=" + JSON.toJSONString(relationIds));
			results.put("state", true);
		} catch (Exception e) {
			e.printStackTrace();
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	/**
	 * 写日志方法
	 * @param request
	 * @param logmsg
	 */
	public void writeLog(HttpServletRequest request, String logmsg) {
		// Delegates to the base controller's three-argument writeLog, passing the fixed tag orgact
		// as the middle argument.
		this.writeLog(request, "orgact", logmsg);
	}

}
