/*
 * Handles BPM push messages and controls two background jobs. The pullOrigMsg endpoint has the
 * push service parse a stored raw message. It then works out the process instance's metadata, from
 * the local instance record or from the BPM server through a cache. Next it runs the push event
 * configured on the process snapshot. When the message is "done", it also notifies task owners by
 * web hook, MQTT and Redis publish. Two endpoints start and stop single-thread scheduled executors
 * that are kept as ServletContext attributes: a state-sync signal, and a resolver that re-sends
 * stale unprocessed messages to pullOrigMsg over HTTP. syncSignal reports whether each executor is
 * still running.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.mq.service.MqttService;
import com.taldelor.smartforms.constant.RedisPSubChannel;
import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmAuditRecord;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsg;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.BpmPubSubMsgVO;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.extproperty.bpm.IBpmPushMsgEvent;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.RedisPubSubService;
import com.taldelor.smartforms.service.WebHookService;
import com.taldelor.smartforms.service.bpm.BpmAuditRecordService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmInstanceSyncSignalService;
import com.taldelor.smartforms.service.bpm.BpmOriginalPushMsgService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;
import com.taldelor.smartforms.service.bpm.BpmPushMsgToTaskInfoService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.utils.CacheUtil;
import com.taldelor.smartforms.utils.DatDocumentUtil;
import com.taldelor.smartforms.utils.HttpClientUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;

import io.jsonwebtoken.lang.Collections;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

/**
 * The controller holds only injected services; the two scheduled executors live in ServletContext
 * attributes, so every request to the start, stop and status endpoints reads and replaces the same
 * objects.
 */
