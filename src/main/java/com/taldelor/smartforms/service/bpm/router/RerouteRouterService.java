/*
 * Reroutes a running BPM process instance to a chosen target node on an administrator's request
 * and assigns the selected owners to that node. The single method loads the instance through
 * BpmInstanceUtils and writes a routing time record. It collects the received task ids and maps
 * the selected employees to their BPM keys. It writes those keys into a business object on the
 * instance, moves the first root token to the target node and deletes the other root tokens. It
 * then adds a comment, stores a reroute record and syncs task status. Each error branch puts an
 * "errorResult" entry in the returned map, and the BPM client is closed in the finally block.
 */
package com.taldelor.smartforms.service.bpm.router;

import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmInstanceToken;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmBatchOperationService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceAdminService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmNextTaskOwnerService;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceTokenUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmRoutingBoVarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Task router for the administrative reroute action; collaborators are injected by Spring.
 */
@Service
public class RerouteRouterService implements ITaskRouter{
	
	private static final Logger LOG = LoggerFactory.getLogger(RerouteRouterService.class);
	
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;	
	@Autowired
	private BpmInstanceAdminService bpmInstanceAdminService;	
	@Autowired
	private BpmNextTaskOwnerService bpmNextTaskOwnerService;
	@Autowired
	private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;
	@Autowired
	private BpmBatchOperationService bpmBatchOperationService;
	
