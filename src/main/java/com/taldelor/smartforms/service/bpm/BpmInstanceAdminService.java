/*
 * Carries out admin actions on BPM process instances: reroute, pause, resume, terminate and retry.
 * Pause, resume, terminate and retry each load the local instance info and write a routing time
 * record. They then call the engine through BpmInstanceUtils. Only when the engine result is not
 * an error do they write an operation log and, except for retry, update the local instance and
 * task mirrors. Reroute makes no engine call here. It grants document rights, logs the operation
 * and writes exchange, audit and sync-flag records. It then closes the given tasks, switches off
 * document flags and closes over-sign and next-owner entries.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmNextTaskOwner;
import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.SysOptrLogService;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 更新流程实例操作记录
 */
@Service
public class BpmInstanceAdminService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(BpmInstanceAdminService.class);

	@Autowired
	private BpmInstanceExchangeRecordService bpmInstExchRecordService;

	@Autowired
	private BpmAuditRecordService bpmAuditRecordService;

	@Autowired
	private BpmSyncTaskFlagService bpmSyncTaskFlagService;

	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;

	@Autowired
	private DatDocumentService datDocumentService;

	@Autowired
	private DatDocumentRightService datDocumentRightService;

	@Autowired
	private BpmOverSignRecordService bpmOverSignRecordService;

	@Autowired
	private BpmNextTaskOwnerService bpmNextTaskOwnerService;

	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;

	@Autowired
	private SysOptrLogService sysOptrLogService;

	@Autowired
	private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;

	/**
	 * Routing-type values stored on BpmRoutingTimeRecord, one for each admin action, so these
	 * records can be told apart.
	 */
	private static final String RT_ADMINPAUSE = "__adminpauseinst";
	private static final String RT_ADMINRESUME = "__adminresumeinst";

	private static final String RT_ADMIN_STOP_INST = "__adminstopinst";
	private static final String RT_ADMIN_RETRY_INST = "__adminretryinst";

	/**
	 * taskIds must hold at least one id; only the first is used for the exchange, audit and
	 * sync-flag records, while all of them are closed. Returns the new exchange record id, or ""
	 * when creating it failed.
	 */
	public String setRerouteRecord(HttpServletRequest request, String documentId, String appId, String instanceId,
	            List<String> taskIds, String targetNodeId, List<OrgEmployee> targetUsers, String reason) {
		Session session = SecurityUtils.getSubject().getSession();

		// The acting user comes from the Shiro session, not from the request parameters.
		String currUserNum = (String) session.getAttribute("_currUserNum");
		String strTargetUsers = "";
		// Targets with a blank name are skipped entirely: they are neither listed nor given
		// document rights. Two named targets A and B give the text "A;B;".
		for (OrgEmployee emp : targetUsers) {
			String empName = emp.getEmpName();
			if (StringUtils.isNotBlank(empName)) {
				strTargetUsers += empName + ";";

				datDocumentRightService.saveNextOwnersRight(currUserNum, documentId, emp.getEmpNum());
			}
		}

		String ipAddr = HttpRequestUtils.getRemoteHost(request);
		
		String logmsg = "重新路由，instanceId=" + instanceId + "，documentId=" + documentId;
		sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currUserNum);

		// 创建审批操作记录
		String recordId = "";
		// Failures in these two record writes are only logged. The method carries on, and the
		// audit record then links to an empty recordId.
		try {
			recordId = bpmInstExchRecordService.create(request, documentId, taskIds.get(0), appId, targetNodeId,
		                "reroute", "",
		                "重新路由实例(" + instanceId + ")，目标用户(EmpName)：" + strTargetUsers, currUserNum);
		} catch (SmartformsException e) {
		    LOG.error("创建审批操作记录失败！", e);
		}

		// 创建审批记录
		try {
			bpmAuditRecordService.createAuditRecord(request, appId, documentId, taskIds.get(0), false, "", reason,
		                "reroute", recordId, currUserNum);
		} catch (SmartformsException e) {
		    LOG.error("创建审批意见失败！", e);
		}

		// The sync flag and the closing of tasks run after the records above, whether or not those
		// record writes succeeded.
		bpmSyncTaskFlagService.create(documentId, instanceId, taskIds.get(0));
		bpmTaskInfoService.updateTaskInfoClosedState(documentId, instanceId, taskIds);
		
		// All four document status flags are switched off so that no retake, rollback, transfer or
		// over-sign stays open after rerouting.
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("__retakeStatus", "off");
		paramsMap.put("__rollbackStatus", "off");
		paramsMap.put("__transferStatus", "off");
		paramsMap.put("__oversignStatus", "off");
		// 更新文档字段状态
		datDocumentService.setDocumentValue(documentId, paramsMap);
		
		// 将加签记录关闭
		List<BpmOverSignRecord> osrecList = bpmOverSignRecordService.listAll(documentId);
		List<String> osrecIds = new ArrayList<>();
		// Every over-sign record of the document is collected, whatever its current status, and
		// all of them are set to "off".
		for (BpmOverSignRecord rec : osrecList) {
			osrecIds.add(rec.getRecordId());
		}
		bpmOverSignRecordService.updateStatus(osrecIds, "off");
		
		// 更新NextTaskOwner状态
		List<BpmNextTaskOwner> tkowners = bpmNextTaskOwnerService.getNextOwnerList(instanceId);
		// Every pending next-owner entry of the instance is marked closed and saved in one batch.
		for (BpmNextTaskOwner owner : tkowners) {
			owner.setProcessStatus("closed");
		}
		bpmNextTaskOwnerService.update(tkowners);
		
		return recordId;
	}

	/***
	 *  暂停流程实例，并且记录路由时间
	 */
	public HttpReturnStatus setInstancePause(HttpServletRequest request, //
	            BpmInstanceUtils instUtils, String instanceId,OrgEmployee currEmp, String reason, String ipAddr) throws SmartformsException {
		// A missing instance returns code -1 with a message, and nothing is written. The routing
		// time record is written before the engine call, whatever that call returns.
		HttpReturnStatus resultStatus = new HttpReturnStatus();
		
		BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(instanceId);
		if(instInfo!=null) {
			BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
			rtimeRec.setDocumentId(instInfo.getDocumentId());
			rtimeRec.setInstanceId(instanceId);
			rtimeRec.setRoutingType(RT_ADMINPAUSE);
			rtimeRec.setCreator(currEmp.getEmpNum());
			bpmRoutingTimeRecordDao.create(rtimeRec);
			
			// The engine's status replaces the default one and is what the caller receives.
			resultStatus = instUtils.pauseInstance(request, instanceId);
			 
			// Local state changes only after the engine reports success, so the local mirror does
			// not claim a pause the engine refused.
			if(!BpmClientUtils.isErrorResult(resultStatus)) {
				
				String logmsg = "暂停流程实例，instanceId=" + instanceId + "，documentId=" + instInfo.getDocumentId();
				sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currEmp.getEmpNum());
				
				// Both the execution state and the instance state are set, so they match the
				// engine's suspended instance.
				instInfo.setInstanceExecState("Suspended");
				instInfo.setInstanceState("STATE_SUSPENDED");
				instInfo.setUpdateBy(currEmp.getEmpNum());
				bpmInstanceInfoService.update(instInfo);
				
				BpmInstanceExchangeRecord exchRecord = new BpmInstanceExchangeRecord();
				exchRecord.setDocumentId(instInfo.getDocumentId());
				exchRecord.setAppId(instInfo.getAppId());
				
				exchRecord.setFromUserId(currEmp.getEmpNum());
				exchRecord.setFromUserName(currEmp.getEmpName());
				exchRecord.setCreator(currEmp.getEmpNum());
				exchRecord.setExchangeType("pause");
				exchRecord.setInstanceId(instanceId);
				exchRecord.setSnapshotId(instInfo.getSnapshotBpdId());
				exchRecord.setDescription(reason);
				exchRecord.setIpAddress(ipAddr);
				bpmInstExchRecordService.create(exchRecord);
				
				// Every task of the instance gets the instance state copied onto it; task states
				// themselves are left unchanged.
				List<BpmTaskInfo> taskInfoList = bpmTaskInfoService.getTaskInfosByInstanceId(instanceId);
				for(BpmTaskInfo taskInfo: taskInfoList) {
					taskInfo.setInstanceExecState("Suspended");
					taskInfo.setInstanceState("STATE_SUSPENDED");
				}
				bpmTaskInfoService.updateBpmTaskInfo(taskInfoList);
			}
		} else {
			resultStatus.setCode(-1);
			resultStatus.setMsg("找不到流程实例信息！instanceId=" + instanceId);
		}
		
		return resultStatus;
	}
	
	public HttpReturnStatus setInstanceResume(HttpServletRequest request, //
	            BpmInstanceUtils instUtils, String instanceId,OrgEmployee currEmp, String reason, String ipAddr) throws SmartformsException {
		// Mirrors setInstancePause step for step, but calls resumeInstance and writes the running
		// states "Active" and "STATE_RUNNING".
		HttpReturnStatus resultStatus = new HttpReturnStatus();
		
		BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(instanceId);
		if(instInfo!=null) {
			BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
			rtimeRec.setDocumentId(instInfo.getDocumentId());
			rtimeRec.setInstanceId(instanceId);
			rtimeRec.setRoutingType(RT_ADMINRESUME);
			rtimeRec.setCreator(currEmp.getEmpNum());
			bpmRoutingTimeRecordDao.create(rtimeRec);
			
			resultStatus = instUtils.resumeInstance(request, instanceId);
			 
			if(!BpmClientUtils.isErrorResult(resultStatus)) {
				
				String logmsg = "恢复流程实例，instanceId=" + instanceId + "，documentId=" + instInfo.getDocumentId();
				sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currEmp.getEmpNum());
				
				instInfo.setInstanceExecState("Active");
				instInfo.setInstanceState("STATE_RUNNING");
				instInfo.setUpdateBy(currEmp.getEmpNum());
				bpmInstanceInfoService.update(instInfo);
				
				BpmInstanceExchangeRecord exchRecord = new BpmInstanceExchangeRecord();
				exchRecord.setDocumentId(instInfo.getDocumentId());
				exchRecord.setAppId(instInfo.getAppId());
				
				exchRecord.setFromUserId(currEmp.getEmpNum());
				exchRecord.setFromUserName(currEmp.getEmpName());
				exchRecord.setCreator(currEmp.getEmpNum());
				exchRecord.setExchangeType("resume");
				exchRecord.setInstanceId(instanceId);
				exchRecord.setSnapshotId(instInfo.getSnapshotBpdId());
				exchRecord.setDescription(reason);
				exchRecord.setIpAddress(ipAddr);
				bpmInstExchRecordService.create(exchRecord);

				List<BpmTaskInfo> taskInfoList = bpmTaskInfoService.getTaskInfosByInstanceId(instanceId);
				for(BpmTaskInfo taskInfo: taskInfoList) {
					taskInfo.setInstanceExecState("Active");
					taskInfo.setInstanceState("STATE_RUNNING");
				}
				bpmTaskInfoService.updateBpmTaskInfo(taskInfoList);
			}
		} else {
			resultStatus.setCode(-1);
			resultStatus.setMsg("找不到流程实例信息！instanceId=" + instanceId);
		}
		
		return resultStatus;
	}

	public HttpReturnStatus setInstanceTerminate(HttpServletRequest request, //
	            BpmInstanceUtils instUtils, String instanceId,OrgEmployee currEmp, String reason, String ipAddr) throws SmartformsException {
		// Follows the pause pattern, and on success also finishes every task. It closes all
		// over-sign records of the document and the instance's next-owner entries, and writes the
		// exchange record last.
		HttpReturnStatus resultStatus = new HttpReturnStatus();
		
		BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(instanceId);
		
		if(instInfo!=null) {
			BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
			rtimeRec.setDocumentId(instInfo.getDocumentId());
			rtimeRec.setInstanceId(instanceId);
			rtimeRec.setRoutingType(RT_ADMIN_STOP_INST);
			rtimeRec.setCreator(currEmp.getEmpNum());
			bpmRoutingTimeRecordDao.create(rtimeRec);
			
			resultStatus = instUtils.terminateInstance(request, instanceId);
			 
			if(!BpmClientUtils.isErrorResult(resultStatus)) {
				
				String logmsg = "终止流程实例，instanceId=" + instanceId + "，documentId=" + instInfo.getDocumentId();
				sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currEmp.getEmpNum());
				
				instInfo.setInstanceExecState("Terminated");
				instInfo.setInstanceState("STATE_TERMINATED");
				instInfo.setUpdateBy(currEmp.getEmpNum());
				bpmInstanceInfoService.update(instInfo);
				
				List<BpmTaskInfo> taskInfoList = bpmTaskInfoService.getTaskInfosByInstanceId(instanceId);
				for(BpmTaskInfo taskInfo: taskInfoList) {
					taskInfo.setInstanceExecState("Terminated");
					taskInfo.setInstanceState("STATE_TERMINATED");
					// Unlike pause and resume, each task's own state and status are also set to
					// finished and closed, not just the instance fields.
					taskInfo.setTaskState("STATE_FINISHED");
					taskInfo.setTaskStatus("Closed");
				}
				bpmTaskInfoService.updateBpmTaskInfo(taskInfoList);
				
				// 将加签记录关闭
				List<BpmOverSignRecord> osrecList = bpmOverSignRecordService.listAll(instInfo.getDocumentId());
				List<String> osrecIds = new ArrayList<>();
				for (BpmOverSignRecord rec : osrecList) {
					osrecIds.add(rec.getRecordId());
				}
				bpmOverSignRecordService.updateStatus(osrecIds, "off");
				
				// 更新NextTaskOwner状态
				List<BpmNextTaskOwner> tkowners = bpmNextTaskOwnerService.getNextOwnerList(instInfo.getInstanceId());
				for (BpmNextTaskOwner owner : tkowners) {
					owner.setProcessStatus("closed");
				}
				bpmNextTaskOwnerService.update(tkowners);
				
				BpmInstanceExchangeRecord exchRecord = new BpmInstanceExchangeRecord();
				exchRecord.setDocumentId(instInfo.getDocumentId());
				exchRecord.setAppId(instInfo.getAppId());
				
				exchRecord.setFromUserId(currEmp.getEmpNum());
				exchRecord.setFromUserName(currEmp.getEmpName());
				exchRecord.setCreator(currEmp.getEmpNum());
				exchRecord.setExchangeType("terminate");
				exchRecord.setInstanceId(instanceId);
				exchRecord.setSnapshotId(instInfo.getSnapshotBpdId());
				exchRecord.setDescription(reason);
				exchRecord.setIpAddress(ipAddr);
				bpmInstExchRecordService.create(exchRecord);
				
			}
		} else {
			resultStatus.setCode(-1);
			resultStatus.setMsg("找不到流程实例信息！instanceId=" + instanceId);
		}
		
		return resultStatus;
		
	}

	public HttpReturnStatus setInstanceRetry(HttpServletRequest request, //
	            BpmInstanceUtils instUtils, String instanceId, OrgEmployee currEmp, String ipAddr) throws SmartformsException {
		// Unlike the other actions, a missing instance returns the default HttpReturnStatus with
		// no -1 code. On success only an operation log is written: no exchange record, and no
		// change to the instance or task mirrors.
		HttpReturnStatus resultStatus = new HttpReturnStatus();
		
		BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(instanceId);
		if(instInfo!=null) {
			BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
			rtimeRec.setDocumentId(instInfo.getDocumentId());
			rtimeRec.setInstanceId(instanceId);
			rtimeRec.setRoutingType(RT_ADMIN_RETRY_INST);
			rtimeRec.setCreator(currEmp.getEmpNum());
			bpmRoutingTimeRecordDao.create(rtimeRec);
			
			resultStatus = instUtils.retryInstance(request, instanceId);
			 
			if(!BpmClientUtils.isErrorResult(resultStatus)) {
				
				String logmsg = "重试流程实例，instanceId=" + instanceId + "，documentId=" + instInfo.getDocumentId();
				sysOptrLogService.create("bpmrouting", logmsg, ipAddr, currEmp.getEmpNum());
				
			}
		}
		
		return resultStatus;
	}
	
}
