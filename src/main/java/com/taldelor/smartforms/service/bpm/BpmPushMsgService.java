/*
 * Keeps one reminder row per combination of snapshot, instance and activity. saveOrUpdate inserts
 * a row when no stored row has that triple, and otherwise overwrites the first match. Reminders
 * are read by status, and update writes an entity back as given.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmPushMsg;
import com.taldelor.smartforms.service.BaseDataService;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * 流程提醒
 * 
 *
 */
@Service
@Deprecated
public class BpmPushMsgService extends BaseDataService {

	private static final	Logger	LOG	= LoggerFactory.getLogger(BpmPushMsgService.class);
	
	private static final	long	serialVersionUID	= 1L;
	
	/**
	 * 插入或者更新流程提醒
	 * 
	 * @param bpmPushMsg
	 */
	public void saveOrUpdate(BpmPushMsg bpmPushMsg)
	{
		String hql = "from BpmPushMsg where snapshotId=? and instanceId=? and activityBpdId=?";
		List<BpmPushMsg> bpmPushMsgExist =
				this.gdao.queryHQL(hql, bpmPushMsg.getSnapshotId(), bpmPushMsg.getInstanceId(), bpmPushMsg.getActivityBpdId());
		
		// Only new rows get an ID and createTime here; both fields are left out when copying onto
		// an existing row, so they keep their first values.
		if(bpmPushMsgExist.isEmpty())
		{
			bpmPushMsg.setCreateTime(new Date());
			bpmPushMsg.setMsgId("pushmsg:" + UUID.randomUUID().toString());
			this.gdao.save(bpmPushMsg);
		}else{
			BpmPushMsg pushMsg = bpmPushMsgExist.get(0);
			// All other properties are copied, nulls included, so fields left empty in the input
			// are cleared on the stored row.
			BeanUtils.copyProperties(bpmPushMsg, pushMsg, new String[]{"msgId", "createTime"});
			this.gdao.update(pushMsg);
		}
	}
	
	/**
	 * 根据状态获取提醒列表
	 * 
	 * @param status 状态
	 * @return
	 */
	public List<BpmPushMsg> getBpmPushMsgByStatus(int status)
	{
		String hql = " from BpmPushMsg where status=?";
		List<BpmPushMsg> bpmPushMsgs = this.gdao.queryHQL(hql, status);
		return bpmPushMsgs;
	}
	
	/**
	 * 更新提醒
	 * 
	 * @param bpmPushMsg
	 */
	public void update(BpmPushMsg bpmPushMsg)
	{
		// Writes the entity as is, without the triple lookup or field protection that saveOrUpdate
		// applies.
		this.gdao.update(bpmPushMsg);
	}
}
