/*
 * Serves the department-member console: two views, a paged member query, and endpoints that add
 * employees to a department or remove them. Each JSON endpoint passes its request parameters
 * straight to the department-member service. It wraps the outcome in a map with a boolean state
 * and puts the exception message under msg on failure. Every failure is also logged, with the same
 * log text for all three endpoints.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.service.OrgDeptMemberService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 部门成员控制层
 * (OrgDeptMemberController)
 */
@Controller
@RequestMapping("/console/orgDept/member")
public class OrgDeptMemberController extends BaseWebController{
	private static final Logger LOGGER = LoggerFactory.getLogger(OrgDeptMemberController.class);
		
	@Autowired
	private OrgDeptMemberService orgDeptMemberService;
	
	
	@RequestMapping(value = "/index")
	public String index() {
		return "/console/department/member/index";
	}
	
	/**
	 *查看部门成员
	 * @param deptId 部门Id
	 * @return
	 */
	@RequestMapping(value = "/deptEmpView")
	public ModelAndView deptEmpView(String deptId) {
		// The department id is placed in the model so the member view can ask for that
		// department's members.
		ModelAndView view = new ModelAndView();
		view.setViewName("/console/department/member/deptEmployees");
		view.addObject("deptId", deptId);
		return view;
	}	
	
	/**
	 *查看部门成员
	 * @param page
	 * @param rows
	 * @param deptId 部门Id
	 * @param name
	 * @return
	 */
	@RequestMapping(value = "/deptMember")
	@ResponseBody
	public Map<String,Object> deptMember(Integer page, Integer rows,String deptId,String name) {
		Map<String, Object> result = new HashMap<>();
		try {
			// The service's map becomes the response and has state added to it. If the service
			// throws, the empty map created above is used instead.
			result = orgDeptMemberService.deptMember(page,rows,deptId,name);	
			result.put("state", true);
		} catch (Exception e) {
			LOGGER.error("获取部门成员出现异常", e);
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}
	/**
	 * 新增部门人员
	 * @return
	 */
	@RequestMapping(value = "/addDeptEmp")
	@ResponseBody
	public Map<String,Object> addDeptEmp(String empIds,String majorDept,String deptId) {
		Map<String, Object> result = new HashMap<>();
		try {
			// The current user's employee number from the base controller is passed as the last
			// argument. empIds is passed on as one string and is not split here.
			orgDeptMemberService.addDeptEmp(deptId,empIds,majorDept,getEmployeeNum());	
			result.put("state", true);
		} catch (Exception e) {
			LOGGER.error("获取部门成员出现异常", e);
			result.put("state", false);
			result.put("msg", e.getMessage());
		}		
		return result;
	}
	
	/**
	 * 移除
	 * @return
	 */
	@RequestMapping(value = "/removeDeptEmp")
	@ResponseBody
	public Map<String,Object> removeDeptEmp(String empIds,String deptId) {
		Map<String, Object> result = new HashMap<>();
		try {
			// Argument order matters here: deptId comes first, then empIds, which is the reverse
			// of this method's own parameters.
			orgDeptMemberService.deleteDeptEmp(deptId,empIds);	
			result.put("state", true);
		} catch (Exception e) {
			LOGGER.error("获取部门成员出现异常", e);
			result.put("state", false);
			result.put("msg", e.getMessage());
		}		
		return result;
	}
	

}