@Controller
@RequestMapping("/console/bpm/taskInfo")
public class BpmPushMsgToTaskInfoController extends BaseWebController {
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmPushMsgToTaskInfoController.class);

	@Autowired
	private BpmPushMsgToTaskInfoService bpmPushMsgToTaskInfoService;
	@Autowired
	private BpmOriginalPushMsgService bpmOriginalPushMsgService;
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private WebHookService webHookService;
	@Autowired
	private DatDocumentService datDocumentService;
	@Autowired
	private BpmAuditRecordService bpmAuditRecordService;
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	@Autowired
	private GroovyEngineService groovyEngineService;
	@Autowired
	private RedisPubSubService redisPubSubService;
	@Autowired
	private DetFormFieldService detFormFieldService;

	/**
	 * 读取原始推送消息，并解析XML数据入库
	 */
	@RequestMapping("/pullOrigMsg")
	@ResponseBody
	public String pullBpmOriginalMsg(@RequestParam(required = true) String msgId, HttpServletRequest request) {
		// On a normal return the JSON always has "result" (the stored process status, "notfound"
		// or "error") and "msgs" (the error list).
		JSONObject jsoResultMsg = new JSONObject();
		List<String> errMsgList = new ArrayList<>();
		try {
			// The config is read up front because later steps need it: the remote instance lookup,
			// and the web hook and pub-sub switches.
			BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
			BpmOriginalPushMsg pushMsg = this.bpmOriginalPushMsgService.load(msgId);
			if (pushMsg != null) {
				Map<String, String> parseInstanceData = new HashMap<>();
				// parseInstanceData is an output map; the service fills keys such as
				// processInstanceId, taskInstanceId and msgType, and returns its error messages.
				errMsgList = this.bpmPushMsgToTaskInfoService.saveParseXmlData(msgId, request, parseInstanceData);
				// The message is reloaded so the status reported, and tested for "done" below, is
				// the one stored after parsing.
				pushMsg = this.bpmOriginalPushMsgService.load(msgId);
				jsoResultMsg.put("result", pushMsg.getProcessStatus());
				String instanceId = parseInstanceData.get("processInstanceId");
				String taskId = parseInstanceData.get("taskInstanceId");
				// Missing values become empty strings so they can go into the event calls and log
				// formatting without nulls.
				taskId = StringUtils.isBlank(taskId) ? "" : taskId;
				String msgType = parseInstanceData.get("msgType");
				msgType = StringUtils.isBlank(msgType) ? "" : msgType;
				instanceId = StringUtils.isBlank(instanceId) ? "" : instanceId;
				// Without an instance id nothing further happens; the response carries only the
				// status and the parse errors.
				if (StringUtils.isNotBlank(instanceId)) {
					String snapshotId = "";
					String bpdId = "";
					String procAppId = "";
					String creatorName = "";
					String documentId = "";
					String firstTaskId = "";
					// A locally stored instance record is preferred; only when none exists is the
					// BPM server asked.
					BpmInstanceInfo instInfo = this.bpmInstanceInfoService.loadByInstId(instanceId);
					if (instInfo == null) {
						BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, true, request.getServletContext());
						try {
							// The "_bpmPushMsg" cache region, keyed by instance id, holds the raw
							// instance JSON; only non-error responses are cached, so a failed
							// lookup is tried again for the next message.
							String instanceDetails = (String) CacheUtil.getObject("_bpmPushMsg", instanceId);// 实例详细信息
							if (StringUtils.isBlank(instanceDetails)) {
								HttpReturnStatus instHttpStatus = instUtils.getInstance(request, instanceId, true);
								if (!BpmClientUtils.isErrorResult(instHttpStatus)) {
									instanceDetails = instHttpStatus.getMsg();
									CacheUtil.putCache("_bpmPushMsg", instanceId, instanceDetails);
								}
							}
							if (StringUtils.isNotBlank(instanceDetails)) {
								// The expected shape is data.processAppID / processTemplateID /
								// snapshotID, data.variables.pubBo.creatorName / documentId, and
								// data.tasks[0].tkiid as the first task; a missing "data" throws,
								// is logged below, and leaves every field empty.
								JSONObject jsoInstMsg = new JSONObject(instanceDetails);
								JSONObject jsoInstData = jsoInstMsg.getJSONObject("data");
								procAppId = jsoInstData.optString("processAppID", "");
								bpdId = jsoInstData.optString("processTemplateID", "");
								snapshotId = jsoInstData.optString("snapshotID", "");
								JSONObject jsoVars = jsoInstData.optJSONObject("variables");
								if (jsoVars != null) {
									JSONObject jsoPubo = jsoVars.optJSONObject("pubBo");
									if (jsoPubo != null) {
										creatorName = jsoPubo.optString("creatorName", "");
										documentId = jsoPubo.optString("documentId", "");
									}
								}
								JSONArray jayTasks = jsoInstData.optJSONArray("tasks");
								if (jayTasks != null && jayTasks.length() > 0) {
									firstTaskId = jayTasks.getJSONObject(0).optString("tkiid", "");
								}
							}
						} catch (Exception ex) {
							LOGGER.error("获取流程实例详细信息时发生错误！", ex);
						} finally {
							// The client is closed in finally, whether or not the lookup failed.
							instUtils.closeClient();
						}
					} else {
						procAppId = instInfo.getProcessAppId();
						snapshotId = instInfo.getSnapshotBpdId();
						bpdId = instInfo.getBpdId();
						documentId = instInfo.getDocumentId();
						// The record stores the creator's id, so the display nickname is looked
						// up; an unknown employee leaves creatorName empty.
						OrgEmployee creatorEmp = this.orgEmployeeService.getUser(instInfo.getCreator());// 昵称
						if (creatorEmp != null) {
							creatorName = creatorEmp.getNickName();
						}
						firstTaskId = instInfo.getFirstTaskId();
					}
					// All three ids are needed to find the snapshot; if any is blank, no event
					// runs and a warning is logged instead.
					if (StringUtils.isNotBlank(procAppId) && StringUtils.isNotBlank(bpdId)
							&& StringUtils.isNotBlank(snapshotId)) {
						BpmProcessSnapshot procSnapshot = this.bpmProcessSnapshotService
								.getProcessSnapshotMeta(procAppId, bpdId, snapshotId);
						if (procSnapshot != null) {
							String pushMsgCls = procSnapshot.getPushMsgEvent();
							if (StringUtils.isNotBlank(pushMsgCls)) {
								// 执行推送
								try {
									// A value starting with "GroovyScript" is handed whole to the
									// Groovy engine; any other value is taken as a class name and
									// instantiated with its no-argument constructor on every
									// message.
									if (pushMsgCls.startsWith("GroovyScript")) {
										groovyEngineService.execute(pushMsgCls, request, msgId, msgType, instanceId, taskId, pushMsg);
									} else {
										@SuppressWarnings("rawtypes")
										Class clz = Class.forName(pushMsgCls);
										Object obj = clz.newInstance();
										if (obj instanceof IBpmPushMsgEvent) {
											// getDeclaredMethod finds only an execute method
											// declared on the concrete class itself, with
											// parameters in the order request, msgId, msgType,
											// instanceId, taskId, pushMsg.
											Method md = obj.getClass().getDeclaredMethod("execute", HttpServletRequest.class, String.class,
													String.class, String.class, String.class, BpmOriginalPushMsg.class);
											md.invoke(obj, request, msgId, msgType, instanceId, taskId, pushMsg);// 推送消息
										} else {
											LOGGER.error("BPM消息推送事件类不是IBpmPushMsgEvent接口的实现类！className=" + pushMsgCls);
										}
									}
								} catch (Exception e) {
									// Failures in the event are only logged, so the notifications
									// below still run.
									LOGGER.error("BPM消息推送事件类异常！", e);
								}
							}
						}
					} else {
						String msgfmt = "没有找到流程快照配置，不触发BPM消息推送事件！procAppId={0}, bpdId={1}, snapshotId={2}, instanceId={3}, taskId={4}, msgType={5}, msgId={6}";
						LOGGER.warn(
								MessageFormat.format(msgfmt, procAppId, bpdId, snapshotId, instanceId, taskId, msgType, msgId));
					}
					// 状态为“done”时，调用Web Hook服务或者Redis发布订阅
					if ("done".equals(pushMsg.getProcessStatus())) {// 当前任务完成
						DatDocument datdoc = datDocumentService.loadWithDatApp(documentId);
						String docTitle = DatDocumentUtil.getItemValueByString(datdoc.getDocumentData(), "docTitle");
						docTitle = StringUtils.isBlank(docTitle) ? "-无标题-" : docTitle;
						// Owners are collected by employee name; assignees with no employee record
						// are skipped.
						List<BpmTaskInfo> tasks = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
						List<String> taskOwners = new ArrayList<>();
						if (!Collections.isEmpty(tasks)) {
							for (BpmTaskInfo tkifo : tasks) {
								OrgEmployee orgemp = orgEmployeeService.getUser(tkifo.getAssignedTo());
								if (orgemp != null) {
									taskOwners.add(orgemp.getEmpName());
								}
							}
						}
						String lastAudit = "";
						// 等待3秒后再查询审批记录
						try {
							// This blocks the request thread for 3 seconds before the audit
							// records are read; if the sleep is interrupted, that is logged and
							// processing goes on.
							Thread.sleep(3000);
						} catch (IllegalArgumentException | InterruptedException ex) {
							LOGGER.error("等待审批任务关闭的消息线程在休眠时发生异常！", ex);
						}
						List<BpmAuditRecord> auditList = this.bpmAuditRecordService.listAll(documentId);
						if (!CollectionUtils.isEmpty(auditList)) {
							// The last record in the list order supplies the note; with no records
							// the default "提交申请" is used.
							BpmAuditRecord lastRecord = auditList.get(auditList.size() - 1);
							lastAudit = lastRecord.getNote();
						} else {
							lastAudit = "提交申请";
						}
						// Notifications go out only when the first task is known, the current task
						// is not that first task, and task rows exist. For example, firstTaskId
						// "T1" with taskId "T1" is skipped, while taskId "T2" with one task row is
						// sent.
						if (StringUtils.isNotBlank(firstTaskId) && !firstTaskId.equals(taskId)
								&& !CollectionUtils.isEmpty(tasks)) {// BPM消息推送
							if ("enabled".equals(bpmcfg.getPushWebhook())) { // 推送Web Hook
								this.webHookService.sendWebHook("待办", creatorName, taskId, documentId,
										this.bpmGlobalConfigService.combineFormWebctxPath(bpmcfg), lastAudit, docTitle, taskOwners);
								// 通过MQTT推送消息给P&SI小程序
								sendMqttToPSI(datdoc.getDatApplication().getAppId(), documentId, docTitle, tasks);
							}
							// Redis publishing has its own switch; the MQTT push above runs only
							// under the web hook switch.
							if ("enabled".equals(bpmcfg.getPsubMsg())) { // 消息发布订阅
								redisPublishMsg(datdoc.getDatApplication().getAppId(), documentId, docTitle, tasks, datdoc);
							}
						}
					}
				}
			} else {
				LOGGER.warn("没有找到推送消息！msgId=" + msgId);
				jsoResultMsg.put("result", "notfound");
			}
			jsoResultMsg.put("msgs", errMsgList);
		} catch (Exception ex) {
			LOGGER.error("拉取BPM推送消息发生异常！", ex);
			errMsgList.add("拉取BPM推送消息发生异常！" + ex.toString());
			jsoResultMsg.put("result", "error");
			jsoResultMsg.put("msgs", errMsgList);
		}
		return jsoResultMsg.toString();
	}

	/**
	 * 进入“同步BPM流程实例状态信号”界面。
	 */
	@RequestMapping("/syncSignal")
	public ModelAndView syncSignal(HttpServletRequest request) {
		ModelAndView mav = new ModelAndView();
		ServletContext srvctx = request.getServletContext();
		// 读取信号发生器运行状态
		ScheduledExecutorService executor = (ScheduledExecutorService) srvctx.getAttribute("signalExecutor");
		// An executor counts as running when it exists and has not been shut down; a missing
		// attribute reports false.
		boolean executorRunning = false;
		if (executor != null) {
			executorRunning = !executor.isShutdown();
		}
		mav.addObject("executorStatus", executorRunning);
		// 读取推送消息解析器运行状态
		ScheduledExecutorService resolver = (ScheduledExecutorService) srvctx.getAttribute("pushMsgResolver");
		boolean resolverRunning = false;
		if (resolver != null) {
			resolverRunning = !resolver.isShutdown();
		}
		mav.addObject("resolverStatus", resolverRunning);
		// 视图
		mav.setViewName("/console/bpm/pushMsgLog/syncSignal");
		return mav;
	}

	/**
	 * 触发信号发生器
	 */
	@RequestMapping("/trigger")
	@ResponseBody
	public Map<String, Object> triggerExecutor(HttpServletRequest request, String signalFlag, Long timeSpan) {
		// signalFlag "on" starts the generator; any other value, null included, is treated as a
		// stop request.
		Map<String, Object> resultMap = new HashMap<>();
		ServletContext srvctx = request.getServletContext();
		try {
			ScheduledExecutorService executor = (ScheduledExecutorService) srvctx.getAttribute("signalExecutor");
			if ("on".equals(signalFlag)) {
				if (timeSpan == null) {
					// A non-positive timeSpan makes scheduleWithFixedDelay throw
					// IllegalArgumentException; this is caught below and returned as success false
					// with the exception text.
					timeSpan = new Long(2L);// 默认2秒周期
				}
				// An executor that is present but shut down is replaced by a new one rather than
				// restarted.
				if (executor != null && (!executor.isShutdown()) && (!executor.isTerminated())) {
					resultMap.put("success", false);
					resultMap.put("msg", "信号发生器已经在运行，无法再次运行！");
				} else {
					// 启动线程
					executor = Executors.newScheduledThreadPool(1);
					// With a fixed delay, the next run starts timeSpan seconds after the previous
					// one ends, so runs on the single thread never overlap; the first run starts
					// immediately.
					executor.scheduleWithFixedDelay(new Runnable() {
						@Override
						public void run() {
							// The service is fetched from the root web application context on
							// every run.
							WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
							BpmInstanceSyncSignalService bpmInstanceSyncSignalService = context
									.getBean(BpmInstanceSyncSignalService.class);
							// The catch keeps the schedule alive, since an exception escaping a
							// scheduleWithFixedDelay task suppresses all later runs.
							try {
								bpmInstanceSyncSignalService.updateSyncInstance(true);
							} catch (Exception ex) {
								LOGGER.error("同步BPM流程实例状态信号线程发生异常！", ex);
							}
						}
					}, 0, timeSpan, TimeUnit.SECONDS);
					srvctx.setAttribute("signalExecutor", executor);
					resultMap.put("success", true);
					resultMap.put("msg", "信号发生器已启动！");
				}
			} else {
				if (executor != null && !executor.isShutdown()) {
					// shutdown lets a run in progress finish but schedules no more; the attribute
					// stays set, and a later "on" sees isShutdown and creates a new executor.
					executor.shutdown();
					resultMap.put("success", true);
					resultMap.put("msg", "信号发生器已停止！");
				} else {
					resultMap.put("success", false);
					resultMap.put("msg", "信号发生器为空或者已停止，无法再次关闭！");
				}
			}
		} catch (Exception ex) {
			LOGGER.error("触发BPM流程实例信号发生器时发生异常！", ex);
			resultMap.put("success", false);
			resultMap.put("msg", ex.toString());
		}
		return resultMap;
	}

	/**
	 * 触发推送消息解析器
	 */
	@RequestMapping("/resolver")
	@ResponseBody
	public Map<String, Object> triggerResolver(HttpServletRequest request, String syncFlag, Long timeSpan) {
		Map<String, Object> resultMap = new HashMap<>();
		ServletContext srvctx = request.getServletContext();
		try {
			ScheduledExecutorService resolver = (ScheduledExecutorService) srvctx.getAttribute("pushMsgResolver");
			if ("on".equals(syncFlag)) {
				if (timeSpan == null) {
					// Default period of 30 seconds; the same start, stop and replace rules apply
					// as for the signal generator.
					timeSpan = new Long(30L);// 默认30秒周期
				}
				if (resolver != null && (!resolver.isShutdown()) && (!resolver.isTerminated())) {
					resultMap.put("success", false);
					resultMap.put("msg", "推送消息解析器已经在运行，无法再次运行！");
				} else {
					// 启动线程
					resolver = Executors.newScheduledThreadPool(1);
					resolver.scheduleWithFixedDelay(new Runnable() {
						@Override
						public void run() {
							WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
							BpmOriginalPushMsgService bpmOriginalPushMsgService = context
									.getBean(BpmOriginalPushMsgService.class);
							BpmGlobalConfigService bpmGlobalConfigService = context.getBean(BpmGlobalConfigService.class);
							try {
								BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
								List<BpmOriginalPushMsg> pushmsgList = bpmOriginalPushMsgService.listByUnprocess();
								if (!CollectionUtils.isEmpty(pushmsgList)) {
									String formhost = bpmcfg.getBpmformsHost().trim();
									formhost = formhost.endsWith("/")
											? formhost.substring(0, formhost.length() - 1)
											: formhost;
									String formctx = bpmcfg.getBpmformsWebContext();
									if (StringUtils.isBlank(formctx))
										formctx = "";
									else if (!formctx.startsWith("/"))
										formctx = "/" + formctx;
									String url = formhost + formctx;
									url = url.trim();
									url = url.endsWith("/") ? url : url + "/";
									url = url + "console/bpm/taskInfo/pullOrigMsg.xsp";
									LOGGER.debug("pushmsg url=" + url);
									// This builds a fixed cutoff timestamp; unprocessed messages
									// created at or before it are never retried.
									Calendar cale = Calendar.getInstance();
									cale.set(Calendar.YEAR, 2017);
									cale.set(Calendar.MONTH, 11);
									cale.set(Calendar.DATE, 14);
									cale.set(Calendar.HOUR_OF_DAY, 1);
									cale.set(Calendar.MINUTE, 1);
									cale.set(Calendar.SECOND, 1);
									Timestamp timeline = new Timestamp(cale.getTimeInMillis());
									Timestamp tsnow = new Timestamp(System.currentTimeMillis());
									for (BpmOriginalPushMsg pushMsg : pushmsgList) {
										Timestamp tscreate = pushMsg.getCreateTime();
										if (tscreate.after(timeline)) {
											Calendar calCreate = Calendar.getInstance();
											calCreate.setTimeInMillis(tscreate.getTime());
											// A message is retried once its creation time plus 3
											// minutes is not after now. Created 10:00 and checked
											// at 10:02, it is skipped; at 10:03 or later, it is
											// sent.
											calCreate.add(Calendar.MINUTE, 3);
											Timestamp tsover3 = new Timestamp(calCreate.getTimeInMillis());
											if (!tsover3.after(tsnow)) {// 消息旧于3分钟
												Map<String, Object> params = new HashMap<>();
												params.put("msgId", pushMsg.getMsgId());
												// Each retry is a synchronous HTTP GET back to
												// pullOrigMsg, so it goes through the full request
												// path; the reply is only logged, and a message
												// stays in the unprocessed list until that handling
												// changes its status.
												HttpReturnStatus httpStatus = HttpClientUtils.doGet(url, params);
												LOGGER.debug("重试解析BPM推送消息，msgId=" + pushMsg.getMsgId() + ", returnMsg=" + httpStatus.getMsg());
											}
										}
									}
								}
							} catch (Exception ex) {
								LOGGER.error("执行推送消息推送解析时发生异常！", ex);
							}
						}
					}, 0, timeSpan, TimeUnit.SECONDS);
					srvctx.setAttribute("pushMsgResolver", resolver);
					resultMap.put("success", true);
					resultMap.put("msg", "推送消息解析器已启动！");
				}
			} else {
				if (resolver != null && !resolver.isShutdown()) {
					resolver.shutdown();
					resultMap.put("success", true);
					resultMap.put("msg", "推送消息解析器已停止！");
				} else {
					resultMap.put("success", false);
					resultMap.put("msg", "推送消息解析器为空或者已停止，无法再次关闭！");
				}
			}
		} catch (Exception ex) {
			LOGGER.error("触发BPM推送消息解析器时发生异常！", ex);
			resultMap.put("success", false);
			resultMap.put("msg", ex.toString());
		}
		return resultMap;
	}

	/**
	 * 新流程实例生成任务之后，通过MQTT推送消息给P&SI小程序
	 * @param taskInfos
	 */
	private void sendMqttToPSI(String appId, String documentId, String docTitle, List<BpmTaskInfo> taskInfos) {
		// Only tasks with status "Received" are pushed; each one goes to an MQTT topic named after
		// the assignee's employee name.
		for (BpmTaskInfo tkifo : taskInfos) {
			if (!"Received".equals(tkifo.getTaskStatus()))
				continue;
			String taskId = tkifo.getTaskId();
			try {
				OrgEmployee orgemp = this.orgEmployeeService.getUser(tkifo.getAssignedTo());
				if (orgemp == null)
					continue;
				JSONObject jsoMqttMsg = new JSONObject();
				jsoMqttMsg.put("appId", appId);
				jsoMqttMsg.put("documentId", documentId);
				jsoMqttMsg.put("taskId", taskId);
				jsoMqttMsg.put("docTitle", docTitle);
				Map<String, Object> mqParams = new HashMap<>();
				// Each send uses a random double as the client id.
				mqParams.put("clientId", Math.random());
				mqParams.put("topicName", orgemp.getEmpName());
				// 发送消息
				MqttService.sendPubMessage(mqParams, jsoMqttMsg.toString(), "aliveTime");
				LOGGER.debug("BPM消息通过MQTT推送成功！msgBody=" + jsoMqttMsg.toString());
			} catch (Exception ex) {
				String msgfmt = "BPM消息通过MQTT推送至订阅方发生异常！documentId= {0}, taskId= {1}";
				LOGGER.error(MessageFormat.format(msgfmt, documentId, taskId), ex);
			}
		}
	}

	/**
	 * Redis发布BPM推送消息
	 * 
	 * @param documentId
	 * @param docTitle
	 * @param taskInfos
	 */
	private void redisPublishMsg(String appId, String documentId, String docTitle, List<BpmTaskInfo> taskInfos,
			DatDocument datdoc) {
		//获取文档XML数据
		HashMap<String, Object> docDataMap = new HashMap<>();
		String bpdName = "";
		if (datdoc != null) {
			try {
				// Only fields defined on the document's form are picked from its data; the Set
				// drops duplicate field names.
				List<DetFormField> fieldList = detFormFieldService.listAll(appId, datdoc.getFormName());
				Set<String> formFields = new HashSet<>();
				formFields.addAll(fieldList.stream().map(field -> field.getFieldName()).collect(Collectors.toList()));
				docDataMap = (HashMap<String, Object>) XmlDataUtils.pickFieldInDocumentData(datdoc, formFields);
				// The instance is loaded here by document id, unlike loadByInstId in pullOrigMsg;
				// any failure in this block leaves the data map empty and bpdName blank.
				BpmInstanceInfo instInfo = this.bpmInstanceInfoService.load(documentId);
				if (instInfo != null) {
					bpdName = instInfo.getBpdName();
				}
			} catch (Exception ex) {
				LOGGER.error("获取文档的XML数据异常！doucmentId=" + documentId, ex);
			}
		}
		// Every task gets its own message, and all of them share the same document data map and
		// process name.
		for (BpmTaskInfo tkifo : taskInfos) {
			BpmPubSubMsgVO psubMsg = new BpmPubSubMsgVO();
			psubMsg.setMsgType(RedisPSubChannel.PSubMsgType.BPM_PUSH_MSG.getMsgType());
			psubMsg.setEmpNum(tkifo.getAssignedTo());
			psubMsg.setTaskId(tkifo.getTaskId());
			psubMsg.setInstanceId(tkifo.getInstanceId());
			psubMsg.setAppId(appId);
			psubMsg.setDocumentId(documentId);
			psubMsg.setDocTitle(docTitle);
			psubMsg.setDocumentData(docDataMap);
			psubMsg.setBpdName(bpdName);
			psubMsg.setTaskName(tkifo.getTaskName());
			//发布Redis消息
			try {
				// JSONObject built from the bean serializes it through its getters; the result is
				// published on the "bpm_pushmsg_chat" channel, and a failure skips only that task.
				JSONObject jsoPsubMsg = new JSONObject(psubMsg);
				this.redisPubSubService.publish("bpm_pushmsg_chat", jsoPsubMsg.toString());
			} catch (Exception ex) {
				LOGGER.error("Redis发布BPM推送消息异常！infoId=" + tkifo.getInfoId(), ex);
			}
		}
	}
}