	@Override
	public Map<String, HttpReturnStatus> execute(Map<String, Object> params) throws Exception {
		Map<String,HttpReturnStatus> resultMap = new HashMap<>();
		
		HttpServletRequest request = (HttpServletRequest) params.get("request");
		String instanceId = (String) params.get("instanceId");
		String targetNodeId = (String) params.get("targetNodeId");
		String reason = (String) params.get("reason");
		String activityOwners = (String) params.get("activityOwners");
		String currentUser = (String) params.get("currentUser");
		
		// Declared outside the try so the finally block can close the client on every return path.
		BpmInstanceUtils instUtils = null;
		try {
			Session session = SecurityUtils.getSubject().getSession();
			// The Shiro session's "_currUserNum" becomes the creator of both the timing record and
			// the reroute comment.
			String curUserNum = (String) session.getAttribute("_currUserNum");
			BpmInstanceInfo instanceInfo = bpmInstanceInfoService.loadByInstId(instanceId);
			BpmGlobalConfig gcfg = bpmGlobalConfigService.getFirstActConfig();
			instUtils = new BpmInstanceUtils(gcfg, true);
			HttpReturnStatus instanceStatus = instUtils.getInstance(request, instanceId);
			if(!BpmClientUtils.isErrorResult(instanceStatus)){
				// The timing record is written once the instance has been fetched, before any
				// owner data or token is changed, and is tagged with the "__adminrerouteinst"
				// routing type.
				BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
				rtimeRec.setDocumentId(instanceInfo.getDocumentId());
				rtimeRec.setInstanceId(instanceId);
				rtimeRec.setRoutingType("__adminrerouteinst");
				rtimeRec.setCreator(curUserNum);
				bpmRoutingTimeRecordDao.create(rtimeRec);
				
				JSONObject jsoMsg = new JSONObject(instanceStatus.getMsg());
				JSONObject jsoData = jsoMsg.optJSONObject("data");
				if(jsoData!=null){
					String bpdId = jsoData.optString("processTemplateID", "");
					String snapshotId = jsoData.optString("snapshotID", "");
					List<String> taskIds = new ArrayList<>();
					JSONArray jayTasks = jsoData.optJSONArray("tasks");
					if(jayTasks!=null){
						// Walks the tasks from last to first, so taskIds ends up newest first. For
						// example, tasks [A Received, B Closed, C Received] give [C, A], and
						// taskIds.get(0) is then the latest received task.
						for(int i=jayTasks.length()-1; i>=0; i--){
							JSONObject jsoTask = jayTasks.getJSONObject(i);
							String taStatus = jsoTask.getString("status");
							String tkiid = jsoTask.getString("tkiid");
							if("Received".equals(taStatus)) taskIds.add(tkiid); 
						}
					}
					// no received task: fall back to the last task of the instance
					if(taskIds.isEmpty()){
						JSONObject jsoTask = jayTasks.getJSONObject(jayTasks.length()-1);
						taskIds.add(jsoTask.optString("tkiid", ""));
					}
					// Only employees with a non-blank BPM key become target owners. Their empName
					// is overwritten with that key so the creatorId branch can match them back by
					// key.
					List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(activityOwners);
					List<String> targetOwners = new ArrayList<>();
					for(OrgEmployee emp:emplist){
						String bpmkey = orgEmployeeService.getEmployeeBpmKeyByEmpNum(emp.getEmpNum());
						if(StringUtils.isNotBlank(bpmkey)){
							emp.setEmpName(bpmkey);
							targetOwners.add(bpmkey);
						}
					}
					// The root tokens come from the same instance JSON; if there are none, the
					// instance cannot be moved.
					List<BpmInstanceToken> instTokens = BpmInstanceTokenUtils.getAllRootTokens(instanceStatus.getMsg());
					if(!instTokens.isEmpty()){
						// The activity config is looked up by target node and the instance's
						// snapshot BPD id. Its sign-count flag decides how owners and the sign
						// count are written.
						BpmActivityMeta actyMeta =  bpmActivityMetaService.getBpmActivityMeta(targetNodeId, instanceInfo.getSnapshotBpdId());
						boolean isSignCountActy = false;
						if(actyMeta!=null){
							isSignCountActy = bpmActivityMetaService.isSignCountActivity(actyMeta);
						}
						boolean isSingleLoop = false;
						if (isSignCountActy) {
							List<BpmActivityMeta> tmpActyMetas = new ArrayList<>();
							tmpActyMetas.add(actyMeta);
							// A sign-count activity counts as single loop when its group under
							// "sequential" is non-empty.
							Map<String, List<BpmActivityMeta>> actyMap = bpmActivityMetaService.findSignCountActivityGroupByLoop(tmpActyMetas);
							if (!actyMap.get("sequential").isEmpty()) {
								isSingleLoop = true;	
							}
						}
						if(actyMeta!=null){
							BpmCommonBusObject pubBo = new BpmCommonBusObject();
							// If the activity names no assignee variable, the first default
							// next-owner variable name is used.
							String assignVarName = StringUtils.isBlank(actyMeta.getAssignVarName()) ? 
								BpmCommonBusObject.NEXT_OWNER_VARNAME[0]:actyMeta.getAssignVarName();
							if(assignVarName.startsWith("nextOwners")){
								if(isSignCountActy){
									if (isSingleLoop) {
										// In a sequential loop only the first owner goes into the
										// owner variable, while the sign count still uses all
										// owners. For example, three owners give nextOwners
										// [first] and a sign count of 3.
										if (targetOwners.size() <= 1) {
											BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, targetOwners);
										} else {
											List<String> owner1 = new ArrayList<>();
											owner1.add(targetOwners.get(0));
											BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, owner1);
										}
									} else {
										BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, targetOwners);
									}
									String signCountVarName = StringUtils.isBlank(actyMeta.getSignCountVarName()) ? 
											BpmCommonBusObject.OWNER_SIGN_COUNT[0]:actyMeta.getSignCountVarName();
									BpmRoutingBoVarUtils.setOwnerSignCount(signCountVarName, pubBo, targetOwners.size());
								}else{
									BpmRoutingBoVarUtils.setNextOwners(assignVarName, pubBo, targetOwners);
								}
							}else if("creatorId".equals(assignVarName)){
								pubBo.setCreatorId(targetOwners.get(0));
								String creatorName = "";
								for(OrgEmployee emp:emplist){
									if(targetOwners.get(0).equalsIgnoreCase(emp.getEmpName())){
										creatorName = emp.getNickName();
										break;
									}
								}
								pubBo.setCreatorName(creatorName);
							}
							// The business object is written before the token moves; if writing it
							// fails, the token is left where it is.
							Map<String,HttpReturnStatus> instDataHttpStatus = instUtils.setInstancePubBo(request, instanceId, pubBo);
							Map<String,HttpReturnStatus> instErrorResult = BpmClientUtils.findErrorResult(instDataHttpStatus);
							if(instErrorResult.isEmpty()){
								String firstTokenId = instTokens.get(0).getTokenId();
								// Only the first root token is moved; the remaining root tokens
								// are deleted after the move succeeds.
								HttpReturnStatus tokenStatus = instUtils.moveToken(request, firstTokenId, instanceId, targetNodeId);
								if(!BpmClientUtils.isErrorResult(tokenStatus)){
									// The comment is added only while resultMap holds no error
									// result. It records the reason and a map of pubBo's
									// properties.
									if(BpmClientUtils.findErrorResult(resultMap).isEmpty()){
										JSONObject jsoComment = new JSONObject();
										jsoComment.put("actionType", "reroute");
										jsoComment.put("creator", curUserNum);
										jsoComment.put("createTime", System.currentTimeMillis());
										jsoComment.put("documentId", instanceInfo.getDocumentId());
										jsoComment.put("note", reason);
										Map<String,Object> tmap;
										try {
											// BeanUtils.describe turns the bean's readable
											// properties into a map. If it fails, an empty map is
											// used so the comment is still posted.
											tmap = BeanUtils.describe(pubBo);
										} catch (Exception ex) {
											LOG.error("无法将pubBo转换为Map对象！", ex);
											tmap = new HashMap<>();
										}
										jsoComment.put("pubBo", tmap);
										resultMap.put("addComment", instUtils.addComment(request, instanceId, jsoComment.toString()));
									}
									// Deleting every root token except the moved one leaves the
									// instance with a single root token, at the target node.
									for(BpmInstanceToken token:instTokens){
										String tmpTokenId = token.getTokenId();
										if(!firstTokenId.equals(tmpTokenId)){
											instUtils.deleteToken(request, tmpTokenId, instanceId);
										}
									}
									// The returned record id links the reroute record to the
									// next-task-owner entry created below.
									String recordId = bpmInstanceAdminService.setRerouteRecord(request,instanceInfo.getDocumentId(), instanceInfo.getAppId(), 
											instanceId, taskIds, targetNodeId, emplist, reason);
									if(isSignCountActy){
										// For sign-count activities, the raw activityOwners string
										// is stored together with the newest received task id and
										// the reroute record id.
										bpmNextTaskOwnerService.create(request, instanceId, instanceInfo.getDocumentId(), taskIds.get(0), targetNodeId, activityOwners, recordId);
									}
									HttpReturnStatus successStatus = new HttpReturnStatus();
									successStatus.setCode(200);
									successStatus.setMsg("流程实例路由成功！");
									// Task status for the document is synced before returning.
									bpmBatchOperationService.updateSyncInstanceTaskStatus(instanceInfo.getDocumentId());
									return resultMap;
								}else{
									// A failed token move is logged with the instance id and the
									// server message and returned as the error result. By then the
									// owner variables have already been written.
									LOG.error(new StringBuilder("移动标记时发生异常！")
											.append("instanceId=").append(instanceId)
											.append(" \r\n").append(tokenStatus.getMsg()).toString());
									resultMap.put("errorResult", tokenStatus);
									return resultMap;
								}								
							}else{
								HttpReturnStatus errorStatus = instErrorResult.get("errorResult");
								LOG.error(new StringBuilder("设置流程实例BO数据失败！")
										.append("instanceId=").append(instanceId)
										.append(" \r\n").append(errorStatus.getMsg()).toString());
								resultMap.put("errorResult", errorStatus);
								return resultMap;
							}
						}else{
							// No activity config for the target node: the error message carries
							// the process template, snapshot and node ids, with code -1.
							String errmsg = new StringBuilder("没有找到环节配置信息！")
									.append("bpdId=").append(bpdId)
									.append(", snapshotId=").append(snapshotId)
									.append(", targetNodeId=").append(targetNodeId).toString();
							LOG.error(errmsg);
							HttpReturnStatus errorStatus = new HttpReturnStatus();
							errorStatus.setCode(-1);
							errorStatus.setMsg(errmsg);
							resultMap.put("errorResult", errorStatus);
							return resultMap;
						}												
					}else{
						// The error is put in the map without returning here, so control falls
						// through to the final return after the finally block runs.
						LOG.error(new StringBuilder("流程实例缺少运行时标记，无法重新路由！\r\n").append(instanceStatus.getMsg()).toString());
						resultMap.put("errorResult", instanceStatus);
					}											
				}else{
					LOG.error(new StringBuilder("获取流程实例详细信息失败！\r\n").append(instanceStatus.getMsg()).toString());
					resultMap.put("errorResult", instanceStatus);
				}							
			}else{
				LOG.error(new StringBuilder("获取流程实例详细信息失败！\r\n").append(instanceStatus.getMsg()).toString());
				resultMap.put("errorResult", instanceStatus);
			}
		} catch (Exception ex) {
			// Any exception, including one from the JSON parsing or list access above, is logged
			// with the instance id and current user and returned as code -1 with the exception
			// text.
			LOG.error(new StringBuilder("重新路由流程实例时发生异常！instanceId：")
					.append(instanceId)
					.append(", currentUser=").append(currentUser).toString(), ex);
			HttpReturnStatus errorStatus = new HttpReturnStatus();
			errorStatus.setCode(-1);
			errorStatus.setMsg(ex.toString());
			resultMap.put("errorResult", errorStatus);
			return resultMap;
		} finally {
			// Runs on every path, including the early returns, so the client opened by the
			// BpmInstanceUtils constructor is closed.
			if (instUtils != null) {
				instUtils.closeClient();
			}
		}		
		return resultMap;
	}	
	
}
