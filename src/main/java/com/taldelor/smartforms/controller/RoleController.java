/*
 * Spring MVC controller under /console/role that serves the role management pages and the JSON
 * endpoints they call. Page handlers return view names or a ModelAndView filled with roles from
 * OrgRoleService. Data handlers delegate to that service and return either its paging result or a
 * map with a boolean "state" and, on failure, "msg". Exceptions are caught inside the JSON
 * handlers rather than propagated. Most handlers record an action through writeLog.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.service.OrgRoleService;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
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
 * 系统角色管理
 *
 */
@Controller
@RequestMapping("/console/role")
public class RoleController extends BaseWebController{
	public static final Logger LOGGER = LoggerFactory.getLogger(RoleController.class);

	@Autowired
	private OrgRoleService roleService;

	@RequestMapping(value="/index")
	public String index() {
		writeLog("角色信息界面");
		return "/console/roles/index";
	}

	@RequestMapping(value="/tag/index")
	public ModelAndView tagIndex() {
		ModelAndView modelAndView = new ModelAndView();
		List<OrgRole> roles = this.roleService.getAllRole();
		String roleOption = "";
		// Concatenates one option element per role into a single HTML string, which stays empty
		// when there are no roles.
		for(OrgRole role : roles) {
			// Both the value and the label are HTML-escaped so that a role number or name
			// containing quotes or angle brackets cannot break the markup of the option list.
			roleOption += "<option value=\"" + StringEscapeUtils.escapeHtml4(role.getRoleNum()) + "\">"
					+ StringEscapeUtils.escapeHtml4(role.getRoleName()) + "</option>";
		}

		modelAndView.addObject("roles", roleOption);
		modelAndView.setViewName("/console/tag/role/index");
		return modelAndView;
	}

	@ResponseBody
	@RequestMapping(value="/shows")
	public Map<String, Object> shows(Integer page, Integer rows, String name){
		Map<String, Object> result = new HashMap<>();
		try {
			// If the service throws, the empty map created above is returned and no log entry is
			// written.
			result = roleService.shows(page, rows, name);
			writeLog("分页获取角色信息,page="+page+",rows="+rows+"，name="+name);
		} catch(Exception e) {
			LOGGER.error("分页获取角色信息发生异常！", e);
		}
		return result;
	}

	@ResponseBody
	@RequestMapping("/saveOrUpdate")
	public Map<String, Object> saveOrUpdate(OrgRole orgRole) {
		Map<String, Object> results = new HashMap<>();
		try {
			// The current user name is read from the session attribute "_currUserName" and is used
			// for the creator and updater fields.
			String userName = (String) getSession().getAttribute("_currUserName");

			// A blank roleNum marks a new role, so only then are the creation time and creator
			// set. An existing role keeps whatever creation fields it arrived with.
			if(StringUtils.isBlank(orgRole.getRoleNum())){
				orgRole.setCreateTime(new Timestamp(System.currentTimeMillis()));
				orgRole.setCreator(userName);
			}
			// The updater and update time are overwritten on every save, whether the role is new
			// or existing.
			orgRole.setUpdateBy(userName);
			orgRole.setUpdateTime(new Timestamp(System.currentTimeMillis()));

			this.roleService.saveOrUpdate(orgRole);
			writeLog("新增或修改角色信息，orgRole="+ JSON.toJSONString(orgRole));
			results.put("state", true);
		}catch(Exception e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
			// Failure is reported to the caller as state=false with the exception message rather
			// than as an HTTP error.
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@ResponseBody
	@RequestMapping("delete")
	public Map<String,Object> delete(@RequestParam("roleIds[]")List<String> roleIds) {
		Map<String, Object> results = new HashMap<>();
		try {
			this.roleService.delete(roleIds);
			writeLog("批量删除角色信息，roleIds="+JSON.toJSONString(roleIds));
			results.put("state", true);
		}catch(Exception e) {
			e.printStackTrace();
			results.put("state", false);
			results.put("msg", e.getMessage());
		}

		return results;
	}

	@RequestMapping(value = {"/user/index"})
	public String userRole() {
		return "/console/roles/user/index";
	}

	@ResponseBody
	@RequestMapping(value={"/orgRoleTree.action"})
	public List<Map<String, Object>> getOrgRoleTree() {
		List<Map<String, Object>> map = this.roleService.getOrgRoleTree();
		writeLog("获取所有的角色信息树形图展示");
		return map;
	}

	@RequestMapping(value={"/user/dataView"})
	public ModelAndView dataView(String roleId) {
		ModelAndView model = new ModelAndView("/console/roles/user/dataGrid");
		model.addObject("roleId", roleId);
		writeLog("角色用户界面,roleId="+ roleId);
		return model;
	}

	@ResponseBody
	@RequestMapping(value = {"/user/shows"})
	public Map<String, Object> shows(Integer page, Integer rows, String name, String roleId) {
		Map<String, Object> results = new HashMap<>();
		try {
			results = this.roleService.roleUsers(page, rows, name, roleId);
			writeLog("分页查询角色的用户信息，page="+page+"，rows="+rows+",name="+name+",roleId="+roleId);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	@RequestMapping(value={"/selectRoleView"})
	public ModelAndView selectRoleView() {
		ModelAndView view = new ModelAndView();
		view.setViewName("/console/roles/selectRole");
		List<OrgRole> roles = this.roleService.getAllRole();
		view.addObject("role", roles);
		return view;
	}

	/**
	 * Forwards to the inherited two-argument writeLog with the fixed category "orgact" used
	 * throughout this controller.
	 */
	public void writeLog(String logmsg){
		writeLog("orgact", logmsg);
	}

}
