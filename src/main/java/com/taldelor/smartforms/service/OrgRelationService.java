/*
 * Pages, saves and deletes organisation relations through the inherited gdao data access object.
 * shows returns a map with "total" and "rows" for a paged list, optionally filtered by exact
 * relation name. saveOrUpdate treats a blank relationId as a new record and otherwise merges the
 * incoming values into the stored row, keeping both code and name unique.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgRelation;
import com.taldelor.smartforms.exceptions.SmartformsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class OrgRelationService extends BaseDataService{

	
	/**
	 * page and rows are passed straight to findByPage; the count query has no ordering and applies
	 * the same name filter, so "total" matches the filtered set.
	 */
	public Map<String,Object> shows(Integer page, Integer rows, String name){
		List<OrgRelation> orgRelats=new ArrayList<OrgRelation>();
		Long count = 0L;
		if(StringUtils.isBlank(name)){
			orgRelats = gdao.findByPage("from OrgRelation order by updateTime ", page, rows,null);
			count= gdao.count("from OrgRelation",null);
		}else{	
			orgRelats = gdao.findByPage("from OrgRelation where  relationName=? order by updateTime ", page, rows,name);
			count= gdao.count("from OrgRelation where relationName=?",name);
		}
		Map<String,Object> results = new HashMap<String, Object>();
		results.put("total", count);
		results.put("rows", orgRelats);
		return results;
	}
	
	
	public void saveOrUpdate(OrgRelation orgRela) throws Exception{
		// A blank id marks a new relation, so an id of the form "orgrelaid:<uuid>" is generated
		// before the uniqueness check.
		if(StringUtils.isBlank(orgRela.getRelationId())){
			orgRela.setRelationId("orgrelaid:"+UUID.randomUUID().toString());
			// A new relation is rejected if any existing row shares its code or its name, raising
			// a SmartformsException.
			List<OrgRelation> roleExist=gdao.queryHQL("from OrgRelation where "
					+ " relationCode=?  or  relationName=? ",orgRela.getRelationCode(),orgRela.getRelationName());
			if(!roleExist.isEmpty()){
				throw new SmartformsException("关系编码或者名称已存在");
			}
			gdao.save(orgRela);
		}else{
			
			// Name and code are each rechecked only when changed, and the relation being edited is
			// excluded from the lookup.
			OrgRelation rela=gdao.findById(OrgRelation.class,orgRela.getRelationId());
			if(!rela.getRelationName().equals(orgRela.getRelationName())){
				List<OrgRelation> roleExist= gdao.queryHQL("from OrgRelation where relationId!=? and relationName=?",orgRela.getRelationId(),orgRela.getRelationName());
				if(!roleExist.isEmpty()){
					throw new SmartformsException("名称已存在,修改失败");
				}
			}
			
			if(!rela.getRelationCode().equals(orgRela.getRelationCode())){
				List<OrgRelation> roleExist= gdao.queryHQL("from OrgRelation where relationId!=? and relationCode=?",orgRela.getRelationId(),orgRela.getRelationCode());
				if(!roleExist.isEmpty()){
					throw new SmartformsException("关系编码已存在,修改失败");
				}
			}
			
			orgRela.setCreator(rela.getCreator());
			orgRela.setCreateTime(rela.getCreateTime());
			// Every other property is copied onto the loaded entity, so the stored creator and
			// creation time survive the update.
			BeanUtils.copyProperties(orgRela, rela,new String[]{"createTime","creator"});
			gdao.update(rela);
		}
	}
	
	public void delete(List<String> relationIds) throws Exception{
		List<OrgRelation> orgRoles=new ArrayList<OrgRelation>();
		// Ids with no matching row are skipped, and the rest are deleted together in one call.
		for(String id:relationIds){
			OrgRelation orgRela=gdao.findById(OrgRelation.class, id);
			if(orgRela!=null){
				orgRoles.add(orgRela);
			}
		}
		gdao.delete(orgRoles);
	}
}
