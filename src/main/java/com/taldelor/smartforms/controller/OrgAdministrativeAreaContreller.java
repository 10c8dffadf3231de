/*
 * Serves the console's administrative-area pages: a view name for the page, a JSON tree of areas,
 * a tree for picking a parent, and endpoints that save an area, delete it and preview its enabled
 * state. Save and delete catch every exception and report it in the returned map instead of
 * throwing, so callers always get a JSON body. Delete also asks the organization service, because
 * an area that any organization is bound to must be kept. The session attribute _currUserName
 * supplies the creator and updater names on save.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgAdministrativeArea;
import com.taldelor.smartforms.entity.OrgOrganization;
import com.taldelor.smartforms.service.OrgAdministrativeAreaService;
import com.taldelor.smartforms.service.OrgOrganizationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 行政区域Contreller
 * 
 * 
 */
@Controller
@RequestMapping("/console/adminArea")
public class OrgAdministrativeAreaContreller extends BaseWebController {
	@Autowired
	private OrgAdministrativeAreaService orgAdministrativeAreaService;

	@Autowired
	private OrgOrganizationService orgOrganizationService;

	/**
	 * 行政区域界面
	 * 
	 * @return  /console/adminArea/index
	 */
	@RequestMapping("/index")
	public String index() {
		
		// Returned as a view name rather than a body, because this method has no @ResponseBody.
		return "/console/adminArea/index";
	}

	/**
	 * 行政区域树
	 * 
	 * @return List<JSONObject>
	 */
	@RequestMapping("/shows")
	@ResponseBody
	public List<JSONObject> shows() {
		List<JSONObject> orgDepartments = orgAdministrativeAreaService.shows();
		return orgDepartments;
	}

	/**
	 * 新增行政区域时用于选择上级菜单
	 * 
	 * @param id
	 *            上级菜单id
	 * @param type
	 *            类型(0：父,1：子,2：兄弟)
	 * @return 上级菜单树
	 */
	@RequestMapping("/parentOrgAdminArea.action")
	@ResponseBody
	public List<Map<String, Object>> parentOrgAdminArea(String id,
			String type) {
		// The id and type are passed to the service unchanged, and the service decides what each
		// type value means.
		List<Map<String, Object>> map = orgAdministrativeAreaService
				.getParentMenuItemTree(id, type);
		return map;
	}

	/**
	 *新增行政区域
	 * 
	 * @param orgAdministrativeArea
	 *            添加/编辑
	 * @return 成功与否
	 */
	@RequestMapping("/add")
	@ResponseBody
	public Map<String,Object> add(OrgAdministrativeArea orgAdministrativeArea ) {
		Map<String, Object> results = new HashMap<>();
		try {			
			// When the session holds no user name, neither creator nor updater is set, but the
			// save still goes ahead.
			Object name = getSession().getAttribute("_currUserName");
			if (null != name) {
				//新增时设置创建人
				if (StringUtils.isEmpty(orgAdministrativeArea.getAdminAreaNum())) {
					orgAdministrativeArea.setCreator(name.toString());					
				}
				//删除/修改时，设置修改人
				orgAdministrativeArea.setUpdateBy(name.toString());
			}
			// Any exception from the service becomes state false, with the exception's message
			// under msg.
			orgAdministrativeAreaService.addAdminArea(orgAdministrativeArea);
			results.put("state", true);
		} catch (Exception e) {
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	/**
	 * 获取停用启用判断
	 * @param districtId
	 * @param parentId
	 * @return states 1：启用 2：停用 3:停用 (没有启用) -1：状态异常
	 */
	@RequestMapping("/getStarStop")
	@ResponseBody
	public Map<String,Object> getStarStop(String districtId,String parentId ) {
		 Map<String,Object> result = new HashMap<>();//-1 状态异常 1:启用 2:禁用 3:禁用
		
		 // Returns the state code the form should preset. For example, adding (districtId empty)
		 // under parent "0" gives 1. Adding under an existing parent whose states flag is false
		 // gives 1, and true gives 2. A parent that cannot be found gives -1.
		 if(StringUtils.isEmpty(districtId)){//添加 id为空
			if ( "0".equals(parentId)) { //一级菜单
				result.put("states",1);
			} else {//二级 三级菜单 根据父级
				OrgAdministrativeArea area = orgAdministrativeAreaService.findById(parentId);
				if(area != null){
					int states = area.getStates() == false ? 1 : 2;
					result.put("states",states);
				}else{
					result.put("states",-1);
				}
			}
		}else{
			if ( "0".equals(parentId)) { //父亲是顶级
				// Editing a top-level area gives 3 if it has any sub-areas, otherwise 1.
				List<OrgAdministrativeArea> areas = orgAdministrativeAreaService.getSubAreaInfo(districtId);
				if( areas.size() > 0){
					result.put("states",3);
				}else{
					result.put("states",1);
				}
			} else {//根据父级ID
				OrgAdministrativeArea area = orgAdministrativeAreaService.findById(parentId);
				if(area != null){
					int states = area.getStates() == false ? 1 : 2;
					result.put("states",states);
				}else{
					result.put("states",-1);
				}
			}
		}
		return result;
	}
	/**
	 *删除行政区域
	 * 
	 * @param adminAreaNum
	 *            区域编号
	 * @return 成功与否
	 */
	@RequestMapping("/del")
	@ResponseBody
	public Map<String,Object> del(String adminAreaNum ) {
		Map<String, Object> result = new HashMap<>();
		try {
			 // Blank or whitespace-only numbers are rejected before any lookup is made.
			 if (StringUtils.isNotBlank(adminAreaNum) ) {
				 //判断区域是否有绑定机构
				 List<OrgOrganization> organize = orgOrganizationService.getInfoByAreaId(adminAreaNum);
				// The organization check runs first, so an area with both bound organizations and
				// sub-areas reports only the organization message.
				if (organize.size() > 0 ) {
					result.put("code", -1);
					result.put("msg", "区域绑定了机构，无法删除");	
				} else {
					//判断区域是否有下属区域
					List<OrgAdministrativeArea> areas = orgAdministrativeAreaService.getSubAreaInfo(adminAreaNum); 
					if(areas.size() > 0){
						result.put("code", -1);
						result.put("msg", "区域下有下属区域，无法删除");	
					}else{
						// The delete happens only when both checks found nothing. Success is code
						// 200, and every refusal or exception is code -1.
						orgAdministrativeAreaService.del(orgAdministrativeAreaService.findById(adminAreaNum));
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
}
