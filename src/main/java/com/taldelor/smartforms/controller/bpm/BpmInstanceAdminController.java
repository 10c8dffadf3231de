/*
 * Serves the console pages and JSON endpoints for administering process instances on the BPM
 * server. The list endpoint pages instances from the local store, either all of them or through a
 * search. For instances marked Failed it asks the server for their runtime errors, then flattens
 * each instance into a row with its received tasks, owners and application name. Pause, resume and
 * terminate walk the submitted ids one by one and stop at the first error. Reroute delegates to
 * RerouteRouterService and writes an audit log; retry re-reads the instance from the server before
 * syncing local status. Every BpmInstanceUtils client created here is closed after its calls.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.BpmInstanceSearchVO;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmBatchOperationService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceAdminService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.service.bpm.router.RerouteRouterService;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <b>类说明：</b><br>
 * <b>BpmInstanceAdminController.java</b> 流程实例管理
 */
@Controller
@RequestMapping(value="/console/bpm/instanceadmin")
public class BpmInstanceAdminController extends BaseWebController {
	private static final Logger LOG=LoggerFactory.getLogger(BpmInstanceAdminController.class);
	/**
	 * 全局配置服务
	 */
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	
	/**
	 * 流程实例信息操作服务
	 */
	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;
	
	/**
	 * 流程任务信息操作服务
	 */
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	
	/**
	 * 流程实例操作管服务
	 */
	@Autowired
	private BpmInstanceAdminService bpmInstanceAdminService;
	
	/**
	 * 组织员工
	 */
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	/**
	 * 流程重新路由路由服务
	 */
	@Autowired
	private RerouteRouterService rerouteRouterService;
	
	/**
	 * 应用
	 */
	@Autowired
	private DatApplicationService datApplicationService;

	/**
	 * 数据同步信息操作服务
	 */
	@Autowired
	private BpmBatchOperationService bpmBatchOperationService;
	
	@RequestMapping(value="/index")
	public String index(Model model) {
		// Every application is placed in the model under "datapps" so the index view can render
		// them.
		List<DatApplication> datapps=datApplicationService.listAll();
		model.addAttribute("datapps", datapps);
		return "/console/bpm/instanceadmin/index";
	}
	
