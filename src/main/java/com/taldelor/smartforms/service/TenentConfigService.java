/*
 * Wraps the shared gdao data access for tenant configuration records and their extended
 * attributes: paged and filtered listing, duplicate checks, single and bulk lookup, save, update
 * and delete. The paged list methods build an HQL string, fetch one page with findByPage, then
 * count the same query for the total, returning a map with the keys total and rows. The duplicate
 * checks return true when no matching row exists, so a caller should read true as "the value is
 * free". The write methods pass the entity or list straight to gdao with no checks of their own.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.TenentConfiguration;
import com.taldelor.smartforms.entity.TenentExtendedAttr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 租户配置服务类
 */
@Service("tenentConfigService")
public class TenentConfigService extends BaseDataService {
	
	/**
	 * 分页获取租户信息
	 * @param page
	 * @param rows
	 * @param tenentName 租户名称
	 * @return
	 */
	public Map<String, Object> shows(Integer page, Integer rows,String tenentName) {
		List<TenentConfiguration> tenentConfiguration = new ArrayList<>();
		String hql = "from TenentConfiguration ";
		if(!"".equals(tenentName)) {
			// Single quotes in the name are doubled so the value stays inside the HQL string
			// literal; the value matches anywhere in tenentName, e.g. ab matches xabz.
			hql += "where tenentName like '%"+String.valueOf(tenentName).replace("'", "''")+"%'";
		}
		hql += "order by updateTime desc";
		tenentConfiguration = gdao.findByPage(hql, page, rows);
		// The count runs over the same filtered query, so total is the full number of matches, not
		// the size of this page.
		Long count = gdao.count(hql);
		Map<String, Object> results = new HashMap<>();
		results.put("total", count);
		results.put("rows", tenentConfiguration);
		return results;
	}
	
	/**
	 * 验重
	 * @param ldapUrl
	 * @param ldapBasedn
	 * @return
	 */
	public boolean isExist(String ldapUrl,String ldapBasedn) {
		// One row must match both ldapBasedn and ldapUrl; the parameters bind in placeholder
		// order, with basedn first.
		List<TenentConfiguration> decExist = gdao.queryHQL("from TenentConfiguration where  ldapBasedn=? and ldapUrl=? ", ldapBasedn,ldapUrl);
		if (decExist.size() > 0) return false;
		return true;
	}
	
	/**
	 * 保存租户
	 * @param tenentConfiguration
	 */
	public void save(TenentConfiguration tenentConfiguration) {
		gdao.save(tenentConfiguration);
	}
	
	/**
	 * 保存租户扩展属性
	 * @param attr
	 */
	public void saveAttr(TenentExtendedAttr attr) {
		gdao.save(attr);
	}
	
	/**
	 * 获取租户信息
	 * @param tenentId
	 * @return
	 */
	public TenentConfiguration  findById(String tenentId) {
		return gdao.findById(TenentConfiguration.class,tenentId);
	}
	
	/**
	 * 修改租户信息
	 * @param tenentConfiguration
	 */
	public void update(TenentConfiguration tenentConfiguration) {
		gdao.update(tenentConfiguration);
	}
	
	/**
	 * 删除租户信息
	 * @param tenents
	 */
	public void delete(List<TenentConfiguration> tenents) {
	        gdao.delete(tenents);
	}
	
	/**
	 * 分页获取租户扩展属性
	 * @param page
	 * @param rows
	 * @param tenentId
	 * @return
	 */
	public Map<String, Object> attrShows(Integer page, Integer rows,String tenentId) {
		List<TenentExtendedAttr> attr = new ArrayList<>();
		// The filter is an exact match on tenentId, with quotes doubled as in the name filter; no
		// ordering clause is added here.
		String hql = "from TenentExtendedAttr  where tenentId ='"+String.valueOf(tenentId).replace("'", "''")+"'";
		attr = gdao.findByPage(hql, page, rows);
		Long count = gdao.count(hql);
		Map<String, Object> results = new HashMap<>();
		results.put("total", count);
		results.put("rows", attr);
		return results;
	}
	/**
	 * 删除扩展信息
	 * @param tenent
	 */
	public void deleteAttr(List<TenentExtendedAttr> tenent) {
		gdao.delete(tenent);
	}
	
	/**
	 * 验重扩展属性
	 * @param attribute
	 * @param tenentId
	 * @return
	 */
	public boolean isExistArrt(String attribute,String tenentId) {
		// A pair counts as taken only if one row has both this attribute name and this tenant id.
		List<TenentExtendedAttr> decExist = gdao.queryHQL("from TenentExtendedAttr where  attribute=? and tenentId=? ", attribute,tenentId);
		if (decExist.size() > 0) return false;
		return true;
	}
	
	/**
	 * 获取全部租户
	 * @return
	 */
	public List<TenentConfiguration> findAllTenent() {
               List<TenentConfiguration> tenents=gdao.findAll(TenentConfiguration.class);
               return tenents;
	}
	
	/**
	 * 获取单个租户信息
	 * @param tenentId
	 * @return
	 */
	public TenentConfiguration  findTenentById(String tenentId) {
	    TenentConfiguration tenent=gdao.findById(TenentConfiguration.class,tenentId);
	    return tenent;
	}

	/**
	 * 查询单个租户扩展属性
	 * @param tenentId
	 * @return
	 */
	public List<TenentExtendedAttr> findTenentAttrById(String tenentId) {
		List<TenentExtendedAttr> attr = new ArrayList<>();
		// Same tenant filter as attrShows but without paging, so every attribute of the tenant
		// comes back in one list.
		String hql = "from TenentExtendedAttr  where tenentId ='"+String.valueOf(tenentId).replace("'", "''")+"'";
		attr = gdao.find(hql);
		return attr;
	}
	
	
	/**
	 * 查询某一个扩展属性
	 * @param attrId
	 * @return
	 */
	public TenentExtendedAttr findAttrById(String attrId) {
	    TenentExtendedAttr attr=gdao.findById(TenentExtendedAttr.class, attrId);
		return attr;
	}
}
