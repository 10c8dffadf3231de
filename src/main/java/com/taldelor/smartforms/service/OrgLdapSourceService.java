/*
 * Keeps OrgLdapSource connection settings: a paged list for display, a single save that either
 * inserts or updates, lookup by id and deletion of several sources. getAllLdapSources returns the
 * sources unordered, and OrgEmployeeService uses the first of them as its fallback source.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgLdapSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class OrgLdapSourceService extends BaseDataService{
	public Map<String, Object> shows(Integer page, Integer rows){
		List<OrgLdapSource> orgLdapSources = new ArrayList<OrgLdapSource>();
		// The page is ordered by updateTime descending; the total counts every source.
		orgLdapSources=gdao.findByPage("from OrgLdapSource order by updateTime desc ", page, rows);
		Long count = gdao.count("from OrgLdapSource");
		Map<String, Object> results = new HashMap<String, Object>();
        results.put("total", count);
        results.put("rows", orgLdapSources);
		return results;
	}
	public void saveOrUpdate(OrgLdapSource orgLdapSource) throws Exception{
		// A blank id means a new source, which gets a "ldapSource:"-prefixed UUID; otherwise the
		// fields are copied onto the stored row, keeping its createTime and creator.
		if(StringUtils.isBlank(orgLdapSource.getOrgLdapId())){
			orgLdapSource.setOrgLdapId(new StringBuilder("ldapSource:").append(UUID.randomUUID().toString()).toString());
			gdao.save(orgLdapSource);
		}else{
			OrgLdapSource source=gdao.findById(OrgLdapSource.class,orgLdapSource.getOrgLdapId());
			BeanUtils.copyProperties(orgLdapSource, source, new String[] { "createTime", "creator" });
			gdao.update(source);
		}
		
	}
	
	public List<OrgLdapSource> getAllLdapSources() {
		List<OrgLdapSource> orgLdapSources = gdao.queryHQL("from OrgLdapSource");
		return orgLdapSources;
	}
	
	public void delete(List<String> orgLdapIds) throws Exception{
		List<OrgLdapSource> orgLdapSources=new ArrayList<OrgLdapSource>();
		// Ids with no stored source are skipped, so only existing rows are passed to the delete.
		for(String orgLdapId:orgLdapIds){
			OrgLdapSource orgLdapSource= gdao.findById(OrgLdapSource.class,orgLdapId);
			if(orgLdapSource!=null){
				orgLdapSources.add(orgLdapSource);
			}
		}
		gdao.delete(orgLdapSources);
	}
	
	public OrgLdapSource getByLdapId(String orgLdapId){
		OrgLdapSource orgLdapSource = gdao.findById(OrgLdapSource.class, orgLdapId);
		return orgLdapSource;
		
	}
}
