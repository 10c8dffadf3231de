/*
 * Keeps a visibility mode ("bizMode") for each pair of form business panel and workflow activity,
 * stored as BpmActivityBizPanel rows. Both read methods take panel records from
 * DetFormBizPanelService and resolve each mode through getBizMode, which reports "hidden" when no
 * row exists. getAllBizPanel follows panel → form id → workflow code → process definition →
 * user-task activities → snapshot, and builds one map per activity. update replaces the row for
 * one pair, and delete clears every row of the given panels.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.bpm.BpmActivityBizPanel;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DetFormBizPanelService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmActivityBizPanelService extends BaseDataService {
	
	@Autowired
	private DetFormBizPanelService detFormBizPanelService;
	
	@Autowired
	private BpmProcessFormMapService bpmProcessFormMapService;
	
	@Autowired
	private BpmProcessMetaService  bpmProcessMetaService;
	
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;
	
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;
	
	/**
	 *	获取流程表单业务面板note记录 
	 *  0.1.查询表单下业务面板
	 *  0.2.查询面板	对应note 
	 *  -- 如果table中存在 则为对应权限结果  已table结果为结果返回
	 *  -- 不存在 则权限为不可见
	 * @param formId	
	 * @param activityId
	 */
	public	List<Map<String,String>>	getAllFields(String formId,String activityId,String bizPanelName){
		// One map per panel returned by listAll, with each mode resolved against the single
		// activityId passed in; no panels gives an empty list.
		List<Map<String,String>>	results = new ArrayList<>();
		List<DetFormBizPanel> detFormBizPanels = detFormBizPanelService.listAll(formId,bizPanelName);
		for (DetFormBizPanel detFormBizPanel : detFormBizPanels) {
			String bizpanelId = detFormBizPanel.getBizpanelId();
			String name = detFormBizPanel.getName();
			String description = detFormBizPanel.getDescription();
			// Each panel runs its own query through getBizMode, so a panel with no stored row
			// comes back as "hidden".
			String bizMode = getBizMode(activityId,bizpanelId);
			
			Map<String, String> tmp = new HashMap<>();
			tmp.put("bizpanelId", bizpanelId);
			tmp.put("name", name);
			tmp.put("description", description);
			tmp.put("bizMode", bizMode);
			results.add(tmp);
		}
		return	results;
	}
	
	/**
	 * 	全表记录 查找  或 节点名称 查找
	 */
	public	List<Map<String,String>>	getAllBizPanel(String bizpanelId,String activityName,String snapshotName) throws Exception{
		
		// Every early exit (unknown panel, blank workflow code, no process definition) returns
		// this list empty.
		List<Map<String,String>>	results = new ArrayList<>();
		
		//1. 根据面板id查找formId 
		DetFormBizPanel BizPanelTmp = detFormBizPanelService.getById(bizpanelId);
		
		if(BizPanelTmp	!=	null){
			
			String	formId	=	BizPanelTmp.getFormId();
			//2. 根据formId 查找流程
			String	workflowCode	 = bpmProcessFormMapService.getWorkflowCode(formId);
			if(StringUtils.isNotBlank(workflowCode)){
				
				//3. 根据流程编码 查找流程定义
				BpmProcessMeta	bpmProcessMeta	=	bpmProcessMetaService.getBpmProcessMetaByCode(workflowCode);
				
				if(null != bpmProcessMeta){
					
					//4. 根据流程定义 查找用户任务节点
					List<BpmActivityMeta> bpmActivityMetas = bpmActivityMetaService.getUserTaskMeta(bpmProcessMeta.getBpdId(),activityName);
					
					// Yields one candidate entry per user-task activity; activityName is passed on
					// as a filter to getUserTaskMeta.
					for (BpmActivityMeta bpmActivityMeta : bpmActivityMetas) {
						
						String bizId = BizPanelTmp.getBizpanelId();	//面板id
						String name = BizPanelTmp.getName();		//面板name
						String description = BizPanelTmp.getDescription();//面板描述说明
						// The mode is looked up per activity, so the same panel can show different
						// modes on different activities.
						String bizMode	 = getBizMode(bpmActivityMeta.getActivityId(),bizId);//获取权限
						String snapshotUid =  bpmActivityMeta.getSnapshotUid();	//关联快照id
						
						BpmProcessSnapshot bpmProcessSnapshot =  bpmProcessSnapshotService.getSnapshotById(snapshotUid);
						
						// An activity whose snapshot uid resolves to no snapshot is left out of
						// the results entirely.
						if(bpmProcessSnapshot	!=	null){
							Map<String,String>	tmp	= new HashMap<>();
							
							tmp.put("activityId", bpmActivityMeta.getActivityId());
							tmp.put("activityName",bpmActivityMeta.getActivityName());
							//业务面板
							tmp.put("bizpanelId", bizId);
							tmp.put("name",	name);
							tmp.put("description", description);
							tmp.put("bizMode", bizMode);
							//快照
							tmp.put("snapshotName",bpmProcessSnapshot.getSnapshotName());
							
							// A non-blank snapshotName keeps only rows whose stored snapshot name
							// equals the trimmed filter; e.g. filter " V1 " matches stored "V1". A
							// null stored name becomes "", so it never matches a non-blank filter.
							if(StringUtils.isNotBlank(snapshotName)){
								String	tmpName	=	bpmProcessSnapshot.getSnapshotName();
								tmpName	=	tmpName	==	null?"":tmpName;
								if(	tmpName.equals(snapshotName.trim())){
									results.add(tmp);	
								}
							}else{
								results.add(tmp);
							}
						}
					}
					return	results;
				}
			}
		}
		return	results;
	}
	
	/**
	 * Arguments are bound in HQL order (bizpanelId, then activityId), which is the reverse of the
	 * parameter order. If several rows match, the first one returned wins.
	 */
	public String getBizMode(String activityId,String bizpanelId){
		String hql = "from BpmActivityBizPanel where bizpanelId=? and activityId=?";
		List<BpmActivityBizPanel> bpmActivityBizPanels = gdao.queryHQL(hql, bizpanelId, activityId);
		if (bpmActivityBizPanels.isEmpty()) {
			return "hidden";
		}
		return bpmActivityBizPanels.get(0).getBizMode();
	}
	
	/**
	 * The delete runs first, so this method leaves at most one row per pair. A blank bizMode
	 * leaves no row, which getBizMode then reads as "hidden".
	 */
	public void update(String bizpanelId,String activityId,String bizMode){
		String delHql = "delete from BpmActivityBizPanel where bizpanelId=:bizpanelId and activityId=:activityId";
		Query query = gdao.getSession().createQuery(delHql);
		query.setParameter("bizpanelId", bizpanelId);
		query.setParameter("activityId", activityId);
		query.executeUpdate();
		
		if (StringUtils.isNotBlank(bizMode)) {
			BpmActivityBizPanel bpmActivityBizPanel = new BpmActivityBizPanel();
			bpmActivityBizPanel.setActivityBizId(new StringBuilder("activityBizPanelId:").append(UUID.randomUUID().toString()).toString());
			bpmActivityBizPanel.setActivityId(activityId);
			bpmActivityBizPanel.setBizpanelId(bizpanelId);
			bpmActivityBizPanel.setBizMode(bizMode);
			gdao.save(bpmActivityBizPanel);
		}
	}
	
	
	/**
	 * Runs one bulk delete per panel id, removing that panel's modes for every activity.
	 */
	public	void	delete(List<String>	bizpanelIds){
		for (String bizpanelId : bizpanelIds) {
			String delHql = "delete from BpmActivityBizPanel where bizpanelId=:bizpanelId";
			Query query = gdao.getSession().createQuery(delHql);
			query.setParameter("bizpanelId", bizpanelId);
			query.executeUpdate();
		}	
	}
	
	
	/**
	 * Returns the stored rows as they are; activities with no row get no "hidden" fallback here.
	 */
	public	List<BpmActivityBizPanel>	getByActivityId(String activityId){
		String hql = "from BpmActivityBizPanel where activityId=?";
		List<BpmActivityBizPanel> bpmActivityBizPanels = gdao.queryHQL(hql,activityId);
		return	bpmActivityBizPanels;
	}
	
}
