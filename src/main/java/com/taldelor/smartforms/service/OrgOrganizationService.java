/*
 * Reads and writes organization records through gdao and shapes them as JSON objects or tree nodes
 * for the client. The tree methods load one level at a time by querying children on parentId, with
 * "0" as the top-level parent. addOrganize inserts when orgNum is blank and otherwise hands the
 * record to updateDepartment. updateDepartment copies the editable fields onto the stored record.
 * When states is true, it uses updateSub to collect every descendant with states set to true and
 * saves them with update in one call.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.FmwMenuItem;
import com.taldelor.smartforms.entity.OrgAdministrativeArea;
import com.taldelor.smartforms.entity.OrgOrganization;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class OrgOrganizationService extends BaseDataService{

	// 获取所有組織機構信息
	public List<JSONObject> shows() {
		List<JSONObject> results = new ArrayList<JSONObject>();
		// Records come back ordered by updateTime, and each one costs a further lookup of its
		// administrative area by adminAreaNum.
		List<OrgOrganization> orgs = gdao.findAllByOrder(OrgOrganization.class, "updateTime");
		for(OrgOrganization org : orgs){
			// Serializing the entity and parsing it again turns it into a mutable JSONObject, so
			// area fields can be added next to its own fields.
			JSONObject object = JSON.parseObject(JSON.toJSONString(org));
			OrgAdministrativeArea adminArea = gdao.findById(OrgAdministrativeArea.class,org.getAdminAreaNum());
			// An organization whose area is not found is still returned, just without areaCode and
			// areaName.
			if(adminArea != null){
				object.put("areaCode", adminArea.getAreaCode());
				object.put("areaName", adminArea.getAreaFullName());
			}
			results.add(object);
		}
		return results;
	}
	
	/**
	 * 獲取父级菜单树
	 * @param parentItemId 父菜单Id,如果id为0,则为根据父菜单,否则为子菜单
	 * @return
	 */
	public List<Map<String,Object>> getParentMenuItemTree(String parentItemId,String type){
		List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
		List<Map<String , Object>> root=new ArrayList<Map<String,Object>>();
		String hql="from OrgOrganization where parentId=?";
		List<OrgOrganization> OrgOrganizations = gdao.queryHQL(hql, parentItemId);
		for (OrgOrganization OrgOrganization : OrgOrganizations) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("id", OrgOrganization.getOrgNum());
			map.put("text", OrgOrganization.getOrgFullName());
			map.put("url", "children");
			// This child query only sets the node's state: "closed" marks a node the tree can
			// expand, and an empty string marks a leaf.
			List<FmwMenuItem> obj = gdao.queryHQL("from OrgOrganization where parentId=?", OrgOrganization.getOrgNum());
			if(obj.size()==0){  
				map.put("state", "");  
			}else{  
				map.put("state", "closed"); 
			}  
			results.add(map);
		}

		// For "0" the children are wrapped in one root node, whose text depends on whether type is
		// blank; any other id returns the flat list of children.
		if ("0".equals(parentItemId)) {
			Map<String, Object> rootMap = new HashMap<String, Object>();
			rootMap.put("id", "0");
			if (StringUtils.isBlank(type)) {
				rootMap.put("text", "全部人员");
			} else {
				rootMap.put("text", "组织机构");
			}
			rootMap.put("children", results);
			root.add(rootMap);
			return root;
		} else {
			return results;
		}
	}
	
	
	/**
	 * 查詢組織機構信息
	 * deptCode:组织机构编号
	 */
	public List<Map<String, Object>> getOrgDepartmentTreeById(String id, String deptCode) {
		List<Map<String,Object>> root=new ArrayList<Map<String,Object>>();
		// A non-blank deptCode falls straight through and returns an empty list.
		if(StringUtils.isBlank(deptCode)){
			if(!"-1".equals(id)){
				List<OrgOrganization> orgOrganizations = gdao.queryHQL("from OrgOrganization where parentId=?", id);
				for(OrgOrganization orgDepartment:orgOrganizations){
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("id", orgDepartment.getOrgNum());
					map.put("name", orgDepartment.getOrgName());
					map.put("pid", orgDepartment.getParentId());
					map.put("checked", false);
					// Every child is flagged as a parent whether or not it has children of its
					// own.
					map.put("isParent", true);
					root.add(map);
				}
				return root;
			}else{
				Map<String,Object> rootMap=new HashMap<String,Object>();
				rootMap.put("id", "0");
				rootMap.put("name", "机构导航");
				rootMap.put("pid", "-1");
				rootMap.put("isParent", true);
				root.add(rootMap);
			}	
		}
		return root;
	}
	
	public OrgOrganization findById(String id) 
	{
		OrgOrganization organize = gdao.findById(OrgOrganization.class,id);
		return organize;
	}
	
	
	public List<OrgOrganization> getSubOrganizeInfo(String id) 
	{
		List<OrgOrganization> organize = gdao.queryHQL("from  OrgOrganization where parentId=? ",id);
		return organize;
	}
	
	public void addOrganize(OrgOrganization organize) throws Exception {
		if(StringUtils.isBlank(organize.getOrgName())||StringUtils.isBlank(organize.getOrgFullName())
				||StringUtils.isBlank(organize.getParentId())||StringUtils.isBlank(organize.getAdminAreaNum()))
		{
			// The four fields are checked before anything is saved, so nothing is written when one
			// of them is blank.
			throw new Exception("必要字段不能为空");
		}else
		{
			if(StringUtils.isBlank(organize.getParentId()))
			{
				organize.setParentId("0");
			}
			
			// A blank orgNum means a new record; a filled one is treated as an edit of an existing
			// record.
			if(StringUtils.isBlank(organize.getOrgNum())) {
				// Duplicates are detected by full name alone; any existing match rejects the
				// insert.
				List<OrgOrganization> nameExist=gdao.queryHQL("from OrgOrganization where orgFullName=? ",organize.getOrgFullName());
				if(nameExist.size()==0){
					 // The key is "organization:" followed by a random UUID, and creation and
					 // update times are set to the same moment.
					 organize.setOrgNum("organization:"+UUID.randomUUID().toString());
					 organize.setCreateTime(new Timestamp(System.currentTimeMillis()));
					 organize.setUpdateTime(new Timestamp(System.currentTimeMillis()));
					 gdao.save(organize);
				}else
				{
					throw new Exception("区域名称或编码已经存在无法重复添加");
				}
			}else
			{
				// 修改
				updateDepartment(organize);
			}
		}
	}
	
	// 修改组织机构数据
	public void updateDepartment(OrgOrganization organize) throws Exception
	{
		// If no record has this orgNum, nothing is changed and no error is raised.
		OrgOrganization organie= gdao.findById(OrgOrganization.class,organize.getOrgNum());
        if(organie!=null){
        	organie.setUpdateTime(new Timestamp(System.currentTimeMillis()));
        	organie.setUpdateBy(organize.getUpdateBy());
        	organie.setAdminAreaNum(organize.getAdminAreaNum());
        	organie.setNote(organize.getNote());
        	organie.setOrgFullName(organize.getOrgFullName());
        	organie.setOrgName(organize.getOrgName());
        	organie.setParentId(organize.getParentId());
        	organie.setStates(organize.getStates());
        	gdao.update(organie);
        	
        	// 遍历修改子级
        	if(organize.getStates()==true)
        	{
        		List<OrgOrganization> dept = updateSub(organize.getOrgNum());
        		update(dept);
        	}
        }
	}
	
	
	public List<OrgOrganization> updateSub(String orgNum)
	{
		 // The result is depth first, each child before its subtree: for A with children B and C,
		 // where B has child D, it is B, D, C. Each child's children are queried twice, once for
		 // the size check and again inside the recursive call.
		 List<OrgOrganization> result = new ArrayList<OrgOrganization>();
		 List<OrgOrganization> list = getSubOrganizeInfo(orgNum);
		 for(int i = 0;i<list.size();i++)
		 {
			 OrgOrganization organize = list.get(i);
			 organize.setStates(true);
			 result.add(organize);
			 List<OrgOrganization> temps = getSubOrganizeInfo(organize.getOrgNum());
			 if(temps.size()>0)
			 {
				 result.addAll(updateSub(organize.getOrgNum()));
			 }
		 }
		 return result;
	}
	
	public void update(List<OrgOrganization> organize)
	{
		 // The whole list goes to gdao in a single update call.
		 gdao.update(organize);
	}
	
	public List<OrgOrganization> getInfoByAreaId(String AreaId) 
	{
		List<OrgOrganization> organize = gdao.queryHQL("from OrgOrganization where adminAreaNum=? ",AreaId);
		return organize;
	}
	
	
	public void del(OrgOrganization organize)
	{
		gdao.delete(organize);
	}
}
