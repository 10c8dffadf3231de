/*
 * Drives a test run of a remote workflow service by posting form-style parameters to endpoint URLs
 * read from TestlineConfigurationService, with one handler per step: log in, start, transfer, add
 * a signer, submit, retake, pass around, roll back or cancel. Each handler builds a fresh params
 * map, calls HttpClientUtils.doPost and maps the reply to a JSON-ready map whose "state" is true
 * only on a 200 code, with "msg" carrying the remote or exception text otherwise. Values handlers
 * return (token, documentId, taskId, targetToken, addTargetToken) are what later handlers take as
 * request parameters, so a caller runs them in sequence. Task, instance and exchange-record ids
 * are looked up locally through the bpm services, and nothing is kept between requests.
 */
package com.taldelor.testline.controller.api;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.utils.HttpClientUtils;
import com.taldelor.testline.service.TestlineConfigurationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 测试流程接口对接控制器
 */
@Controller
@RequestMapping("/console/testlineApi")
public class TestlineApiController {
	
	/**
	 * Supplies the configuration map read by every handler: endpoint URLs keyed by step name plus
	 * accounts, users and process ids.
	 */
	@Autowired
	private TestlineConfigurationService testlineConfigurationService;
	
	/**
	 * Looks up the received tasks of a document; transferTask and rollbackTask take the first row.
	 */
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	
	/**
	 * Loads the instance record whose instanceId rollbackTask sends.
	 */
	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;
	
	/**
	 * Lists the exchange records of a document; rollbackTask sends the first one's recordId.
	 */
	@Autowired
	private BpmInstanceExchangeRecordService bpmInstanceExchangeRecordService;
	
