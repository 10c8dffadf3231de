/*
 * Handles user actions on an approval document's workflow: retake, cancel, pass-by (circulation to
 * other readers) and reminder mails, plus a plain view mapping. Retake and cancel pack the
 * request, document id, reason and the session user from BaseWebController into a map and hand it
 * to a router service. Pass-by reads the task from the BPM server, stores one pass-by record per
 * selected user, then mails those users and optionally posts a webhook. Reminders find the
 * instance's received tasks, render a content template with FreeMarker and mail each assignee on a
 * separate thread. Each JSON handler answers with a map holding "success" and "msg".
 */
package com.taldelor.bpmportal.controller;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.DatContentTemplate;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmPassBy;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DatContentTemplateService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.WebHookService;
import com.taldelor.smartforms.service.bpm.BpmEmailNotificationService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmPassByService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.service.bpm.router.CancelRouterService;
import com.taldelor.smartforms.service.bpm.router.RetakeRouterService;
import com.taldelor.smartforms.utils.AESUtil;
import com.taldelor.smartforms.utils.DatDocumentUtil;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * BPM平台后台用户操作控制器
 *
 */
@Controller
@RequestMapping("/bpmportal/operation")
public class BpmOperationController extends BaseWebController {

	/**
	 * Shared by every handler, including the background mail threads started by the reminder
	 * handler.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(BpmOperationController.class);

	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
        @Autowired
        private BpmInstanceInfoService bpmInstanceInfoService;
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private BpmPassByService bpmPassByService;
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	@Autowired
	private BpmEmailNotificationService bpmEmailNotificationService;
	@Autowired
	private DatContentTemplateService datContentTemplateService;
	@Autowired
	private RetakeRouterService retakeRouterService;
	@Autowired
	private CancelRouterService cancelRouterService;
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;
	@Autowired
	private WebHookService webHookService;
	@Autowired
    private DatDocumentService datDocumentService;

	@RequestMapping("/actioncomplete")
	public String actionComplete() {
		// Returns a fixed view path with no model data.
		return "/bpmportal/home/closewnd";
	}
	
	/**
	 * Takes an approval back through RetakeRouterService; rollbackGroupType is passed through to
	 * the router unchanged.
	 */
	@RequestMapping("retake")
	@ResponseBody
	public Map<String, Object> retakeTask(String appId, String documentId, String reason, 
	String rollbackGroupType,HttpServletRequest request) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// A missing reason becomes an empty string, so the router and anything it records never
		// get null.
		reason = reason == null ? "" : reason;
		if(StringUtils.isBlank(documentId)) {
			resultMap.put("success", false);
			resultMap.put("msg", "文档ID为空，无法进行取回审批操作！");
			return resultMap;
		}
		
		//Request请求信息，作为取回审批所需的部分参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("request", request);
		params.put("documentId", documentId);
		params.put("reason", reason);
		// The acting user comes from the session via the base controller, not from request
		// parameters.
		params.put("currentUserNum", getEmployeeNum());
		params.put("currentUser", getEmployeeName());
		params.put("appId", appId);
		params.put("rollbackGroupType", rollbackGroupType);
		
