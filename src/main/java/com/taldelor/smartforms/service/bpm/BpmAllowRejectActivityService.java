/*
 * Records which activities a given activity may reject back to, as BpmAllowRejectActivity rows.
 * update replaces that set from a comma-separated id string, and getAllowRejectActivity loads the
 * rows with source and target activity metadata attached.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAllowRejectActivity;
import com.taldelor.smartforms.service.BaseDataService;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *  对应实体类,表BpmAllowRejectActivity的业务数据操作
 */
@Service
public class BpmAllowRejectActivityService extends BaseDataService {

	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;

	/**
	 * Deletes every row for activityId, then inserts one row per non-blank comma-separated id;
	 * e.g. "a1,,a2" gives two rows. Ids are not trimmed, duplicates produce duplicate rows, and
	 * blank input leaves no rows.
	 */
	public void update(String activityId, String nextactivities) {

		gdao.deleteByHql("delete from BpmAllowRejectActivity where activityId=?", activityId);

		if (StringUtils.isNotBlank(nextactivities)) {
			String[] activityMetaByActivityIds = nextactivities.split(",");
			for (String activityMetaByActivityId : activityMetaByActivityIds) {
				if (StringUtils.isNotBlank(activityMetaByActivityId)) {
					String listId = "bpm_rejacty:";
					BpmAllowRejectActivity bpmAllowRejectActivity = new BpmAllowRejectActivity();
					bpmAllowRejectActivity.setListId(new StringBuilder(listId).append(UUID.randomUUID().toString()).toString());
					bpmAllowRejectActivity.setActivityId(activityId);
					bpmAllowRejectActivity.setRejectActivityId(activityMetaByActivityId);
					gdao.save(bpmAllowRejectActivity);
				}
			}
		}else{
			return;
		}
	}
	
	public List<BpmAllowRejectActivity>	getAllowRejectActivity(String activityId){
		//根据节点 活动id 定位结果集
		String hql = "from BpmAllowRejectActivity where activityId=?";
		//结果影射		
		List<BpmAllowRejectActivity> bpmAllowRejectActivitys = gdao.queryHQL(hql,activityId);
		
		// The source meta is loaded once and shared by every row, while each reject target is
		// loaded on its own. A meta that is not found leaves that field unset.
		BpmActivityMeta meta = bpmActivityMetaService.load(activityId);
		for (BpmAllowRejectActivity acty : bpmAllowRejectActivitys) {
			if(meta!=null){
				acty.setActivityMeta(meta);
			}
			BpmActivityMeta rejectMeta = bpmActivityMetaService.load(acty.getRejectActivityId());
			if(rejectMeta!=null){
				acty.setRejectActivityMeta(rejectMeta);
			}
		}
		
		return	bpmAllowRejectActivitys;
	}

}