	// 登录接口测试
	@RequestMapping("/login")
	@ResponseBody
	public Map<String, Object> login() {
		// Logs in with the configured account and returns the token found at result.token in the
		// reply body.
		Map<String, Object> config = testlineConfigurationService.getConfiguration();
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			params.put("userName", config.get("account"));
			params.put("password", config.get("password"));
			// If the "login" key is absent, toString throws a NullPointerException that the catch
			// turns into state=false with "登录失败" plus the exception message.
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("login").toString(), params);
			// Only the transport status is checked here, and a non-200 status returns the raw
			// reply text as msg; the step handlers instead read "code" from the JSON body.
			if (queryResult.getCode() != 200) {
				result.put("state", false);
				result.put("msg", queryResult.getMsg());
			} else {
				// A 200 reply without a result object makes getJSONObject return null, so the
				// chained getString throws and the catch reports a failure.
				String token = JSONObject.parseObject(queryResult.getMsg()).getJSONObject("result").getString("token");
				result.put("token", token);
				result.put("state", true);
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("登录失败").append(e.getMessage()).toString());
		}
		return result;
	}
	
	// 启动流程
	@RequestMapping("/startProcess")
	@ResponseBody
	public Map<String, Object> startProcess(String token) {
		// Configuration is read before the try, so an exception from getConfiguration leaves the
		// handler instead of becoming a state=false map.
		Map<String, Object> config = testlineConfigurationService.getConfiguration();
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Every field except the token comes straight from configuration, so each run starts
			// the same process definition with the same first next node and owners.
			params.put("token", token);
			params.put("procAppId", config.get("procAppId"));
			params.put("bpdId", config.get("bpdId"));
			params.put("appId", config.get("appId"));
			params.put("formName", config.get("formName"));
			params.put("currDocId", config.get("currDocId"));
			params.put("pnextNodeId", config.get("pnextNodeId"));	// 下一环节
			params.put("pnextOwners", config.get("pnextOwners"));
			params.put("pnextOwnerIds", config.get("pnextOwnerIds"));
			params.put("workflowCode", config.get("workflowCode"));
			params.put("docsData", config.get("docsData"));
			params.put("bpdparam", config.get("bpdparam"));
			params.put("jsoRoutingParams", config.get("jsoRoutingParams"));
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("startProcess").toString(), params);
			JSONObject resultInfo = JSONObject.parseObject(queryResult.getMsg());
			// getInteger returns an Integer; if the body has no "code" key, unboxing for the
			// comparison throws and the catch reports failure.
			if (resultInfo.getInteger("code") != 200) {
				result.put("state", false);
				result.put("msg", resultInfo.getString("msg"));
			} else {
				// The body is parsed a second time, and result.docId is returned under the key
				// documentId, which later handlers take as a parameter.
				String documentId = JSONObject.parseObject(queryResult.getMsg()).getJSONObject("result").getString("docId");
				result.put("documentId", documentId);
				result.put("state", true);
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("启动流程失败").append(e.getMessage()).toString());
		}
		return result;
	}
	
	// 转签流程
	@RequestMapping("/transferTask")
	@ResponseBody
	public Map<String, Object> transferTask(String token, String documentId){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Blocks the request thread for 10 s (10 * 1000 ms); an InterruptedException falls
			// into the generic catch.
			Thread.sleep(10 * 1000);	// 等待待办任务生成，转签流程
			Map<String, Object> config = testlineConfigurationService.getConfiguration();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("token", token);
			params.put("documentId", documentId);
			params.put("note", "自动化转签流程测试");
			params.put("targetUser", config.get("targetUser"));
			// The task list must not be empty: with no received task yet, get(0) throws and the
			// handler returns state=false. Only the first row is used even when there are several.
			List<BpmTaskInfo> tasks = bpmTaskInfoService.getReceivedTaskInfoBydocId(documentId);
			params.put("taskId", tasks.get(0).getTaskId());
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("transferTask").toString(), params);
			JSONObject resultInfo = JSONObject.parseObject(queryResult.getMsg());
			if (resultInfo.getInteger("code") != 200) {
				result.put("state", false);
				result.put("msg", resultInfo.getString("msg"));
			} else {
				result.put("state", true);
				// taskId is returned so overSignTask and the submit handlers act on the same task.
				result.put("taskId", tasks.get(0).getTaskId());
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("转签流程流程失败").append(e.getMessage()).toString());
		}
		return result;
	}
	
	// 加签流程
	@RequestMapping("/overSignTask")
	@ResponseBody
	public Map<String, Object> overSignTask(String documentId, String taskId){
		// Takes no token parameter: it logs in as the transfer target
		// (targetUserName/targetPassword) through the same login URL and uses that fresh token.
		Map<String, Object> config = testlineConfigurationService.getConfiguration();
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// 拿到被转签人的租户账号和密码
			params.put("userName", config.get("targetUserName"));
			params.put("password", config.get("targetPassword"));
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("login").toString(), params);
			// A failed login status sets only state=false, with no msg.
			if (queryResult.getCode() != 200) {
				result.put("state", false);
			} else {
				// params is replaced rather than reused, so the login credentials are not posted
				// to the over-sign endpoint.
				params = new HashMap<String, Object>();
				String token = JSONObject.parseObject(queryResult.getMsg()).getJSONObject("result").getString("token");
				// The target's token is returned as targetToken for use as targetUserToken by the
				// submit, retake, pass-around, rollback and cancel handlers.
				result.put("targetToken", token);
				params.put("token", token);
				params.put("documentId", documentId);
				params.put("note", "自动化加签流程测试");
				params.put("targetUser", config.get("addTargetUser"));
				params.put("taskId", taskId);
				queryResult = HttpClientUtils.doPost(config.get("overSignTask").toString(), params);
				JSONObject resultInfo = JSONObject.parseObject(queryResult.getMsg());
				if (resultInfo.getInteger("code") != 200) {
					result.put("state", false);
					result.put("msg", resultInfo.getString("msg"));
				} else {
					result.put("state", true);
				}
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("加签流程失败").append(e.getMessage()).toString());
		}
		return result;
	}
	
	// 加签人提交流程
	@RequestMapping("/overSignSubmitTask")
	@ResponseBody
	public Map<String, Object> overSignSubmitTask(String documentId, String taskId){
		// Logs in as the added signer (addTargetUserName/addTargetPassword), submits the task with
		// that token and returns it as addTargetToken.
		Map<String, Object> config = testlineConfigurationService.getConfiguration();
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// 拿到加签人的租户账号和密码
			params.put("userName", config.get("addTargetUserName"));
			params.put("password", config.get("addTargetPassword"));
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("login").toString(), params);
			if (queryResult.getCode() != 200) {
				result.put("state", false);
			} else {
				params = new HashMap<String, Object>();
				String token = JSONObject.parseObject(queryResult.getMsg()).getJSONObject("result").getString("token");
				result.put("addTargetToken", token);
				params.put("token", token);
				params.put("documentId", documentId);
				params.put("appId", config.get("appId"));
				params.put("taskId", taskId);
				params.put("note", "自动化加签者提交流程测试");
				// 一般都是空
				params.put("rollbackGroupType", "");
				params.put("params", "");
				params.put("autoCommit", "");
				// The next node is the same pnextNodeId used when the process was started.
				params.put("nextNodes", config.get("pnextNodeId"));
				// nextOwners and nextOwnerNames are each sent as a JSON object keyed for owner
				// slot 0: the id object holds the full targetUser string and the name object its
				// display part.
				JSONObject nextOwner = new JSONObject();
				nextOwner.put("__nextOwner_0_num", config.get("targetUser"));
				params.put("nextOwners", nextOwner);
				nextOwner = new JSONObject();
				// targetUser must contain "(": the name is everything before the last "(" plus
				// ";", so "userA(u001)" becomes "userA;". Without "(", lastIndexOf gives -1,
				// substring throws and the catch reports failure.
				String nextOwnerNames = new StringBuilder(config.get("targetUser").toString().substring(
						0, config.get("targetUser").toString().lastIndexOf("("))).append(";").toString();
				nextOwner.put("__nextOwner_0", nextOwnerNames);
				params.put("nextOwnerNames", nextOwner);
				queryResult = HttpClientUtils.doPost(config.get("overSignSubmitTask").toString(), params);
				// The raw reply body is printed to standard output before parsing.
				System.out.println(queryResult.getMsg());
				JSONObject resultInfo = JSONObject.parseObject(queryResult.getMsg());
				if (resultInfo.getInteger("code") != 200) {
					result.put("state", false);
					result.put("msg", resultInfo.getString("msg"));
				} else {
					result.put("state", true);
				}
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("加签人提交流程失败:").append(e.getMessage()).toString());
		}
		return result;
	}
	
	// 提交流程
	@RequestMapping("/submitTask")
	@ResponseBody
	public Map<String, Object> submitTask(String targetUserToken, String documentId, String taskId){
		Map<String, Object> config = testlineConfigurationService.getConfiguration();
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// Uses the caller's token instead of logging in, and sends the configured
			// pnextOwnerIds and pnextOwners values as they are, not wrapped in JSON objects as
			// overSignSubmitTask does.
			params.put("token", targetUserToken);
			params.put("documentId", documentId);
			params.put("appId", config.get("appId"));
			params.put("taskId", taskId);
			params.put("note", "自动化转签者提交流程测试");
			// 一般都是空
			params.put("rollbackGroupType", "");
			params.put("params", "");
			params.put("autoCommit", "");
			params.put("nextNodes", config.get("pnextNodeId"));
			params.put("nextOwners", config.get("pnextOwnerIds"));
			params.put("nextOwnerNames", config.get("pnextOwners"));
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("submitTask").toString(), params);
			System.out.println(queryResult.getMsg());
			JSONObject resultInfo = JSONObject.parseObject(queryResult.getMsg());
			if (resultInfo.getInteger("code") != 200) {
				result.put("state", false);
				result.put("msg", resultInfo.getString("msg"));
			} else {
				result.put("state", true);
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("转签人提交流程失败:").append(e.getMessage()).toString());
		}
		return result;
	}
	
	// 取回流程
	@RequestMapping("/retakeTask")
	@ResponseBody
	public Map<String, Object> retakeTask(String targetUserToken, String documentId){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Waits the same fixed 10 s as transferTask before posting the retake.
			Thread.sleep(10 * 1000);	// 等待待办任务生成
			Map<String, Object> config = testlineConfigurationService.getConfiguration();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("token", targetUserToken);
			params.put("documentId", documentId);
			// A retake sends only token, documentId and reason; no taskId is looked up.
			params.put("reason", "转签者取回提交");
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("retakeTask").toString(), params);
			JSONObject resultInfo = JSONObject.parseObject(queryResult.getMsg());
			if (resultInfo.getInteger("code") != 200) {
				result.put("state", false);
				result.put("msg", resultInfo.getString("msg"));
			} else {
				result.put("state", true);
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("转签人取回流程失败:").append(e.getMessage()).toString());
		}
		return result;
	}
	
	// 传阅流程
	@RequestMapping("/passbyTask")
	@ResponseBody
	public Map<String, Object> passbyTask(String targetUserToken, String documentId, String taskId){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String, Object> config = testlineConfigurationService.getConfiguration();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("token", targetUserToken);
			params.put("documentId", documentId);
			params.put("reason", "转签者传阅");
			params.put("taskId", taskId);
			// passbyUsers reuses the configured targetUser string.
			params.put("passbyUsers", config.get("targetUser"));
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("passbyTask").toString(), params);
			System.out.println(queryResult.getMsg());
			JSONObject resultInfo = JSONObject.parseObject(queryResult.getMsg());
			if (resultInfo.getInteger("code") != 200) {
				result.put("state", false);
				result.put("msg", resultInfo.getString("msg"));
			} else {
				result.put("state", true);
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("转签人传阅流程失败:").append(e.getMessage()).toString());
		}
		return result;
	}
	
	// 退回流程
	@RequestMapping("/rollbackTask")
	@ResponseBody
	public Map<String, Object> rollbackTask(String targetUserToken, String documentId){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String, Object> config = testlineConfigurationService.getConfiguration();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("token", targetUserToken);
			params.put("documentId", documentId);
			params.put("note", "申请者退回第一个环节");
			// The first received task supplies both taskId and its bpdId as the target node; an
			// empty list throws and yields state=false.
			List<BpmTaskInfo> tasks = bpmTaskInfoService.getReceivedTaskInfoBydocId(documentId);
			params.put("taskId", tasks.get(0).getTaskId());
			// 目标环节Id
			params.put("taskActivityBpdId", tasks.get(0).getBpdId());
			// 退回环节分组
			params.put("rollbackGroupType", "");
			// A null from load makes getInstanceId throw, and the catch reports failure, so
			// instanceId is never posted as null.
			BpmInstanceInfo info = bpmInstanceInfoService.load(documentId);
			params.put("instanceId", info.getInstanceId());
			List<BpmInstanceExchangeRecord> records = bpmInstanceExchangeRecordService.listAll(documentId);
			// Only the first exchange record's id is sent, so the order listAll returns decides
			// which record is used.
			params.put("recordId", records.get(0).getRecordId());
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("rollbackTask").toString(), params);
			System.out.println(queryResult.getMsg());
			JSONObject resultInfo = JSONObject.parseObject(queryResult.getMsg());
			if (resultInfo.getInteger("code") != 200) {
				result.put("state", false);
				result.put("msg", resultInfo.getString("msg"));
			} else {
				result.put("state", true);
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("转签人退回流程失败:").append(e.getMessage()).toString());
		}
		return result;
	}
	
	// 取消流程
	@RequestMapping("/cancelTask")
	@ResponseBody
	public Map<String, Object> cancelTask(String targetUserToken, String documentId){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String, Object> config = testlineConfigurationService.getConfiguration();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("token", targetUserToken);
			params.put("documentId", documentId);
			// A cancel sends only token, documentId and reason; no task is looked up.
			params.put("reason", "流程取消");
			HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("cancelTask").toString(), params);
			System.out.println(queryResult.getMsg());
			JSONObject resultInfo = JSONObject.parseObject(queryResult.getMsg());
			if (resultInfo.getInteger("code") != 200) {
				result.put("state", false);
				result.put("msg", resultInfo.getString("msg"));
			} else {
				result.put("state", true);
			}
		} catch(Exception e) {
			result.put("state", false);
			result.put("msg", new StringBuilder("流程取消失败:").append(e.getMessage()).toString());
		}
		return result;
	}
}