		try {
			// Only the presence of an "errorResult" key marks failure, and its message is returned
			// to the caller; any other content in the map counts as success.
			Map<String, HttpReturnStatus> retakeMap = retakeRouterService.execute(params);
			if(retakeMap.containsKey("errorResult")) {
				resultMap.put("success", false);
				resultMap.put("msg", retakeMap.get("errorResult").getMsg());
			} else {
				resultMap.put("success", true);
				resultMap.put("msg", "取回流程实例成功！");
			}
			return resultMap;
		} catch(Exception ex) {
			// Unexpected errors are logged with the document and user, and the response message is
			// ex.toString(), i.e. the exception class name plus its message.
			LOG.error(new StringBuilder("取回流程实例时发生异常！").append("documentId=").append(documentId).append(", ")
			.append("currentUser=").append(getEmployeeName()).toString(), ex);
			resultMap.put("success", false);
			resultMap.put("msg", ex.toString());
			return resultMap;
		}
	}
	
	/**
	 * Circulates a document at a given task to the users chosen in the user dialog, then notifies
	 * them.
	 */
	@RequestMapping("passby")
	@ResponseBody
	public Map<String, Object> passbyTask(String appId, String documentId, String taskId, String reason, String passbyUsers, HttpServletRequest request) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		reason = reason == null ? "" : reason;
		String curUserName = getEmployeeName();
		String curUserNum = getEmployeeNum();
		
		// Both ids are needed: documentId for the records and mails, taskId for the BPM task
		// lookup.
		if(StringUtils.isBlank(documentId) || StringUtils.isBlank(taskId)) {
			resultMap.put("success", false);
			resultMap.put("msg", "文档ID或者任务ID为空，无法进行传阅操作！");
			return resultMap;
		}
		
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
		// The BPM client is opened for this one task lookup and closed on the next lines before
		// any result is examined.
		BpmTaskUtils taskUtils = new BpmTaskUtils(bpmcfg, true, request.getServletContext());
		HttpReturnStatus httpStatus = taskUtils.getTaskDetails(request, taskId, true);
		taskUtils.closeClient();
		if (BpmClientUtils.isErrorResult(httpStatus)) {
			resultMap.put("success", false);
			resultMap.put("msg", "获取当前任务信息失败！");
			return resultMap;
		}
		
		// The task reply is parsed outside the try block, so a JSON error here leaves the handler
		// as an exception instead of a failure map; name and piid default to empty strings.
		JSONObject jsoMsg = new JSONObject(httpStatus.getMsg());
		JSONObject jsoData = jsoMsg.getJSONObject("data");
		String taskName = jsoData.optString("name", "");
		String instanceId = jsoData.optString("piid", "");
		//获取当前操作用户的详细信息
		OrgEmployee curEmp = orgEmployeeService.getUser(curUserNum);
		
		try {
			List<BpmPassBy> passbyList = new ArrayList<BpmPassBy>();
			// The selection arrives URL-encoded and is decoded as UTF-8 first; a null passbyUsers
			// makes decode throw, which the catch below turns into a failure response.
			String decPassbyUsers = URLDecoder.decode(passbyUsers, "utf-8");
			List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(decPassbyUsers);
			for(OrgEmployee emp : emplist) {
				// Each selected user is reloaded so the stored recipient id and nickname come from
				// the employee service rather than from the dialog text.
				OrgEmployee tmpEmp = orgEmployeeService.getUser(emp.getEmpNum());
				BpmPassBy passby = new BpmPassBy();
				passby.setDocumentId(documentId);
				passby.setCreator(curUserNum);
				passby.setFromUserId(curUserNum);
				passby.setFromUserName(curEmp.getNickName());
				passby.setNote(reason);
				passby.setTaskId(taskId);
				passby.setTaskName(taskName);
				passby.setToUserId(tmpEmp.getEmpNum());
				passby.setToUserName(tmpEmp.getNickName());
				passby.setInstanceId(instanceId);
				passbyList.add(passby);
			}
			
			//直接保存到数据库中，主要为了后边方便显示，读取也方便而且快速
			bpmPassByService.createWithReadRight(passbyList, HttpRequestUtils.getRemoteHost(request), documentId, curUserNum);
			//发送传阅通知邮件
			String flowObjectID = jsoData.optString("flowObjectID", "");
			// The snapshot id is taken from the first task info of the instance and stays empty
			// when the instance has none.
			String snapshotId = "";
			List<BpmTaskInfo> bpmTaskInfos = bpmTaskInfoService.getTaskInfosByInstanceId(instanceId);
			if(!bpmTaskInfos.isEmpty()) {
				snapshotId = bpmTaskInfos.get(0).getSnapshotBpdId();
			}

			DatDocument datdoc = datDocumentService.load(documentId);
			// docTitle is read from the document data and replaced by "-无标题-" when blank; it is
			// only used by the webhook.
			String docTitle = DatDocumentUtil.getItemValueByString(datdoc.getDocumentData(), "docTitle");
			docTitle = StringUtils.isBlank(docTitle) ? "-无标题-" : docTitle;

			String creatorName = "";
			// creatorName stays empty when there is no instance record or its creator is not a
			// known employee.
			BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
			if (instInfo != null) {
				OrgEmployee orgemp = orgEmployeeService.getUser(instInfo.getCreator());
				if (orgemp != null) {
					creatorName = orgemp.getNickName();
				}
			}

			// Only recipients with an email address are mailed and listed for the webhook; a
			// failed mail is logged and the loop continues with the next recipient.
			List<String> passByUsers = new ArrayList<>();
			for(BpmPassBy passBy : passbyList) {
				OrgEmployee emp = orgEmployeeService.getUser(passBy.getToUserId());
				if(emp != null && StringUtils.isNotBlank(emp.getEmail())) {
					passByUsers.add(emp.getEmpName());
					try {
						bpmEmailNotificationService.passByEmailNotification(flowObjectID, snapshotId, documentId, emp.getEmail());
					} catch (Exception e) {
						LOG.error(new StringBuilder("发送传阅邮件通知异常！").append("email=").append(emp.getEmail()).toString(), e);
					}
				}
			}

			// The webhook fires only when the config value is exactly "enabled"; it receives the
			// names of the mailed recipients, not every selected user.
			if ("enabled".equals(bpmcfg.getPushWebhook())) {
				webHookService.sendWebHook("待阅", creatorName, taskId, documentId, bpmGlobalConfigService.combineFormWebctxPath(bpmcfg), reason, docTitle, passByUsers);
			}
		} catch(Exception ex) {
			// Any failure inside the block, including parsing, saving or loading, ends with
			// success false and ex.toString() as the message.
			String msg = new StringBuilder("传阅审批文档时发生异常！").append("documentId：").append(documentId)
					.append(", currentUser: ").append(curUserName).toString();
			LOG.error(msg, ex);
			resultMap.put("success", false);
			resultMap.put("msg", ex.toString());
			return resultMap;
		}
		
		resultMap.put("success", true);
		resultMap.put("msg", "");
		return resultMap;
	}
	
	/**
	 * Cancels the workflow instance through CancelRouterService; same flow and result mapping as
	 * retakeTask, without rollbackGroupType.
	 */
	@RequestMapping("cancel")
	@ResponseBody
	public Map<String, Object> cancelTask(String appId, String documentId, String reason, HttpServletRequest request) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		reason = reason == null ? "" : reason;
		if(StringUtils.isBlank(documentId)) {
			resultMap.put("success", false);
			resultMap.put("msg", "文档ID为空，无法进行取消审批操作！");
			return resultMap;
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("request", request);
		params.put("documentId", documentId);
		params.put("reason", reason);
		params.put("currentUserNum", getEmployeeNum());
		params.put("currentUser", getEmployeeName());
		params.put("appId", appId);
		
		try {
			// An "errorResult" entry makes the response a failure carrying its message; without
			// one the cancel is reported as successful.
			Map<String, HttpReturnStatus> cancelMap = cancelRouterService.execute(params);
			if(cancelMap.containsKey("errorResult")) {
				resultMap.put("success", false);
				resultMap.put("msg", cancelMap.get("errorResult").getMsg());
			} else {
				resultMap.put("success", true);
				resultMap.put("msg", "取消流程实例成功！");
			}
			return resultMap;
		} catch(Exception ex) {
			LOG.error(new StringBuilder("取消流程实例时发生异常！").append("documentId=").append(documentId).append(", ")
			.append("currentUser=").append(getEmployeeName()).toString(), ex);
			resultMap.put("success", false);
			resultMap.put("msg", ex.toString());
			return resultMap;
		}
	}
	
	/**
	 * Mails the users currently holding tasks on the document's instance; documentId is not
	 * checked for blank, so a blank id only fails when no instance is found for it.
	 */
	@RequestMapping("userremind")
	@ResponseBody
	public Map<String, Object> sendUserRemind(HttpServletRequest request, String appId, final String documentId, final String reason, String extraData, String remindTpl) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		JSONObject jsoExtData = null;
		// Invalid extraData is only logged; the reminder still goes out, just without the extra
		// template variables.
		if(StringUtils.isNotBlank(extraData)) {
			try {
				jsoExtData = new JSONObject(extraData);
			} catch(JSONException jex) {
				LOG.error("用户催办的扩展数据无法解析为JSON格式数据对象！", jex);
			}
		}
		
		//获取当前审批文档对应的流程实例
		BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
		if(instInfo == null) {
			resultMap.put("success", false);
			resultMap.put("msg", "找不到流程实例，无法发送催办通知！");
			return resultMap;
		}
		
		//发送邮件通知当前在办用户
		String instanceId = instInfo.getInstanceId();
		if(StringUtils.isBlank(instanceId)) {
			resultMap.put("success", false);
			resultMap.put("msg", "流程实例是空的，无法发送催办通知！");
			return resultMap;
		}
		
		// Only received tasks count; their assignees are the mail recipients, and none means there
		// is nobody to remind.
		List<BpmTaskInfo> taskInfos = bpmTaskInfoService.getReceivedTaskInfoByInstId(instanceId);
		if(taskInfos.isEmpty()) {
			resultMap.put("success", false);
			resultMap.put("msg", "该审批文档无人办理，无法发送催办通知！");
			return resultMap;
		}
		
		// Template choice, in order: the remindTpl code given by the caller; else the code of the
		// template whose id the process snapshot stores as creator reminder template; then the
		// fixed code "UserRemindTpl"; and with no template at all, a fixed subject with the reason
		// as body.
		if(StringUtils.isBlank(remindTpl)) {
			//如果没有指定模板代码，则从流程快照中读取配置的提醒模板
			final BpmProcessSnapshot snapshot = bpmProcessSnapshotService.getProcessSnapshotMeta(
					instInfo.getProcessAppId(), instInfo.getBpdId(), instInfo.getSnapshotBpdId());
			if(snapshot != null) {
				String tplId = snapshot.getCreatorRemindTplId();
				// A null template id becomes empty before the load, so a snapshot without a
				// configured template falls through to the default code.
				tplId = tplId == null ? "" : tplId;
				DatContentTemplate ctpl = datContentTemplateService.load(tplId);
				if(ctpl != null) {
					remindTpl = ctpl.getCtplCode();
				}
				
			}
		}
		
		//渲染催办邮件的模板内容，并替换其中的模板变量
		DatContentTemplate ctpl = datContentTemplateService.loadByCode(remindTpl);
		if(ctpl == null) {
			ctpl = datContentTemplateService.loadByCode("UserRemindTpl");
		}
		
		String tmpSubject = "", tmpBody = "";
		if(ctpl == null) {
			tmpSubject = "审批单催办";
			tmpBody = reason;
		} else {
			//首先替换邮件主题里边的动态变量
			Map<String, Object> tplDataMap = new HashMap<String, Object>();
			// The subject sees only extraData variables; the body gets remindReason and
			// userTaskUrl first and then extraData, so an extraData key named remindReason or
			// userTaskUrl overwrites those values.
			tmpSubject = ctpl.getTitle();
			if(jsoExtData != null) {
				for(String key : jsoExtData.keySet()) {
					String val = jsoExtData.optString(key, "");
					tplDataMap.put(key, val);
				}
			}
			tmpSubject = FreeMarkUtil.renderTplBody(tmpSubject, tplDataMap);
			
			//渲染邮件内容里边的动态内容
			tplDataMap = new HashMap<String, Object>();
			tmpBody = ctpl.getTextContent();
			tplDataMap.put("remindReason", reason);
			//获取BPM平台全局配置
			BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
			//生成用户的待办任务列表的链接
			String encInstId = AESUtil.encrypt(instanceId);
			try {
				encInstId = URLEncoder.encode(encInstId, "utf-8");
			} catch (UnsupportedEncodingException e) {
				LOG.error("流程实例ID编码失败！", e);
			}
			// The link is the configured form context path with
			// "bpmportal/center/navtomytask.xsp?piid=" and the encoded id appended, with no
			// separator inserted between them.
			String userTaskUrl = new StringBuilder().append(bpmGlobalConfigService.combineFormWebctxPath(bpmcfg))
			.append("bpmportal/center/navtomytask.xsp?piid=").append(encInstId).toString();
			tplDataMap.put("userTaskUrl", userTaskUrl);
			if(jsoExtData != null) {
				for(String key : jsoExtData.keySet()) {
					String val = jsoExtData.optString(key, "");
					tplDataMap.put(key, val);
				}
			}
			tmpBody = FreeMarkUtil.renderTplBody(tmpBody, tplDataMap);
		}
		
		// Final copies so the anonymous Runnable below can capture them.
		final String mailSubject = tmpSubject, mailBody = tmpBody;
		String empNum = null, mailAddr = null;
		OrgEmployee orgEmp = null;
		// One mail per task: an assignee holding two received tasks gets two mails, and unknown
		// users or users without an email are skipped.
		for(BpmTaskInfo tifo : taskInfos) {
			empNum = tifo.getAssignedTo();
			orgEmp = orgEmployeeService.getUser(empNum);
			if(orgEmp != null) {
				mailAddr = orgEmp.getEmail();
				if(StringUtils.isNotBlank(mailAddr)) {
					final String tmail = mailAddr;
					Thread sthread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								bpmEmailNotificationService.email(tmail, mailSubject, mailBody, "");
							} catch (Exception ex) {
								LOG.error(new StringBuilder("用户催办通知邮件发送失败！").
										append("email=").append(tmail).toString(), ex);
							}
						}
					});
					// Threads are started and never joined, so the response is built before any
					// mail is sent and send failures only reach the log.
					sthread.start();
				}
			}
		}
		
		// Success is reported even if no assignee had an email address and no mail thread was
		// started.
		resultMap.put("success", true);
		resultMap.put("msg", "催办通知已发送！");
		return resultMap;
	}
}
