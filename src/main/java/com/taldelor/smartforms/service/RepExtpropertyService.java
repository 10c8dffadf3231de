/*
 * Maintains RepExtproperty records, keyed by an "extpropertyId:" plus UUID id and kept unique by
 * extpropertyCode. It offers a paged list with an exact-name filter, insert or update with a code
 * check, bulk delete, and a lookup by code that never returns null.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgRelation;
import com.taldelor.smartforms.entity.RepExtproperty;
import com.taldelor.smartforms.exceptions.SmartformsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service("repExtpropertyService")
public class RepExtpropertyService extends BaseDataService {

	/**
	 * The name filter is exact equality, not a like pattern. Rows come oldest-updated first, and
	 * the count uses the same filter as the page.
	 */
	public Map<String, Object> shows(Integer page, Integer rows, String name) {
		List<RepExtproperty> orgRelats = new ArrayList<RepExtproperty>();
		Long count = 0L;
		if (StringUtils.isBlank(name)) {
			orgRelats = gdao.findByPage("from RepExtproperty order by updateTime ", page, rows, null);
			count = gdao.count("from RepExtproperty", null);
		} else {
			orgRelats = gdao.findByPage("from RepExtproperty where  extpropertyName=? order by updateTime ", page, rows,
					name);
			count = gdao.count("from RepExtproperty where extpropertyName=?", name);
		}
		Map<String, Object> results = new HashMap<String, Object>();
		results.put("total", count);
		results.put("rows", orgRelats);
		return results;
	}

	/**
	 * A blank id means insert: a fresh id is assigned, and then any existing row with the same
	 * code aborts the insert. On update, the code is checked only when it differs from the stored
	 * one. createTime and creator always stay as stored, because the copy skips them.
	 */
	public void saveOrUpdate(RepExtproperty repExtproperty) throws SmartformsException {
		if (StringUtils.isBlank(repExtproperty.getExtpropertyId())) {
			repExtproperty.setExtpropertyId(new StringBuilder("extpropertyId:").append(UUID.randomUUID().toString()).toString());
			List<OrgRelation> roleExist = gdao.queryHQL("from RepExtproperty where  extpropertyCode=? ",
					repExtproperty.getExtpropertyCode());
			if (!roleExist.isEmpty()) {
				throw new SmartformsException("编码已存在");
			}
			gdao.save(repExtproperty);
		} else {
			RepExtproperty rela = gdao.findById(RepExtproperty.class, repExtproperty.getExtpropertyId());

			if (!rela.getExtpropertyCode().equals(repExtproperty.getExtpropertyCode())) { // 修改了编码，编码需要唯一
				List<RepExtproperty> roleExist = gdao.queryHQL("from RepExtproperty where  extpropertyCode=?",
						repExtproperty.getExtpropertyCode());
				if (!roleExist.isEmpty()) {
					throw new SmartformsException("关系编码已存在,修改失败");
				}
			}
			repExtproperty.setCreator(rela.getCreator());
			repExtproperty.setCreateTime(rela.getCreateTime());
			BeanUtils.copyProperties(repExtproperty, rela, new String[] { "createTime", "creator" });
			gdao.update(rela);
		}
	}

	/**
	 * Ids that find no record are skipped, and the rest are deleted in one call.
	 */
	public void delete(List<String> extpropertyIds) {
		List<RepExtproperty> repExtpropertys = new ArrayList<RepExtproperty>();
		for (String id : extpropertyIds) {
			RepExtproperty repExtproperty = gdao.findById(RepExtproperty.class, id);
			if (repExtproperty != null) {
				repExtpropertys.add(repExtproperty);
			}
		}
		gdao.delete(repExtpropertys);
	}

	/**
	 * A blank code or no match returns a new, empty RepExtproperty instead of null. Callers must
	 * test its fields to tell whether anything was found.
	 */
	public RepExtproperty getRepExtpropertyByCode(String extpropertyCode) {
		RepExtproperty repExtproperty = new RepExtproperty();
		if (StringUtils.isNotBlank(extpropertyCode)) {
			List<RepExtproperty> repExtpropertys = gdao.queryHQL("from RepExtproperty where  extpropertyCode=?",
					extpropertyCode);
			if (!repExtpropertys.isEmpty()) {
				repExtproperty = repExtpropertys.get(0);
			}
		}
		return repExtproperty;
	}

}
