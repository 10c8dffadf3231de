/*
 * Carries out the bookkeeping for retaking or cancelling a process instance, and flags an instance
 * for sync. `setRetakeRecord` and `setCancelRecord` run the same sequence. They set the document
 * control flags and write an operation log. They create an exchange record and an audit opinion
 * linked by its id. They then set a task sync flag, close the task infos, grant document rights,
 * switch off every oversign record of the document and close open next-task owners. The two differ
 * in which user numbers they pass and in which owners they close. `updateSyncInstanceTaskStatus`
 * stores an open sync signal for the instance found by document id.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.dao.bpm.BpmInstanceSyncSignalDao;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmInstanceSyncSignal;
import com.taldelor.smartforms.entity.bpm.BpmNextTaskOwner;
import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.SysOptrLogService;
import com.taldelor.smartforms.utils.HttpRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 
 *  Description: 批量操作处理类<br>
 *  Project name:smartforms<br>
 *  Package name:com.taldelor.smartforms.service.bpm<br> 
 */
@Service
public class BpmBatchOperationService extends BaseDataService{
	/**
	 * Used only to log failures that are caught and not rethrown.
	 */
	private static final Logger LOG=LoggerFactory.getLogger(BpmBatchOperationService.class);
	@Autowired
	private DatDocumentService datDocumentService;
	@Autowired
	private BpmInstanceExchangeRecordService bpmInstExchRecordService;
	@Autowired
	private BpmSyncTaskFlagService bpmSyncTaskFlagService;
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	@Autowired
	private BpmAuditRecordService bpmAuditRecordService;
	@Autowired
	private DatDocumentRightService datDocumentRightService;
	@Autowired
	private BpmOverSignRecordService bpmOverSignRecordService;
	@Autowired
	private BpmNextTaskOwnerService bpmNextTaskOwnerService;
	@Autowired
	private SysOptrLogService sysOptrLogService;
	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;
	@Autowired
	private BpmInstanceSyncSignalDao bpmInstanceSyncSignalDao;
	
	
	/**
	 * Here currUserNum is both the acting user and the target user, so the retaking user gets the
	 * record and the rights.
	 */
	public void setRetakeRecord(HttpServletRequest request,String documentId,String appId,String instanceId,
    		String taskId,String activityBpdId,String reason,List<String> taskIds,String currUserNum) {
		//更新表单控制字段
    	Map<String,Object> paramsMap=new HashMap<>();
    	// Exactly one status flag is "on" and the other four are "off", so the document shows only
    	// the retake state.
    	paramsMap.put("__retakeStatus", "on");
    	paramsMap.put("__rollbackStatus", "off");
        paramsMap.put("__transferStatus", "off");
        paramsMap.put("__oversignStatus", "off");
        paramsMap.put("__cancelStatus", "off");
    	datDocumentService.setDocumentValue(documentId, paramsMap);
    	
    	String ipAddr=HttpRequestUtils.getRemoteHost(request);
		String logmsg="取回流程实例，instanceId="+instanceId+"，documentId="+documentId;
		sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currUserNum);
    	
    	//创建bpm实例操作记录
    	String recordId="";
    	// A failure is logged and swallowed. recordId then keeps its initial value, and the audit
    	// opinion below is still created with it.
    	try {
    		recordId=bpmInstExchRecordService.create(request, documentId, taskId, appId, activityBpdId, "retake", currUserNum, reason, currUserNum);
    	}  catch (SmartformsException e) {
			LOG.error("创建审批操作记录失败！",e);
		}

    	//创建审批意见
    	try {
			// Passing recordId links this opinion to the exchange record created just above.
			bpmAuditRecordService.createAuditRecord(request, appId, documentId, taskId, false, "", reason, "retake", recordId, currUserNum);
		} catch (SmartformsException e) {
			LOG.error("创建审批意见失败！",e);
		}
    	
    	//更新同步任务同步标志
        bpmSyncTaskFlagService.create(documentId, instanceId, taskId);
        //更新任务关闭状态
        bpmTaskInfoService.updateTaskInfoClosedState(documentId, instanceId, taskIds);
    	
    	//取回时，权限让发起人拥有武权限，以便处理回单
		datDocumentRightService.saveNextOwnersRight(currUserNum, documentId, currUserNum);
		
        //关闭之前批量加签
        List<BpmOverSignRecord>	osrecList=bpmOverSignRecordService.listAll(documentId);
        // Ids are collected from every oversign record of the document, whatever their current
        // status, and all of them are set "off" in one call.
        List<String> osrecIds=new ArrayList<>();
        for(BpmOverSignRecord rec:osrecList) {
        	osrecIds.add(rec.getRecordId());
        }
        bpmOverSignRecordService.updateStatus(osrecIds, "off");
        
