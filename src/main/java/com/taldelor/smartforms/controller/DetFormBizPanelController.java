/*
 * Spring MVC controller for maintaining a form's business panels under /console/detFormBizPanel:
 * two handlers return page views, and the JSON handlers list, save, delete and reassign owners of
 * panels. Each JSON write handler delegates to DetFormBizPanelService and reports the outcome in a
 * map with a boolean "state" and, on failure, the exception message as "msg". listAll joins the
 * three injected services: panels come from the panel service, owner role ids from the owner
 * service, and role details from the role service.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.service.DetBizPanelOwnerService;
import com.taldelor.smartforms.service.DetFormBizPanelService;
import com.taldelor.smartforms.service.OrgRoleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/detFormBizPanel")
public class DetFormBizPanelController extends BaseWebController {
	private static final Logger LOG = LoggerFactory.getLogger(DetFormBizPanelController.class);
	
	@Autowired
	private DetFormBizPanelService detFormBizPanelService;
	
	@Autowired
	private DetBizPanelOwnerService detBizPanelOwnerService;
	
	@Autowired
	private OrgRoleService orgRoleService;
	
	
	@RequestMapping("/index")
	public ModelAndView index(String datAppId, String formId){
		// The datAppId and formId are handed to the view unchanged so the page can call the JSON
		// handlers for the same form.
		ModelAndView mav = new ModelAndView("/console/detformdefine/detFormBizPanel");
		mav.addObject("datAppId", datAppId);
		mav.addObject("formId", formId);
		return mav;
	}
	
	@RequestMapping("/listAll")
	@ResponseBody
	public Map<String, Object> listAll(String formId){
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		List<DetFormBizPanel> detFormBizPanels = detFormBizPanelService.listAll(formId);
		for(DetFormBizPanel detFormBizPanel : detFormBizPanels){
			// Despite the variable name, this list holds the owner role ids of one panel, which
			// are then resolved to OrgRole records.
			List<String> bizpanelIds = detBizPanelOwnerService.getOwnerRoleIds(detFormBizPanel.getBizpanelId());
			List<OrgRole> roles = orgRoleService.getRoleById(bizpanelIds);
			String bizFieldOwnerId = "";
			String bizFieldOwnerName = "";
			// Role numbers and names are joined with a trailing semicolon each, so roles numbered
			// A1 and B2 give "A1;B2;", and a panel with no roles gets empty strings.
			for(OrgRole role : roles){
				bizFieldOwnerId += role.getRoleNum()+";";
				bizFieldOwnerName += role.getRoleName()+";";
			}
			detFormBizPanel.setBizFieldOwnerId(bizFieldOwnerId);
			detFormBizPanel.setBizFieldOwnerName(bizFieldOwnerName);
		}
		retDataMap.put("rows", detFormBizPanels);
		// The total is the size of the whole list, because listAll returns every panel of the form
		// without paging.
		retDataMap.put("total", detFormBizPanels.size());
        return retDataMap;
	}
	
	@RequestMapping("/saveOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(DetFormBizPanel detFormBizPanel){
		Map<String, Object> dataMap = new HashMap<String, Object>();
		try {
			// Both stamps are set before the branch, so an update sends the current employee as
			// creator too.
			detFormBizPanel.setCreator(this.getEmployeeNum());
			detFormBizPanel.setUpdateBy(this.getEmployeeNum());
			// A null, empty or whitespace-only id means a new panel, so the service creates it;
			// any other id is updated.
			if(StringUtils.isBlank(detFormBizPanel.getBizpanelId())){
				detFormBizPanelService.create(detFormBizPanel);
			} else {
				detFormBizPanelService.update(detFormBizPanel);
			}
			dataMap.put("state", true);
		} catch (Exception e) {
			LOG.error("保存业务控制块信息异常", e);
			dataMap.put("state", false);
			dataMap.put("msg", e.getMessage());
		}
		return dataMap;
	}
	
	@RequestMapping("/delete")
	@ResponseBody
	public Map<String, Object> delete(@RequestParam(value = "bizpanelId[]") List<String> bizpanelIds){
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			detFormBizPanelService.delete(bizpanelIds);
			results.put("state", true);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	@RequestMapping("/detail")
	public ModelAndView detail(String bizpanelId){
		ModelAndView mav = new ModelAndView("/console/detformdefine/detFormBizPanelDetail");
		List<String> snapshotNames = new ArrayList<>();
		try {
			// If loading the snapshot names fails, the error is only logged and the view still
			// renders with the empty list created above.
			snapshotNames = detFormBizPanelService.getSnapshotName(bizpanelId);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		mav.addObject("bizpanelId", bizpanelId);
		mav.addObject("snapshotNames", snapshotNames);
		return mav;
	}
	
	@RequestMapping("/updateFieldOwner")
	@ResponseBody
	public Map<String,Object> updateFieldOwner(@RequestParam(value = "bizpanelId[]") List<String> bizpanelIds,
			String adminRoleNum, String formId, String appId){
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// The current employee number is passed along with the panel ids, admin role, form and
			// app so the service can record who made the change.
			detFormBizPanelService.updateFieldOwner(bizpanelIds, adminRoleNum, formId, appId, this.getEmployeeNum());
			results.put("state", true);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
}
