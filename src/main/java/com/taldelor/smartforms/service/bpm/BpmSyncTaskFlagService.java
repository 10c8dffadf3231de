/*
 * Keeps a sync flag record per task, tying a document, process instance and task together. create
 * stores a new flag in state "on", with the current user's number taken from the Shiro session
 * attribute "_currUserNum". updateSyncStatus switches an existing flag to "off", the two listAll
 * methods read flags back, and delete removes flags by ID while reporting what it removed.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmSyncTaskFlag;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 记录流程任务的同步状态
 */
@Service
public class BpmSyncTaskFlagService extends BaseDataService {
    private static final Logger  LOG = LoggerFactory.getLogger(BpmSyncTaskFlagService.class);
	
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	
	/**
	 * 查询所有任务同步标记
	 * @return
	 */
	public List<BpmSyncTaskFlag> listAll(){
		
		List<BpmSyncTaskFlag> flagList=gdao.findAll(BpmSyncTaskFlag.class);
		
		if(flagList.isEmpty()) {
			LOG.warn("任务同步标记列表是空的！");
		}
		
		return flagList;
		
	}

	/**
	 * 查询指定同步状态的任务同步标记
	 * @param syncStatus
	 * @return
	 */
	public List<BpmSyncTaskFlag> listAll(String syncStatus){
		
		// An empty result is only logged as a warning; it is still returned to the caller.
		List<BpmSyncTaskFlag> flagList=gdao.queryHQL("from BpmSyncTaskFlag where syncStatus=?", syncStatus);
		
		if(flagList.isEmpty()) {
			LOG.warn("任务同步标记列表是空的！状态："+syncStatus);
		}
		
		return flagList;
		
	}
	
	/**
	 * 创建同步标记
	 * @param documentId
	 * @param instanceId
	 * @param taskId
	 * @return
	 */
	public String create(String documentId,String instanceId,String taskId) {
		
		BpmSyncTaskFlag syncFlag=new BpmSyncTaskFlag();
		
		String flagId="bpm_sync_flag:"+UUID.randomUUID().toString();
		syncFlag.setFlagId(flagId);
		syncFlag.setDocumentId(documentId);
		syncFlag.setInstanceId(instanceId);
		syncFlag.setTaskId(taskId);
		Timestamp tsnow=new Timestamp(new Date().getTime());
		syncFlag.setCreateTime(tsnow);
		syncFlag.setUpdateTime(tsnow);
		// Requires a Shiro subject with a session. If the attribute is missing, creator and
		// updateBy are left null.
		String empnum=(String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		syncFlag.setCreator(empnum);
		syncFlag.setUpdateBy(empnum);
		syncFlag.setSyncStatus("on");
		gdao.save(syncFlag);
		
		return flagId;
		
	}
	
	/**
	 * 删除任务同步标记
	 * @param ids
	 * @param retmsg	
	 */
	public void delete(String[] ids,StringBuilder retmsg) {
		
		List<BpmSyncTaskFlag> flagList=new ArrayList<>(); 
		
		// IDs with no stored flag are skipped. For each found flag, retmsg gets
		// "documentId,instid:instanceId(flagId)", followed by a "，" separator unless its ID is the
		// last in the array. For example, ids {a,b} that are both found give
		// "D1,instid:I1(a)，D2,instid:I2(b)".
		for(int i=0;i<ids.length;i++) {
			
			BpmSyncTaskFlag flag=gdao.findById(BpmSyncTaskFlag.class, ids[i]);
			
			if(flag!=null) {

				flagList.add(flag);
				retmsg.append(flag.getDocumentId())
					.append(",instid:").append(flag.getInstanceId())
					.append("(").append(flag.getFlagId()).append(")");
				if(i<(ids.length-1)) {
					retmsg.append("，");
				}
				
			}
			
		}
		
		// All found flags are deleted in one call, and only when at least one was found.
		if(!flagList.isEmpty()) {
			gdao.delete(flagList);
			LOG.info("删除任务同步标记，已删除："+retmsg.toString());
		}
		
	}
	
	/**
	 * 更新同步标记的同步状态
	 * @param flagId
	 */
	public void updateSyncStatus(String flagId) {
		
		BpmSyncTaskFlag syncFlag=gdao.findById(BpmSyncTaskFlag.class, flagId);
		
		if(syncFlag!=null) {

			Timestamp tsnow=new Timestamp(new Date().getTime());
			syncFlag.setUpdateTime(tsnow);
			// The updater is set to empty text rather than to the session user.
			syncFlag.setUpdateBy("");
			syncFlag.setSyncStatus("off");
			
			gdao.save(syncFlag);
			
			
		} else {
			
			LOG.warn("找不到任务同步标记，无法更新状态！标记ID："+flagId);
		}
		
		
	}
	
}
