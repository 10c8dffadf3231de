/*
 * Records snapshots of shared subform definitions and reads them back. saveHistory copies a
 * definition into a new history row with its own id, time and creator. shows pages one subform's
 * history newest first, fills creator names from employee records, and returns the total with the
 * rows. getById loads the live definition, detaches it and overlays a history row's fields on it.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DetShareSubformDefine;
import com.taldelor.smartforms.entity.DetShareSubformDefineHistory;
import com.taldelor.smartforms.entity.OrgEmployee;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class DetShareSubformDefineHistoryService extends BaseDataService {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(DetShareSubformDefineHistoryService.class);

	public void saveHistory(DetShareSubformDefine subformDef,String creator){
		// The random suffix gives each call a new row, even for an unchanged definition.
		String uid = "subfrmid_his:" + UUID.randomUUID().toString();
		DetShareSubformDefineHistory detShareSubformDefineHistory = new DetShareSubformDefineHistory();
		// The copy runs first so the setters below override any copied createTime or creator.
		BeanUtils.copyProperties(subformDef, detShareSubformDefineHistory);

		Timestamp ts = new Timestamp((new Date()).getTime());
		detShareSubformDefineHistory.setCreateTime(ts);
		detShareSubformDefineHistory.setCreator(creator);
		detShareSubformDefineHistory.setHistId(uid);
		gdao.save(detShareSubformDefineHistory);
	}

	public Map<String, Object> shows(String formId, int page, int rows) {
		String hql = "from DetShareSubformDefineHistory where subformId=? order by createTime desc";
		List<DetShareSubformDefineHistory> historys = gdao.findByPage(hql, page, rows, formId);
		for(DetShareSubformDefineHistory history:historys){
			// There is one lookup per row, and a creator with no employee record leaves
			// creatorName unset.
			OrgEmployee employee = gdao.findById(OrgEmployee.class,history.getCreator());
			if(employee!=null){
				history.setCreatorName(employee.getNickName());
			}
		}
		// The count reuses the query, so total covers every history row of the subform, not just
		// this page.
		Long count = gdao.count(hql, new Object[] { formId });
		Map<String, Object> results = new HashMap<String, Object>();
		results.put("total", count);
		results.put("rows", historys);
		return results;
	}

	public DetShareSubformDefine getById(String histId) {
		// The method returns null when histId is blank or either lookup finds nothing.
		DetShareSubformDefine formDef = null;
		if(StringUtils.isNotBlank(histId)){
			DetShareSubformDefineHistory history = gdao.findById(DetShareSubformDefineHistory.class, histId);
			if(history!=null){
				formDef=gdao.findById(DetShareSubformDefine.class,history.getSubformId());
				if(formDef!=null){
					gdao.getSession().evict(formDef); // 历史内容只用于查看或恢复, 不直接写回子表单
					// The listed fields keep the live definition's values, and everything else
					// comes from the history row.
					BeanUtils.copyProperties(history, formDef,new String[] { "subformId", "creator", "createTime" ,"datApplication","subformEditor" });
				}

			}
		}
		return formDef;
	}
}
