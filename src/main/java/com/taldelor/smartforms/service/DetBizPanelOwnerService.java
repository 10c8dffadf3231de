/*
 * Keeps the list of roles that own each business panel and lists the panels that the current
 * user's roles own. creat removes the owner rows for an app, form and panel, then inserts one row
 * for each role id in a semicolon-separated string. The listing methods first turn an employee
 * number into role numbers through orgRoleService. They then query the distinct panel ids owned by
 * those roles, optionally apply paging, and hand the ids to matchName. matchName builds one
 * display map per panel id.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetBizPanelOwner;
import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormPanelBizctrl;
import com.taldelor.smartforms.entity.OrgRole;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetBizPanelOwnerService extends BaseDataService{
	@Autowired
	private OrgRoleService orgRoleService;
	@Autowired
	private DatApplicationService datApplicationService;
	@Autowired
	private DetFormDefineService detFormDefineService;
	@Autowired
	private DetFormFieldService detFormFieldService;
	@Autowired
	private DetFormPanelBizctrlService detFormPanelBizctrlService;
	@Autowired
	private DetFormBizPanelService detFormBizPanelService;
	private static final long serialVersionUID = 1L;

	/**
	 * Gives the row one timestamp for both its create and update times. It also assigns a new id
	 * made of "ffbizctrl:" followed by a random UUID, so repeated calls never reuse an id.
	 */
	private void create(DetBizPanelOwner detBizPanelOwner){
		Timestamp ts = new Timestamp(new Date().getTime());
		detBizPanelOwner.setCreateTime(ts);
		detBizPanelOwner.setUpdateTime(ts);
		
		detBizPanelOwner.setBizfldId("ffbizctrl:"+UUID.randomUUID().toString());
		
		gdao.save(detBizPanelOwner);
	}
	
	/**
	 * Replaces the owners of one panel instead of adding to them. For example, "r1;;r2" splits
	 * into "r1", "" and "r2"; the blank entry is skipped and two rows are saved. If
	 * bizFieldOwnerId is null or blank, the delete still runs and the panel is left with no
	 * owners.
	 */
	public void creat(String bizFieldOwnerId,String appId,String formId,String creator,String bizpanelId){
		/**
		 * 先删除在保存
		 */
		String delHql = "delete from DetBizPanelOwner where appId=:appId and formId=:formId and bizpanelId=:bizpanelId";
		org.hibernate.Query query = gdao.getSession().createQuery(delHql);
		query.setParameter("appId", appId);
		query.setParameter("formId", formId);
		query.setParameter("bizpanelId", bizpanelId);
		// The bulk delete runs before any insert, so saving the same panel again does not leave
		// duplicate owner rows.
		query.executeUpdate();
		if(StringUtils.isNotBlank(bizFieldOwnerId)){
			String[] bizFieldOwnerIds = bizFieldOwnerId.split(";");
			for(String roleId:bizFieldOwnerIds){
				if(StringUtils.isNotBlank(roleId)){
					DetBizPanelOwner detBizPanelOwner = new DetBizPanelOwner();
					detBizPanelOwner.setAppId(appId);
					detBizPanelOwner.setBizpanelId(bizpanelId);
					detBizPanelOwner.setCreator(creator);
					detBizPanelOwner.setFormId(formId);
					detBizPanelOwner.setOwnerRole(roleId);
					detBizPanelOwner.setUpdateBy(creator);
					this.create(detBizPanelOwner);
				}
			}
		}
	}
	
	public List<DetBizPanelOwner> getByBizpanelId(String bizpanelId){
		List<DetBizPanelOwner> detBizPanelOwners = gdao.queryHQL("from DetBizPanelOwner where bizpanelId=?",bizpanelId);
		return detBizPanelOwners;
	}
	/**
	 * Returns the owner role of each row in query order. Duplicates are kept, and the list is
	 * empty when the panel has no rows.
	 */
	public List<String> getOwnerRoleIds(String bizpanelId){
		List<String> ownerRoleIds = new ArrayList<String>();
		List<DetBizPanelOwner> detBizPanelOwners = getByBizpanelId(bizpanelId);
		for(DetBizPanelOwner detBizPanelOwner : detBizPanelOwners){
			ownerRoleIds.add(detBizPanelOwner.getOwnerRole());
		}
		return ownerRoleIds;
	}
	/**
	 * 删除业务面板确定责任人
	 * @param bizpanelIds
	 */
	public void delete(List<String> bizpanelIds){
		// Runs one bulk delete for each panel id. An empty list deletes nothing.
		for(String bizpanelId: bizpanelIds){
			String delHql = "delete from DetBizPanelOwner where  bizpanelId=:bizpanelId";
			org.hibernate.Query query = gdao.getSession().createQuery(delHql);
			query.setParameter("bizpanelId", bizpanelId);
			query.executeUpdate();
		}
	}
	
	public List<Map<String,Object>> getFieldByAppId(String appId,int page , int rows){
		
		// The typeId is bound to the positional "?" and the role numbers to ":roles", both inside
		// getBizFieldByType.
		String hqlField="select distinct  biz.bizpanelId from DetBizPanelOwner biz where biz.appId = ? and biz.ownerRole in (:roles) ";
		return getBizFieldByType(hqlField, appId,page,rows);
	}
	
	public List<Map<String,Object>> getFieldByFormId(String formId,int page , int rows){
		
		String bizfieldHql="select distinct biz.bizpanelId from DetBizPanelOwner biz where  biz.formId = ? and biz.ownerRole in (:roles) ";
		return getBizFieldByType(bizfieldHql, formId,page,rows);
	}
	/**
	 * Uses the employee number passed in rather than the one stored in the session. Results are
	 * limited to the given panel ids.
	 */
	public List<Map<String,Object>> getFieldByFormIds(List<String> panelIds,String empNum, int page , int rows){
		
		String bizfieldHql="select distinct biz.bizpanelId from DetBizPanelOwner biz where  bizpanelId in(:panelIds) and biz.ownerRole in (:roles) ";
		List<OrgRole> roles = orgRoleService.getUserRoles(empNum);
		
		List<String> roleNums = new ArrayList<String>();
		for(OrgRole role : roles){
			roleNums.add(role.getRoleNum());
		}
		Query querybizfield = gdao.getSession().createQuery(bizfieldHql);
		querybizfield.setParameterList("panelIds", panelIds);
		querybizfield.setParameterList("roles", roleNums);
		// Turns the 1-based page into a row offset. With page 3 and rows 10 the offset is 20.
		// Pages 0, 1 and -1 all give 0, and page -3 is treated as 3.
		page = Math.abs(page);
		if(page>1)
			page = (page-1)*rows;
		else
			page=0;
		querybizfield.setFirstResult(page);
		querybizfield.setMaxResults(rows);
		List<Map<String,Object>> fieldOwnerList = matchName(querybizfield.list());
		return fieldOwnerList;
	}
	
	/**
	 * Same query as the paged form-id variant, but it returns every matching panel without paging.
	 */
	public List<Map<String,Object>> getFieldByFormId(String formId){
		
		String bizfieldHql="select distinct biz.bizpanelId from DetBizPanelOwner biz where  biz.formId = ? and biz.ownerRole in (:roles) ";
		// The current user's employee number is read from the "_currUserNum" attribute of the
		// Shiro session.
		String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		List<OrgRole> roles = orgRoleService.getUserRoles(empNum);
		
		List<String> roleNums = new ArrayList<String>();
		for(OrgRole role : roles){
			roleNums.add(role.getRoleNum());
		}
		Query querybizfield = gdao.getSession().createQuery(bizfieldHql);
		querybizfield.setParameter(0,formId);
		querybizfield.setParameterList("roles", roleNums);
		List<Map<String,Object>> fieldOwnerList = matchName(querybizfield.list());
		return fieldOwnerList;
		
		
		
	}
	/**
	 * Shared by getFieldByAppId and getFieldByFormId. The hql must have one positional parameter
	 * for typeId and a named ":roles" list.
	 */
	private List<Map<String,Object>> getBizFieldByType(String hql,String typeId,int page , int rows){
		String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		List<OrgRole> roles = orgRoleService.getUserRoles(empNum);
		
		List<String> roleNums = new ArrayList<String>();
		for(OrgRole role : roles){
			roleNums.add(role.getRoleNum());
		}
		Query querybizfield = gdao.getSession().createQuery(hql);
		querybizfield.setParameter(0,typeId);
		querybizfield.setParameterList("roles", roleNums);
		 page = Math.abs(page);
			if(page>1)
				page = (page-1)*rows;
			else
				page=0;
			querybizfield.setFirstResult(page);
			querybizfield.setMaxResults(rows);
			List<Map<String,Object>> fieldOwnerList = matchName(querybizfield.list());
			
			return fieldOwnerList;
	}
	
	/**
	 * Produces one map per input id, in input order. Each map always holds bizpanelId. appName and
	 * formName are added only when those records load. panelName, bizFieldDescr and
	 * authorizedrecord are added only when the panel itself is found.
	 */
	public List<Map<String,Object>> matchName(List<String> bizPanelIds){
		List<Map<String,Object>> fieldOwnerList = new ArrayList<Map<String,Object>>();
		for(String bizpanelId :bizPanelIds){
			Map<String,Object> fieldOwner = new HashMap<String,Object>();
			fieldOwner.put("bizpanelId", bizpanelId);
			DetFormBizPanel bizpanel = detFormBizPanelService.getById( bizpanelId);
			// The app and form are loaded only when the panel exists, because their ids come from
			// the panel.
			DatApplication app = bizpanel!=null ? datApplicationService.load(bizpanel.getAppId()) : null;
			DetFormDefine form = bizpanel!=null ? detFormDefineService.load(bizpanel.getFormId()) : null;
			
			if(app!=null)
				fieldOwner.put("appName", app.getAppTitle());
			if(form!=null){
				fieldOwner.put("formName", form.getFormTitle());
				
			}
			List<DetFormPanelBizctrl> bizctrl = detFormPanelBizctrlService.getPanelBizctrlBylId(bizpanelId);
			if(bizpanel!=null){
				fieldOwner.put("panelName", bizpanel.getName());
				fieldOwner.put("bizFieldDescr",bizpanel.getDescription());
			
			// authorizedrecord is the string "true" or "false", depending on whether the panel has
			// any bizctrl records.
			if(bizctrl.isEmpty()){
				
				fieldOwner.put("authorizedrecord", "false");
				
			}else{
				
				fieldOwner.put("authorizedrecord", "true");
				
			}
			
		}
		// The map is added even when the panel was not found, so an unknown id still yields an
		// entry with only bizpanelId.
		fieldOwnerList.add(fieldOwner);
		}
		
		return fieldOwnerList;
	}
}
