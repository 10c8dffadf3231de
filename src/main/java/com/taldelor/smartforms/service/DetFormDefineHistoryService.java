/*
 * Keeps a version history of form definitions. save copies a form definition into a new history
 * row, shows pages through a form's history with creator nicknames filled in, and getById rebuilds
 * a detached form definition from one history row for viewing or restoring.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormDefineHistory;
import com.taldelor.smartforms.entity.OrgEmployee;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class DetFormDefineHistoryService extends BaseDataService {

	/**
	 * The history creator is the form's updateBy, i.e. whoever produced this version, and the time
	 * is when the copy was taken, not the form's own timestamps.
	 */
	public void save(DetFormDefine dbFormDef) {
		DetFormDefineHistory hist = new DetFormDefineHistory();
		BeanUtils.copyProperties(dbFormDef, hist);
		hist.setHistId("hisfromid:"+UUID.randomUUID().toString());
		hist.setCreator(dbFormDef.getUpdateBy());
		hist.setCreateTime(new Timestamp(new Date().getTime()));
		super.gdao.save(hist);
	}

	/**
	 * Returns a map with "total" from a count over the same query and "rows" for the requested
	 * page; creatorName stays unset when the creator has no employee record.
	 */
	public Map<String, Object> shows(String formId, int page, int rows) {
		String hql = "from DetFormDefineHistory where formId=? order by createTime desc";
		List<DetFormDefineHistory> detFormDefines = super.gdao.findByPage(hql, page, rows, formId);
		for (DetFormDefineHistory detFormDefine : detFormDefines) {
			OrgEmployee employee = this.gdao.findById(OrgEmployee.class, detFormDefine.getCreator());
			if(employee != null) {
				detFormDefine.setCreatorName(employee.getNickName());
			}
		}
		Long count = super.gdao.count(hql, new Object[] { formId });
		Map<String,Object> results = new HashMap<String,Object>();
		results.put("total", count);
		results.put("rows", detFormDefines);
		return results;
	}

	/**
	 * Returns null for a blank id, an unknown history row or a form that no longer exists. The
	 * excluded properties keep the current form's id, creator, creation time and related
	 * collections, so only the definition content comes from the history row.
	 */
	public DetFormDefine getById(String histId) {
		DetFormDefine formDef = null;
		if(StringUtils.isNotBlank(histId)) {
			DetFormDefineHistory detFormDefineHistory = super.gdao.findById(DetFormDefineHistory.class, histId);
			if(detFormDefineHistory != null) {
				formDef = super.gdao.findById(DetFormDefine.class, detFormDefineHistory.getFormId());
				if(formDef != null) {
					super.gdao.getSession().evict(formDef); // 历史内容只用于查看或恢复, 不直接写回表单
					BeanUtils.copyProperties(detFormDefineHistory, formDef, new String[] {
						"formId", "creator", "createTime", "datApplication", "detFormFields", "detFormRightSets" });
				}
			}
		}
		return formDef;
	}
}
