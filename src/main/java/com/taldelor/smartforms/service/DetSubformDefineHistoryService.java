/*
 * Keeps dated snapshots of subform definitions and reads them back. saveHistory copies a
 * definition into a new history row. shows pages one subform's history, newest first, and returns
 * total and rows. getById overlays a chosen snapshot onto the subform's live definition after
 * detaching that object from the session.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.dao.DetSubformDefineDao;
import com.taldelor.smartforms.entity.DetSubformDefine;
import com.taldelor.smartforms.entity.DetSubformDefineHistory;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetSubformDefineHistoryService extends BaseDataService {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(DetSubformDefineHistoryService.class);
	@Autowired
	private DetSubformDefineDao detSubFormDefineDao;

	
	public void saveHistory(DetSubformDefine detSubformDefine,String creator){
		String uid = "subfrmid_his:"+ UUID.randomUUID().toString();
		DetSubformDefineHistory detSubformDefineHistory = new DetSubformDefineHistory();
		// Properties are matched by name, so only fields both types share carry over; the three
		// setters below run afterwards and override any copied values.
		BeanUtils.copyProperties(detSubformDefine,detSubformDefineHistory);
		Timestamp ts = new Timestamp(new Date().getTime());
		detSubformDefineHistory.setCreateTime(ts);
		detSubformDefineHistory.setCreator(creator);
		detSubformDefineHistory.setHistId(uid);
		gdao.save(detSubformDefineHistory);
	}
	
	public Map<String, Object> shows(String formId,int page, int rows) {
		String hql = "from DetSubformDefineHistory where subformId=? order by createTime desc";
		// formId binds the query's single placeholder.
		List<DetSubformDefineHistory>  historys = gdao.findByPage(hql, page, rows, formId);
		for (DetSubformDefineHistory history : historys) {
			//起草人
			OrgEmployee employee = gdao.findById(OrgEmployee.class, history.getCreator());
			if (employee != null) {
				history.setCreatorName(employee.getNickName());
			}
		}
		// The same query and parameter give the total, so it counts all matching rows rather than
		// only this page.
		Long count = gdao.count(hql, new Object[] { formId });

		Map<String, Object> results = new HashMap<String, Object>();
		results.put("total", count);
		results.put("rows", historys);
		return results;
	}

	/**
	 * 根据历史记录主键获取子表单定义对象
	 * @param histId  历史记录id
	 * @return
	 */
	public DetSubformDefine getById(String histId) {
		// Stays null for a blank id, an unknown history row or a missing definition.
		DetSubformDefine formDef = null;
		if (StringUtils.isNotBlank(histId)) {
			DetSubformDefineHistory history = gdao.findById(
					DetSubformDefineHistory.class, histId);
			if (history != null) {
				formDef = gdao.findById(DetSubformDefine.class, history.getSubformId());
				if (formDef != null) {
					gdao.getSession().evict(formDef); // 历史内容只用于查看或恢复, 不直接写回子表单
					// These names are skipped, so the definition keeps its own key, creator,
					// creation time, application and editor.
					BeanUtils.copyProperties(history, formDef, new String[] { "subformId","creator",
							"createTime","datApplication","subformEditor" });
				}
			}
		}
		return formDef;
	}
	
}