        // Maps each retaken task id to its node id, using the first task info when there are
        // several. Task ids with no task info are left out.
        Map<String,String> taskNodeInfos=new HashMap<>();
        for(String tkiid:taskIds) {
        	List<BpmTaskInfo> tkifos=bpmTaskInfoService.getTaskInfoByTaskId(tkiid);
        	if(!CollectionUtils.isEmpty(tkifos)) {
        		BpmTaskInfo tkifo=tkifos.get(0);
        		taskNodeInfos.put(tkiid,tkifo.getNodeId());
        	}
        }
        //关闭下一节点owner
        List<BpmNextTaskOwner>	nextOwners=bpmNextTaskOwnerService.getNextOwnerList(instanceId);
        for(BpmNextTaskOwner nowner:nextOwners) {
        	if("open".equalsIgnoreCase(nowner.getProcessStatus())){
        		// Retake closes only open owners whose next activity is one of the retaken tasks'
        		// nodes. For example, taskIds [t1] with t1 at node N2 closes the open owners for
        		// N2 and leaves those for N3 open.
        		if(taskNodeInfos.containsValue(nowner.getNextActivityBpdId())) {
        			nowner.setUpdateBy(currUserNum);
                	nowner.setProcessStatus("closed");
                	bpmNextTaskOwnerService.update(nowner);
        		}
        	}
        }
    }
	
	/**
	 * toUserNum is recorded as the target of the exchange record and is the user granted rights.
	 * actionUserNum is logged as the actor and audit author.
	 */
	public void setCancelRecord(HttpServletRequest request,String documentId,String appId,String instanceId,
    		String taskId,String activityBpdId,String reason,List<String> taskIds,String toUserNum,String actionUserNum) {
		//更新表单控制字段
    	Map<String,Object> paramsMap=new HashMap<>();
    	// The same five flags are set, with only the cancel flag "on".
    	paramsMap.put("__cancelStatus", "on");
        paramsMap.put("__retakeStatus", "off");
    	paramsMap.put("__rollbackStatus", "off");
        paramsMap.put("__transferStatus", "off");
        paramsMap.put("__oversignStatus", "off");
    	datDocumentService.setDocumentValue(documentId, paramsMap);
    	
    	String ipAddr=HttpRequestUtils.getRemoteHost(request);
		String logmsg="取消流程实例，instanceId="+instanceId+"，documentId="+documentId;
		sysOptrLogService.create("bpmrouting", logmsg, ipAddr, actionUserNum);
    	
    	//创建bpm实例操作记录
    	String recordId="";
    	// Errors are handled as in retake: they are logged, and the audit opinion still follows.
    	try {
    	recordId=bpmInstExchRecordService.create(request, documentId, taskId, appId, activityBpdId, "cancel", toUserNum, reason, actionUserNum);
    	} catch (SmartformsException e) {
			LOG.error("创建审批操作记录失败！",e);
		}

    	//创建审批意见
    	try {
			bpmAuditRecordService.createAuditRecord(request, appId, documentId, taskId, false, "", reason, "cancel", recordId, actionUserNum);
		} catch (SmartformsException e) {
			LOG.error("创建审批意见失败！",e);
		}
    	
    	//更新同步任务同步标志
        bpmSyncTaskFlagService.create(documentId, instanceId, taskId);
        
        //更新任务关闭状态
        bpmTaskInfoService.updateTaskInfoClosedState(documentId, instanceId, taskIds);
    	
    	//取消时，权限让发起人拥有武权限，以便处理回单
		datDocumentRightService.saveNextOwnersRight(actionUserNum, documentId, toUserNum);
        
        //关闭之前批量加签
        List<BpmOverSignRecord>	osrecList=bpmOverSignRecordService.listAll(documentId);
        // As in retake, every oversign record of the document is switched off.
        List<String> osrecIds=new ArrayList<>();
        for(BpmOverSignRecord rec:osrecList) {
        	osrecIds.add(rec.getRecordId());
        }
        bpmOverSignRecordService.updateStatus(osrecIds, "off");
        
        //关闭下一节点owner
        List<BpmNextTaskOwner>	nextOwners=bpmNextTaskOwnerService.getNextOwnerList(instanceId);
        // Unlike retake, cancel closes every open next-task owner of the instance, with no filter
        // by node.
        for(BpmNextTaskOwner nowner:nextOwners) {
        	if("open".equalsIgnoreCase(nowner.getProcessStatus())){
        		nowner.setUpdateBy(actionUserNum);
            	nowner.setProcessStatus("closed");
            	bpmNextTaskOwnerService.update(nowner);
        	}
        }
    }
	
	/**
	 * The instance info is loaded by document id; when none exists, no signal is stored.
	 */
	public void updateSyncInstanceTaskStatus(String documentId) {
		BpmInstanceInfo tmpInstInfo=bpmInstanceInfoService.load(documentId);
		if(tmpInstInfo!=null){
			BpmInstanceSyncSignal syncSignal=new BpmInstanceSyncSignal();
			// The signal carries the instance id, a fixed object type and sync type, and starts
			// with processStatus "open".
			syncSignal.setObjectType("bpmInstance");
			syncSignal.setSyncType("instanceUpdate");
			syncSignal.setSyncObjectId(tmpInstInfo.getInstanceId());
			syncSignal.setProcessStatus("open");
			bpmInstanceSyncSignalDao.create(syncSignal);
		}
	}

}