	/**
	 * 查询流程实例列表
	 * @param request 
	 * @param page 当前页
	 * @param rows 每页显示行数
	 * @param searchVo 查询条件实体对象
	 * @return 返回查询结果的Map
	 */
	@RequestMapping(value="/listallinst")
	@ResponseBody
	public Map<String,Object> listAllInstance(HttpServletRequest request,Integer page,Integer rows,BpmInstanceSearchVO searchVo){
		Map<String,Object> resultMap=new HashMap<String,Object>();
		List<Map<String,Object>> instList=new ArrayList<Map<String,Object>>();
		long ttlCount=0;
		// A blank status is replaced by "All", so the search always receives an explicit status
		// value.
		if(StringUtils.isBlank(searchVo.getInstanceStatus())){
			searchVo.setInstanceStatus("All");
		}
		if(StringUtils.isNotBlank(searchVo.getAppId())){
			// The appId may arrive as display text. If it contains "appid:", everything from that
			// marker on is kept and ")" is removed, so "Leave (appid:12)" becomes "appid:12" with
			// the marker still included. Text without the marker is left as it is.
			int pos=searchVo.getAppId().indexOf("appid:");
			if(pos>=0){
				String appId=searchVo.getAppId().substring(pos).replace(")", "");
				searchVo.setAppId(appId);
			}
		}
		//处理指定查询字段值部分
		if(StringUtils.isNotBlank(searchVo.getDocDataFields())){
			// docDataFields is expected to be JSON object text. Each non-null top-level value is
			// stored through toString, so {"amount":5} becomes "amount" -> "5". On a parse failure
			// the error is only logged, and the map is still set with whatever entries were added
			// before the failure.
			Map<String,String> dataFieldMap=new HashMap<String,String>();
			try{
				JSONObject jsoDataField=new JSONObject(searchVo.getDocDataFields());
				for(String key:jsoDataField.keySet()){
					Object tmpobj=jsoDataField.opt(key);
					if(tmpobj!=null){
						dataFieldMap.put(key, tmpobj.toString());
					}
				}
			}
			catch(Exception ex){
				LOG.error("解析指定查询字段值的字符串发生异常！",ex);
			}
			searchVo.setDocDataFieldMap(dataFieldMap);
		}
		try{
			List<BpmInstanceInfo> instTmpList=new ArrayList<BpmInstanceInfo>();
			// With no criteria the total comes from countAll and the page from listAll. Otherwise
			// search fills the AtomicLong with the total match count, which is then read back as
			// the pager total.
			if(searchVo.isEmpty()){
				ttlCount=bpmInstanceInfoService.countAll(BpmInstanceInfo.class);
				instTmpList=bpmInstanceInfoService.listAll(page, rows);
			}
			else{
				AtomicLong atlong=new AtomicLong();
				instTmpList=bpmInstanceInfoService.search(page, rows, searchVo, atlong);
				ttlCount=atlong.get();
			}
			if(!CollectionUtils.isEmpty(instTmpList)){
				// Only instances whose execution state is exactly "Failed" are sent to the server,
				// all of them in a single batch request.
				List<BpmInstanceInfo> errorInstList=instTmpList.stream().filter(instance->"Failed".equals(instance.getInstanceExecState())).collect(Collectors.toList());
				if(!CollectionUtils.isEmpty(errorInstList)){
					BpmInstanceUtils instUtils=new BpmInstanceUtils(bpmGlobalConfigService.getFirstActConfig(), true,request.getServletContext());
					List<String> errInstIds=new ArrayList<String>();
					errorInstList.stream().forEach(instance->errInstIds.add(instance.getInstanceId()));
					if(!CollectionUtils.isEmpty(errInstIds)){
						// The response message is parsed as JSON holding data.runtimeErrors. Each
						// entry's instanceId loses its "BPDInstance." prefix so it matches local
						// ids, e.g. "BPDInstance.305" becomes "305". Errors for ids not on this
						// page are ignored.
						HttpReturnStatus errInstStatus=instUtils.getInstanceErrorMsg(request,errInstIds.toArray(new String[0]));
						try{
							JSONObject jsoMsg=new JSONObject(errInstStatus.getMsg());
							JSONObject jsoData=jsoMsg.getJSONObject("data");
							JSONArray jayErrors=jsoData.getJSONArray("runtimeErrors");
							for(int i=0;i<jayErrors.length();i++){
								JSONObject jsoError=jayErrors.getJSONObject(i);
								String strInstId=jsoError.optString("instanceId", "");
								String instId=strInstId.replace("BPDInstance.", "");
								String failMsg=jsoError.optString("errorMessage", "");
								Optional<BpmInstanceInfo> instObj=instTmpList.stream().filter(instance->instance.getInstanceId().equals(instId)).findFirst();
								if(instObj.isPresent()){
									instObj.get().setFailedMsg(failMsg);
								}
							}
						}
						catch(Exception ex){
							// A malformed error response is only logged together with its raw
							// text, so the rows are still returned, just without failed messages.
							LOG.error("获取流程实例错误信息时发生异常！errorMessages="+errInstStatus.getMsg(), ex);
						}
					}
					instUtils.closeClient();
				}
			}
			//处理返回结果
			for(BpmInstanceInfo instInfo:instTmpList){
				Map<String,Object> tmpMap=new HashMap<String,Object>();
				// Both "piid" and "instanceId" carry the same id, so the page can read it under
				// either key.
				tmpMap.put("piid", instInfo.getInstanceId());
				tmpMap.put("appId", instInfo.getAppId());
				tmpMap.put("bpdName", instInfo.getBpdName());
				tmpMap.put("instanceId",instInfo.getInstanceId());
				tmpMap.put("executionState", instInfo.getInstanceExecState());
				tmpMap.put("instName", instInfo.getInstanceName());
				// Tasks are loaded separately for every instance on the page. Only tasks whose
				// status is "Received" (case-insensitive) feed the current-task and owner texts.
				List<BpmTaskInfo> taskInfos=bpmTaskInfoService.getTaskInfosByInstanceId(instInfo.getInstanceId());
				String currTasksMsg="";
				String currOwners="";
				//优化显示结果
				for(BpmTaskInfo tkifo:taskInfos){
					if("Received".equalsIgnoreCase(tkifo.getTaskStatus())){
						if(StringUtils.isNotBlank(tkifo.getTaskId())){
							currTasksMsg+=tkifo.getTaskName()+"["+tkifo.getTaskId()+"],";
						}
						if(StringUtils.isNotBlank(tkifo.getAssignedTo())){
							// An assignee who cannot be resolved to an employee is skipped
							// silently, so the owner text can list fewer names than there are
							// tasks.
							OrgEmployee orgemp=orgEmployeeService.getUser(tkifo.getAssignedTo());
							if(orgemp!=null){
								currOwners+=orgemp.getNickName()+"["+orgemp.getEmpName()+"],";
							}
						}
					}
				}//end of for(BpmTaskInfo tkifo:taskInfos)
				//去掉分隔符
				currTasksMsg=currTasksMsg.trim();
				// Only the one trailing comma is dropped: "Approve[11],Review[12]," becomes
				// "Approve[11],Review[12]". An instance with no received tasks keeps an empty
				// string.
				currTasksMsg=currTasksMsg.endsWith(",")?currTasksMsg.substring(0, currTasksMsg.lastIndexOf(",")):currTasksMsg;
				currOwners=currOwners.trim();
				currOwners=currOwners.endsWith(",")?currOwners.substring(0, currOwners.lastIndexOf(",")):currOwners;
				tmpMap.put("currTasks", currTasksMsg);
				tmpMap.put("currOwners", currOwners);
				tmpMap.put("snapshotID", instInfo.getSnapshotBpdId());
				tmpMap.put("documentId", instInfo.getDocumentId());
				// The application name falls back to an empty string when the appId does not load
				// an application.
				DatApplication datapp=datApplicationService.load(instInfo.getAppId());
				if(datapp!=null){
					tmpMap.put("datappName", datapp.getAppName());
				}
				else{
					tmpMap.put("datappName", "");
				}
				tmpMap.put("createTime", instInfo.getCreateTime());
				tmpMap.put("lastModificationTime", instInfo.getUpdateTime());
				tmpMap.put("failedMsg", instInfo.getFailedMsg());
				instList.add(tmpMap);
			}//end of for(BpmInstanceInfo instInfo:instTmpList)
		}
		catch(Exception ex){
			// On any failure the message is added, but rows and total are still returned. The rows
			// hold whatever was built before the exception, and the total keeps the count already
			// read.
			String msg="获取流程实例列表失败！";
			LOG.error(msg,ex);
			resultMap.put("msg", msg+"\r\n"+ex.toString());
		}
		resultMap.put("rows", instList);
		resultMap.put("total", ttlCount);
		return resultMap;
	}
	
