/*
 * Serves the organization console: a view, the organization tree, a parent-picker tree, a
 * department tree, a state preset for the edit form, save, delete, and a lookup of an
 * organization's administrative area. It uses three services. The organization service does most
 * of the work, the member service blocks deleting an organization that still has people, and the
 * area service resolves the area an organization points to. Save and delete catch exceptions into
 * the returned map, while the tree and lookup methods let exceptions reach Spring. The session
 * attribute _currUserName fills creator and updater on save.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgAdministrativeArea;
import com.taldelor.smartforms.entity.OrgOrganization;
import com.taldelor.smartforms.entity.OrganizationMember;
import com.taldelor.smartforms.service.OrgAdministrativeAreaService;
import com.taldelor.smartforms.service.OrgOrganizationService;
import com.taldelor.smartforms.service.OrganizetMemberService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 机构Controller
 * 
 * 
 */
@Controller
@RequestMapping("/console/organize")
public class OrgOrganizationController extends BaseWebController {
	@Autowired
	private OrgOrganizationService orgOrganizationService;
	
	@Autowired
	private OrganizetMemberService organizetMemberService;
	
	@Autowired
	private OrgAdministrativeAreaService orgAdministrativeAreaService;

	/**
	 * 机构展示界面
	 * 
	 * @return  /console/organize/index
	 */
	@RequestMapping("/index")
	public String index() {
		
		return "/console/organize/index";
	}

	/**
	 * 机构树
	 * 
	 * @return List<JSONObject>
	 */
	@RequestMapping("/shows")
	@ResponseBody
	public List<JSONObject> shows() {
		List<JSONObject> OrgOrganization = orgOrganizationService.shows();
		return OrgOrganization;
	}

	/**
	 * 新增时用于选择上级机构
	 * 
	 * @param id
	 *            上级菜单id
	 * @param type
	 *            类型(0：父,1：子,2：兄弟)
	 * @return 上级机构树
	 */
	@RequestMapping("/parentOrganize.action")
	@ResponseBody
	public List<Map<String, Object>> parentOrganize(String id,
			String type) {
		// The id and type are passed to the service unchanged.
		List<Map<String, Object>> map = orgOrganizationService
				.getParentMenuItemTree(id, type);
		return map;
	}

	/**
	 * 获取停用启用判断
	 * @param districtId
	 * @param parentId
	 * @return states 1：启用 2：停用 3:停用 -1：状态异常
	 */
	@RequestMapping("/getStarStop")
	@ResponseBody
	public Map<String,Object> getStarStop(String districtId,String parentId ) {
		 Map<String,Object> result = new HashMap<>();//-1 状态异常 1:启用 2:禁用 3:禁用
		
		 // Uses the same codes as the area form. Adding under parent "0" gives 1. Adding under an
		 // existing organization gives 1 when its states flag is false and 2 when it is true, and
		 // a missing parent gives -1. Editing a top-level organization gives 3 when it has
		 // sub-organizations, otherwise 1.
		 if(StringUtils.isEmpty(districtId)){//添加 id为空
			if ( "0".equals(parentId)) { //一级菜单
				result.put("states",1);
			} else {//二级 三级菜单 根据父级
				OrgOrganization organize = orgOrganizationService.findById(parentId);
				if(organize != null){
					int states = organize.getStates() == false ? 1 : 2;
					result.put("states",states);
				}else{
					result.put("states",-1);
				}
			}
		}else{
			if ( "0".equals(parentId)) { //父亲是顶级
				List<OrgOrganization> organize = orgOrganizationService.getSubOrganizeInfo(districtId);
				if( organize.size() > 0){
					result.put("states",3);
				}else{
					result.put("states",1);
				}
			} else {//根据父级ID
				OrgOrganization organize = orgOrganizationService.findById(parentId);
				if(organize != null){
					int states = organize.getStates() == false ? 1 : 2;
					result.put("states",states);
				}else{
					result.put("states",-1);
				}
			}
		}
		return result;
	}
	/**
	 *新增机构
	 * 
	 * @param orgOrganization
	 *            添加/编辑
	 * @return 成功与否
	 */
	@RequestMapping("/add")
	@ResponseBody
	public Map<String,Object> add(OrgOrganization orgOrganization ) {
		Map<String, Object> results = new HashMap<>();
		try {			
			// Without a session user name the save still runs, with creator and updater left as
			// they arrived in the request.
			Object name = getSession().getAttribute("_currUserName");
			if (null != name) {
				//新增时设置创建人
				if (StringUtils.isEmpty(orgOrganization.getOrgNum())) {
					orgOrganization.setCreator(name.toString());					
				}
				//删除/修改时，设置修改人
				orgOrganization.setUpdateBy(name.toString());
			}
			// Exceptions are printed, then returned as state false with their message.
			orgOrganizationService.addOrganize(orgOrganization);
			results.put("state", true);
		} catch (Exception e) {
			e.printStackTrace();
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	/**
	 * 删除机构
	 * @param orgNum
	 *            机构编号
	 * @return 成功与否
	 */
	@RequestMapping("/del")
	@ResponseBody
	public Map<String,Object> del(String orgNum ) {
		Map<String, Object> result = new HashMap<>();
		try {
			 if (StringUtils.isNotBlank(orgNum) ) {
				 //判断机构是否有下属组织
				 List<OrgOrganization> organize = orgOrganizationService.getSubOrganizeInfo(orgNum); 
				 if (organize.size() > 0 ) {
						result.put("code", -1);
						result.put("msg", "机构下有下属组织单位，无法删除");	
				} else {
					//判断机构是否有人员
					List<OrganizationMember> organizationMember= organizetMemberService.findOrgOrganizationByOrgNum(orgNum);
					if(organizationMember.size() > 0){
						result.put("code", -1);
						result.put("msg", "机构下存在用户，无法删除");	
					}else{
						// Reached only when both lists are empty. Success is code 200, while
						// refusals, blank input and exceptions are all code -1.
						orgOrganizationService.del(orgOrganizationService.findById(orgNum));
						result.put("code", 200);
						result.put("msg", "删除成功");
					}
				}
			} else {
				result.put("code", -1);
				result.put("msg", "请选择要删除的区域");
			}
		} catch (Exception e) {
			result.put("code", -1);
			result.put("msg", e.getMessage());
		}
		return result;
	}
	
	
	
	/**
	 * 组织树
	 * 
	 * @return List<Map<String, Object>>
	 */
	@RequestMapping("/getOrgDepartmentTreeById")
	@ResponseBody
	public List<Map<String, Object>> getOrgDepartmentTreeById(String id,String deptCode) {
		List<Map<String, Object>> results = new ArrayList<>();
		// The service's result replaces the empty list created above.
		results = orgOrganizationService.getOrgDepartmentTreeById(id,deptCode);
		return results;
	}
	
	/**
	 * 获取机构所属行政区域
	 * @param orgNum
	 * @return 行政区域信息
	 */
	@RequestMapping("/getAreaByOrgNum")
	@ResponseBody
	public OrgAdministrativeArea getAreaByOrgNum(String orgNum) {
		OrgOrganization organize = orgOrganizationService.findById(orgNum);
		// An unknown organization number returns null before any area lookup is made.
		if (organize == null) {
			return null;
		}
		// The area is looked up by the area number stored on the organization.
		OrgAdministrativeArea area = orgAdministrativeAreaService.findById(organize.getAdminAreaNum());
		return area;
	}
	
}
