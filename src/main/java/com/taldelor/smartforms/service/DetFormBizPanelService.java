/*
 * Manages the business control panels of a form: creating, updating, listing and deleting them,
 * and deciding at run time whether a panel is hidden or readable for a user on a document. Create
 * and update refuse a name already used by another panel of the same form, stamp times, persist
 * through the inherited gdao and then register the panel owner through the owner service. Delete
 * removes the panel rows first, then the owner, activity-mode and control-policy rows that carry
 * the same ids. bizpanelCTL combines the per-activity modes of the workflow with the
 * control-policy service to produce the mode string.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmPassBy;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.bpm.BpmActivityBizPanelService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.service.bpm.BpmPassByService;
import com.taldelor.smartforms.service.bpm.BpmProcessFormMapService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetFormBizPanelService  extends BaseDataService{
	
	private static final Logger LOG = LoggerFactory.getLogger(DetFormBizPanelService.class);
	
	@Autowired
	private DetBizPanelOwnerService detBizPanelOwnerService;
	@Autowired
	private BpmActivityBizPanelService bpmActivityBizPanelService;
	@Autowired
	private DetFormPanelBizctrlService detFormPanelBizctrlService;
	/**
	 * Reference to this service's own bean; getSnapshotName calls getById through it rather than
	 * directly on this instance.
	 */
	@Autowired
	private DetFormBizPanelService detFormBizPanelService;
	@Autowired
	private BpmProcessFormMapService bpmProcessFormMapService;
	@Autowired
	private BpmProcessMetaService bpmProcessMetaService;
	
	@Autowired
	private BpmInstanceExchangeRecordService bpmInstanceExchange;
	
	@Autowired
	private BpmPassByService bpmPassByService;
	
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;
	
	/**
	 * Names are unique per form: if form F already has a panel named "A", a second create of "A"
	 * in F throws, while "A" in another form succeeds. The owner record is written only after the
	 * panel row is saved, using the id assigned here.
	 */
	public void create(DetFormBizPanel detFormBizPanel) throws Exception {
		String hql = "from DetFormBizPanel where formId=? and name=?";
		List<DetFormBizPanel> exist = gdao.queryHQL(hql, detFormBizPanel.getFormId(),detFormBizPanel.getName() );
		if(exist.isEmpty()){
			Timestamp ts = new Timestamp(new Date().getTime());
			detFormBizPanel.setCreateTime(ts);
			detFormBizPanel.setUpdateTime(ts);
			// Any id set by the caller is overwritten, so the returned object carries the
			// generated "bizpanelId:" plus UUID key that later owner, activity and policy rows
			// refer to.
			detFormBizPanel.setBizpanelId("bizpanelId:" + UUID.randomUUID().toString());
			super.gdao.save(detFormBizPanel);
			detBizPanelOwnerService.creat( detFormBizPanel.getBizFieldOwnerId(), 
				detFormBizPanel.getAppId(), detFormBizPanel.getFormId(), detFormBizPanel.getUpdateBy(), detFormBizPanel.getBizpanelId());
		}else{ 
			throw new SmartformsException( "保存失败,业务控制块名称已存在") ;
		}
	}
	
	/**
	 * Registers the same owner for every given panel id, one creat call each; an empty list does
	 * nothing.
	 */
	public void updateFieldOwner(List<String> bizpanelIds, String adminRoleNum, String formId, 
			String appId, String updateBy) {
		for(String bizpanelId : bizpanelIds){
			detBizPanelOwnerService.creat(adminRoleNum, appId, formId, updateBy, bizpanelId);
		}
	}
	
	public List<DetFormBizPanel> listAll(String formId){ 
		List<DetFormBizPanel> detFormBizPanels = new ArrayList<DetFormBizPanel>();
		String hql = "from DetFormBizPanel where formId=? order by createTime desc";
		detFormBizPanels = gdao.queryHQL(hql, formId);
		return detFormBizPanels;
	}
	
	/**
	 * A blank name returns every panel of the form, newest first; otherwise the name is wrapped as
	 * a substring pattern, e.g. "pay" becomes "%pay%" and matches "Repayment".
	 */
	public List<DetFormBizPanel> listAll(String formId, String bizPanelName) {
		List<DetFormBizPanel> detFormBizPanels = new ArrayList<DetFormBizPanel>();
		String hql = "from DetFormBizPanel where formId=?";
		List<Object> params = new ArrayList<Object>();
		params.add(formId);
		if(StringUtils.isNotBlank(bizPanelName)) {
			hql = new StringBuilder(hql).append(" and name like ?")
				.toString();
			params.add("%" + bizPanelName + "%");
		}
		hql = new StringBuilder(hql)
			.append(" order by createTime desc").toString();
		detFormBizPanels = gdao.queryHQL(hql, params.toArray());
		return detFormBizPanels;
	}
	
	/**
	 * The duplicate check excludes the panel's own id, so saving with an unchanged name passes.
	 * The stored entity is loaded and every property of the input except creator and createTime is
	 * copied onto it, so fields left empty on the input also reach the stored row.
	 */
	public void update(DetFormBizPanel detFormBizPanel) throws Exception {
		String hql = "from DetFormBizPanel where formId=? and name=? and bizpanelId!=?";
		List<DetFormBizPanel> exist = gdao.queryHQL(hql, detFormBizPanel.getFormId(), detFormBizPanel.getName(), detFormBizPanel.getBizpanelId());
		if(exist.isEmpty()){
			Timestamp ts = new Timestamp(new Date().getTime());
			detFormBizPanel.setUpdateTime(ts);
			DetFormBizPanel bizPanel = super.gdao.findById(DetFormBizPanel.class, detFormBizPanel.getBizpanelId());
			BeanUtils.copyProperties(detFormBizPanel, bizPanel, new String[] { "creator", "createTime" });
			super.gdao.update(bizPanel);
			detBizPanelOwnerService.creat(bizPanel.getBizFieldOwnerId(), bizPanel.getAppId(),
					bizPanel.getFormId(), bizPanel.getUpdateBy(), bizPanel.getBizpanelId());
		}else{
			throw new SmartformsException( "保存失败,业务控制块名称已存在") ;
		}
	}
	
	/**
	 * The empty check skips the bulk HQL delete and all three dependent deletes; otherwise the
	 * panels go first, then owner, activity-mode and control-policy rows for the same ids.
	 */
	public void delete(List<String> bizpanelIds){
		if(!bizpanelIds.isEmpty()) {
			String hql = "delete from DetFormBizPanel where bizpanelId in (:bizpanelId)";
	    	Query query = gdao.getSession().createQuery(hql);
	    	query.setParameterList("bizpanelId", bizpanelIds);
	    	query.executeUpdate();
			detBizPanelOwnerService.delete(bizpanelIds);
			bpmActivityBizPanelService.delete(bizpanelIds);
			detFormPanelBizctrlService.delete(bizpanelIds);
		}
	}
	
	/**
	 * Returns the first panel matching form and name, or null when none does.
	 */
	public DetFormBizPanel getByName(String name, String formId) {
		String hql = "from DetFormBizPanel where formId=? and name=?";
		List<DetFormBizPanel> exist = gdao.queryHQL(hql, formId,name );
		if(exist.isEmpty()){
			return null;
		}
		return exist.get(0);
	}

	public DetFormBizPanel getById(String bizpanelId) {
		DetFormBizPanel detFormBizPanel = super.gdao.findById(DetFormBizPanel.class, bizpanelId);
		return detFormBizPanel;
	}
	
	/**
	 * Upsert keyed on form and name: a missing panel is saved with a fresh id and timestamps but,
	 * unlike create, no owner record; an existing one only gets the new description and update
	 * time.
	 */
	public void updateByName(DetFormBizPanel detFormBizPanel) throws Exception {
		String hql = "from DetFormBizPanel where formId=? and name=?";
		List<DetFormBizPanel> exist = gdao.queryHQL(hql, detFormBizPanel.getFormId(), detFormBizPanel.getName());
		if(exist.isEmpty()) {
			Timestamp ts = new Timestamp(new Date().getTime());
			detFormBizPanel.setCreateTime(ts);
			detFormBizPanel.setUpdateTime(ts);
			detFormBizPanel.setBizpanelId("bizpanelId:" + UUID.randomUUID().toString());
			super.gdao.save(detFormBizPanel);
		}else{
			DetFormBizPanel tmp = exist.get(0);
			Timestamp ts = new Timestamp(new Date().getTime());
			tmp.setUpdateTime(ts);
			tmp.setDescription(detFormBizPanel.getDescription());
			super.gdao.update(tmp);
		}
	}
	
	/**
	 * Walks panel, then form id, then workflow code, then process meta, then the snapshots with
	 * that meta's bpdId and processAppId, collecting their names. Any missing link along the way
	 * yields an empty list.
	 */
	public List<String> getSnapshotName(String bizpanelId ) throws Exception{
		List<String> snapshotNames = new ArrayList<String>();
		DetFormBizPanel BizPanelTmp = detFormBizPanelService.getById(bizpanelId);
		if(BizPanelTmp != null) {
			String formId = BizPanelTmp.getFormId();
			String workflowCode = bpmProcessFormMapService.getWorkflowCode(formId);
			if(StringUtils.isNotBlank(workflowCode)) {
				BpmProcessMeta bpmProcessMeta = bpmProcessMetaService.getBpmProcessMetaByCode(workflowCode);
				if(bpmProcessMeta != null) {
					List<BpmProcessSnapshot> bpmProcessSnapshots = super.gdao.queryHQL("from BpmProcessSnapshot where bpdId=? and processAppId=?",
							bpmProcessMeta.getBpdId(), bpmProcessMeta.getProcessAppId());
					for(BpmProcessSnapshot bpmProcessSnapshot : bpmProcessSnapshots) {
						String snapshotName = bpmProcessSnapshot.getSnapshotName();
						snapshotNames.add(snapshotName);
					}
					return snapshotNames;
				}
			}
		}
		return snapshotNames;
	}

	// 业务块显示控制策略：默认为隐藏；不在审批节点时，按用户经手的流转记录所在节点的模式决定是否可阅；
	// 在审批节点时取该节点的模式；仍为隐藏时再查询业务块控制策略
	public String bizpanelCTL(BpmActivityMeta activityMeta, String bizpanelId, String documentId,String empNum) throws Exception{
		String activityId = activityMeta.getActivityId();
		String mode = "hidden";
		// Blank activity id takes the off-node path.
		if(!StringUtils.isNotBlank(activityId)) {
			// Uses the user's own exchange records except those of type "retake"; when there are
			// none, the records sent by each user who passed the document to this user are used
			// instead.
			List<BpmInstanceExchangeRecord> records =  bpmInstanceExchange.listByUserExcludeType(documentId, empNum, "retake");
			if(records.isEmpty())
			{
				List<BpmPassBy> passBys =  bpmPassByService.listByTargetUser(documentId, empNum);
				for(BpmPassBy passBy : passBys) {
					records.addAll(bpmInstanceExchange.listByFromUser(documentId, passBy.getFromUserId()));
				}
			}
			// Any record whose source node gives the panel "edit" or "read" makes the result
			// "read", and nothing sets it back. With records at nodes of modes hidden and edit the
			// result is "read": off the node, edit is lowered to read.
			for(BpmInstanceExchangeRecord record : records){
				String srcNodeId = record.getSrcNodeId();
				String snapshotId = record.getSnapshotId();
				BpmActivityMeta meta = bpmActivityMetaService.getBpmActivityMeta(srcNodeId, snapshotId);
				if(meta != null){
					String tmp = bpmActivityBizPanelService.getBizMode(meta.getActivityId(), bizpanelId);
					if("edit".equalsIgnoreCase(tmp)){
						mode = "read";
					}else if ("read".equalsIgnoreCase(tmp)){
						mode = "read";
					}
				}
			}
		}else{
			mode = bpmActivityBizPanelService.getBizMode(activityId,bizpanelId);
		}
		
		// The control-policy service is consulted only while the mode is still hidden; a null
		// result or the literal string "null" keeps "hidden".
		if("hidden".equalsIgnoreCase(mode)){
			String tmp = mode ;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("bizpanelId", bizpanelId);
			params.put("empNum", empNum);
			params.put("mode", mode);
			params.put("documentId", documentId);
			mode = detFormPanelBizctrlService.isPermittedToDispaly(params);
			if(mode==null || mode.equalsIgnoreCase("null")){
				mode = tmp;
			}
		}
		
		return mode;
	}
}