	/**
	 * 暂停流程实例，可以同时暂停多个流程实例
	 * @param instanceIds 流程实例的ID，多个用“,”隔开（前台传过来的是数组）
	 * @return 返回暂停结果
	 */
	@RequestMapping(value="/pause",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> pause(@RequestParam(required=true,value="instanceIds[]")String[] instanceIds,String reason,HttpServletRequest request) throws SmartformsException{
		Map<String,Object> results=new HashMap<String,Object>();
		BpmGlobalConfig gcfg=bpmGlobalConfigService.getFirstActConfig();
		List<HttpReturnStatus> httpStatusList=new ArrayList<HttpReturnStatus>();
		boolean pauseError=false;
		String pauseInstanceIds="";
		String errorInstanceId="";
		// The operator comes from the session attribute "_currUserNum" and is passed with the
		// reason and client address to the admin service.
		String curUserNum=(String)getSession().getAttribute("_currUserNum");
		OrgEmployee currEmp=orgEmployeeService.getUser(curUserNum);
		String ipAddr=HttpRequestUtils.getRemoteHost(request);
		//使用循环批量操作
		for(String instId:instanceIds){
			//设置流程实例挂起
			BpmInstanceUtils instUtils=new BpmInstanceUtils(gcfg, true);
			HttpReturnStatus resultStatus=bpmInstanceAdminService.setInstancePause(request,instUtils,instId,currEmp, reason, ipAddr);
			instUtils.closeClient();
			httpStatusList.add(resultStatus);
			// The first error stops the loop. Ids after it are not attempted, and the ones already
			// paused stay paused. For example, with ids [a,b,c] where b fails, msg holds two
			// statuses, errorInstId is b and c is untouched.
			if(BpmClientUtils.isErrorResult(resultStatus)){
				pauseError=true;
				errorInstanceId=instId;
				break;
			}
			else{
				pauseInstanceIds+=instId+"，";
			}
		}//end of for(String instId:instanceIds)
		results.put("success", !pauseError);
		results.put("msg", httpStatusList);
		if(pauseError){
			// The failing status is always the last one added, because the loop breaks immediately
			// after adding it.
			HttpReturnStatus errorStatus=httpStatusList.get(httpStatusList.size()-1);
			results.put("error", errorStatus);
			results.put("errorInstId", errorInstanceId);
			String msg="暂停流程实例失败！\r\n"+errorStatus.getMsg();
			LOG.error(msg);
		}
		return results;
	}//end of pause(String[] instanceIds)
	
	/**
	 * 恢复流程实例，可以同时恢复多个流程实例
	 * @param instanceIds 流程实例的ID，多个用“,”隔开（前台传过来的是数组）
	 * @return 返回恢复结果
	 */
	@RequestMapping(value="/resume",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> resume(@RequestParam(required=true,value="instanceIds[]")String[] instanceIds,String reason,HttpServletRequest request) throws SmartformsException{
		Map<String,Object> results=new HashMap<String,Object>();
		BpmGlobalConfig gcfg=bpmGlobalConfigService.getFirstActConfig();
		List<HttpReturnStatus> httpStatusList=new ArrayList<HttpReturnStatus>();
		boolean resumeError=false;
		String resumeInstanceIds="";
		String errorInstanceId="";
		String curUserNum=(String)getSession().getAttribute("_currUserNum");
		OrgEmployee currEmp=orgEmployeeService.getUser(curUserNum);
		String ipAddr=HttpRequestUtils.getRemoteHost(request);
		//使用循环批量操作
		for(String instId:instanceIds){
			//设置流程实例恢复
			BpmInstanceUtils instUtils=new BpmInstanceUtils(gcfg, true);
			// Same per-id client and stop-at-first-error pattern as pause. Instances resumed
			// before the failure stay resumed.
			HttpReturnStatus resultStatus=bpmInstanceAdminService.setInstanceResume(request,instUtils,instId,currEmp, reason, ipAddr);
			instUtils.closeClient();
			httpStatusList.add(resultStatus);
			if(BpmClientUtils.isErrorResult(resultStatus)){
				resumeError=true;
				errorInstanceId=instId;
				break;
			}
			else{
				resumeInstanceIds+=instId+"，";
			}
		}//end of for(String instId:instanceIds)
		results.put("success", !resumeError);
		results.put("msg", httpStatusList);
		if(resumeError){
			HttpReturnStatus errorStatus=httpStatusList.get(httpStatusList.size()-1);
			results.put("error", errorStatus);
			results.put("errorInstId", errorInstanceId);
			String msg="恢复流程实例失败！\r\n"+errorStatus.getMsg();
			LOG.error(msg);
		}
		return results;
	}//end of resume(String[] instanceIds)
	
	/**
	 * 停止流程实例，可以同时停止多个流程实例
	 * @param instanceIds 流程实例的ID，多个用“,”隔开（前台传过来的是数组）
	 * @return 返回停止结果
	 */
	@RequestMapping(value="/terminate",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> terminate(@RequestParam(required=true,value="instanceIds[]")String[] instanceIds,String reason,HttpServletRequest request) throws SmartformsException{
		Map<String,Object> results=new HashMap<String,Object>();
		BpmGlobalConfig gcfg=bpmGlobalConfigService.getFirstActConfig();
		List<HttpReturnStatus> httpStatusList=new ArrayList<HttpReturnStatus>();
		boolean terminateError=false;
		String terminateInstanceIds="";
		String errorInstanceId="";
		String curUserNum=(String)getSession().getAttribute("_currUserNum");
		OrgEmployee currEmp=orgEmployeeService.getUser(curUserNum);
		String ipAddr=HttpRequestUtils.getRemoteHost(request);
		//使用循环批量操作
		for(String instId:instanceIds){
			//设置流程实例停止
			BpmInstanceUtils instUtils=new BpmInstanceUtils(gcfg, true);
			// Same pattern again. A termination that already succeeded is not rolled back when a
			// later id fails.
			HttpReturnStatus resultStatus=bpmInstanceAdminService.setInstanceTerminate(request,instUtils,instId,currEmp, reason, ipAddr);
			instUtils.closeClient();
			httpStatusList.add(resultStatus);
			if(BpmClientUtils.isErrorResult(resultStatus)){
				terminateError=true;
				errorInstanceId=instId;
				break;
			}
			else{
				terminateInstanceIds+=instId+"，";
			}
		}//end of for(String instId:instanceIds)
		results.put("success", !terminateError);
		results.put("msg", httpStatusList);
		if(terminateError){
			HttpReturnStatus errorStatus=httpStatusList.get(httpStatusList.size()-1);
			results.put("error", errorStatus);
			results.put("errorInstId", errorInstanceId);
			String msg="停止流程实例失败！\r\n"+errorStatus.getMsg();
			LOG.error(msg);
		}
		return results;
	}//end of terminate(String[] instanceIds)
	
	/**
	 * 重新路由流程实例
	 * @param instanceId 实例ID
	 * @param targetNodeId 目标节点
	 * @param reason 
	 * @param activityOwners 
	 * @param request
	 * @return 返回操作结果
	 */
	@RequestMapping(value="/reroute",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> reroute(String instanceId,String targetNodeId,String reason,String activityOwners,HttpServletRequest request){
		Map<String,Object> resultMap=new HashMap<String,Object>();
		// These keys form the contract read by the reroute router service. activityOwners is
		// passed through unparsed.
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("request", request);
		params.put("instanceId", instanceId);
		params.put("targetNodeId", targetNodeId);
		params.put("reason", reason);
		params.put("activityOwners", activityOwners);
		params.put("currentUser", getEmployeeName());
		try{
			//执行自定义的重定义控制器
			Map<String,HttpReturnStatus> rerouteMap=rerouteRouterService.execute(params);
			// Failure is signalled only by an "errorResult" entry in the returned map. Any other
			// map, including an empty one, counts as success.
			if(rerouteMap.containsKey("errorResult")){
				resultMap.put("success", false);
				resultMap.put("msg", rerouteMap.get("errorResult").getMsg());
			}
			else{
				resultMap.put("success",true);
				resultMap.put("msg", "流程实例路由成功！");
			}
		}
		catch(Exception ex){
			// If execute throws, resultMap stays empty, so the response has no success or msg key
			// and the log line below records null as the result.
			LOG.error("重新路由流程实例时发生异常！instanceId="+instanceId+", currentUser="+getEmployeeName(),ex);
		}
		//记录日志
		writeLog(request, "bpminstance", "重新路由流程实例，instanceId="+instanceId+"\r\n重新路由结果："+resultMap.get("success"));
		return resultMap;
	}
	
	/**
	 * 流程实例重试
	 * @param request
	 * @param instanceId 流程实例ID
	 * @return 返回重试结果
	 */
	@RequestMapping(value="/retry",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> retry(String instanceId,HttpServletRequest request){
		Map<String,Object> resultMap=new HashMap<String,Object>();
		BpmGlobalConfig gcfg=bpmGlobalConfigService.getFirstActConfig();
		String curUserNum=(String)getSession().getAttribute("_currUserNum");
		OrgEmployee currEmp=orgEmployeeService.getUser(curUserNum);
		String ipAddr=HttpRequestUtils.getRemoteHost(request);
		BpmInstanceUtils instUtils=new BpmInstanceUtils(gcfg, true,request.getServletContext());
		try{
			//流程实例重试
			HttpReturnStatus resultStatus=bpmInstanceAdminService.setInstanceRetry(request, instUtils, instanceId, currEmp, ipAddr);
			// A successful retry call alone is not trusted. The instance is fetched again, and
			// success requires that executionState is not "Failed" and state is not
			// "STATE_FAILED".
			if(!BpmClientUtils.isErrorResult(resultStatus)){
				//检查流程实例状态
				HttpReturnStatus instStatus=instUtils.getInstance(request, instanceId);
				if(!BpmClientUtils.isErrorResult(instStatus)){
					JSONObject jsoMsg=new JSONObject(instStatus.getMsg());
					JSONObject jsoData=jsoMsg.getJSONObject("data");
					if(!"Failed".equals(jsoData.optString("executionState", ""))&&!"STATE_FAILED".equals(jsoData.optString("state", ""))){
						resultMap.put("success", true);
						resultMap.put("msg", "流程实例重试成功！");
						//更新同步实例状态
						BpmInstanceInfo instInfo=bpmInstanceInfoService.loadByInstId(instanceId);
						bpmBatchOperationService.updateSyncInstanceTaskStatus(instInfo.getDocumentId());
					}
					else{
						resultMap.put("success", false);
						// When the instance is still failed, the raw server payload is returned as
						// the message so the page can show the details.
						resultMap.put("msg", instStatus.getMsg());
					}
				}
				else{
					resultMap.put("success", false);
					resultMap.put("msg", instStatus.getMsg());
				}
			}
			else{
				resultMap.put("success", false);
				resultMap.put("msg", resultStatus.getMsg());
			}
		}
		catch(Exception ex){
			LOG.error("重试流程实例时发生异常！",ex);
			resultMap.put("success", false);
			resultMap.put("msg", ex.toString());
		}
		finally{
			// The client is closed in finally, so it is released on success, on failure and when
			// an exception is thrown.
			instUtils.closeClient();
		}
		return resultMap;
	}//end of retry()
	
	/**
	 * 查看流程实例
	 * @param request
	 * @param instanceId 流程实例ID
	 * @return 返回查看结果
	 */
	@RequestMapping(value="/viewinstance/{instanceId}")
	@ResponseBody
	public String viewInstance(HttpServletRequest request,@PathVariable String instanceId){
		BpmGlobalConfig gcfg=bpmGlobalConfigService.getFirstActConfig();
		BpmInstanceUtils instUtils=new BpmInstanceUtils(gcfg, true,request.getServletContext());
		try{
			// The server's message text is returned unchanged, whether it reports the instance or
			// an error. The finally block closes the client even when getInstance throws.
			HttpReturnStatus instStatus=instUtils.getInstance(request, instanceId);
			return instStatus.getMsg();
		}
		finally{
			instUtils.closeClient();
		}
	}
}
