/*
 * Spring MVC controller for a BPM portal under /bpmportal/center. It renders the to-do, done and
 * "already" list pages and answers their paged JSON requests for the user whose number is stored
 * in the session attribute "_currUserNum". It opens a process instance's execution diagram,
 * sending the user on to a subprocess diagram when the instance's only active node sits inside a
 * subprocess. It routes an encrypted instance id to the approval document, bound to the user's
 * pending task if there is one. It also lists the form documents the user may see, through a
 * dynamically built Oracle query. The diagram pages load saved diagram data first, then query the
 * BPM server for task states and pass them to the view as a JSON string.
 */
package com.taldelor.bpmportal.controller;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmProcessUserDiagram;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.exentity.MyBpmTaskInfo;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.service.bpm.ProcessDiagramService;
import com.taldelor.smartforms.utils.AESUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * bpm中心控制器
 */
@Controller
@RequestMapping("/bpmportal/center")
public class BpmCenterController extends BaseWebController {
	private static final Logger LOG = LoggerFactory.getLogger(BpmCenterController.class);
	
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	
	@Autowired
	private DatDocumentService datDocumentService;
	
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	
	@Autowired
	private ProcessDiagramService processDiagramService;
	
	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;
	
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;
	
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;
	
	@Autowired
	private BpmProcessMetaService bpmProcessMetaService;
	
	@Autowired
	private DetFormDefineService detFormDefineService;

	@Autowired
	private DetFormFieldService detFormFieldService;
	/**
	 * 待办列表中心
	 * @return
	 */
	@RequestMapping("/todolist")
	public ModelAndView todoListCenter() {
		ModelAndView mav = new ModelAndView ();
		mav.setViewName("/bpmportal/center/todoList");
		return mav;
	}
	
	/**
	 * 获取待办任务列表记录，支持分页
	 * @param page
	 * @param rows
	 * @return
	 */
	@RequestMapping("/gettodolist")
	@ResponseBody
	public Map<String, Object> getTodoList (Integer page, Integer rows) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// The current user comes only from the session attribute; if it is absent, null is passed
		// to the service calls below.
		String currUserNum = (String) this.getSession().getAttribute("_currUserNum");
		LinkedHashMap<String, String> orderCols = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps insertion order, so any further sort columns would apply after
		// createTime in the order they are put.
		orderCols.put("createTime", "desc");		//最近创建的排在前面
		// The total counts every received task of the user regardless of paging, so the grid can
		// compute the page count while rows holds one page only.
		long total = bpmTaskInfoService.countUserReceivedTasks(currUserNum);
		List<BpmTaskInfo> infos = new ArrayList<BpmTaskInfo>();
		// Paging applies only when both page and rows are present; if either is missing, the whole
		// list is returned.
		if (page != null && rows != null) {
			infos = bpmTaskInfoService.getUserAllTaskInfo(currUserNum, orderCols, page, rows);
		} else {
			infos = bpmTaskInfoService.getUserAllTaskInfo(currUserNum, orderCols);
		}
		// SimpleDateFormat is not thread-safe, so a new instance is made per request rather than
		// shared across requests.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<MyBpmTaskInfo> exInfos = new ArrayList<MyBpmTaskInfo> ();
		for (BpmTaskInfo tifo : infos) {
			MyBpmTaskInfo exTifo = new MyBpmTaskInfo();
			// Spring BeanUtils copies the matching properties into the extended DTO; the rest of
			// the loop fills the display-only fields (app id, creator name, title, process name,
			// instance creation time).
			BeanUtils.copyProperties(tifo, exTifo);
			String docUid = exTifo.getDocumentId();
			// A task without a document id is still returned, carrying only the copied task
			// fields.
			if (StringUtils.isNotBlank(docUid)) {
				DatDocument datdoc = datDocumentService.load(docUid);
				if (datdoc != null) {
					exTifo.setAppId(datdoc.getDatApplication().getAppId());
					String empNum = datdoc.getCreator();
					if (StringUtils.isNotBlank(empNum)) {
						OrgEmployee emp = orgEmployeeService.getUser(empNum);
						if (emp != null) {
							exTifo.setCreatorName(emp.getNickName());
						}
					}
				}
				//添加文档标题
				String docTitle = datDocumentService.getDocumentValue(docUid, "docTitle") + "";
				// Concatenating with "" turns a null value into the text "null", so both blank
				// values and "null" in any case end up as an empty title.
				docTitle = StringUtils.isBlank(docTitle)?"":("null".equalsIgnoreCase(docTitle)?"":docTitle);
				exTifo.setDocTitle(docTitle);
				//获取流程名称
				BpmProcessMeta procMeta = bpmProcessMetaService.getBpmProcessMeta(tifo.getProcessAppId(), tifo.getBpdId());
				if (procMeta != null) {
					exTifo.setBpdName(procMeta.getWorkflowName());
				}
				//获取实例创建时间
				BpmInstanceInfo instInfo = bpmInstanceInfoService.load(docUid);
				if (instInfo != null) {
					String instct = instInfo.getCreateTime()==null?"":sdf.format(instInfo.getCreateTime());
					exTifo.setInstanceCreateTime(instct);
				}
			}
			exInfos.add(exTifo);
		}
		resultMap.put("total", total);
		resultMap.put("rows", exInfos);
		return resultMap;
	}
	
	
	/**
	 * 已办列表中心
	 * @return
	 */
	@RequestMapping("/donelist")
	public ModelAndView doneListCenter() {
		ModelAndView mav = new ModelAndView ();
		mav.setViewName("/bpmportal/center/doneList");
		return mav;
	}
	/**
	 * 获取已办任务列表记录，支持分页
	 * @param page
	 * @param rows
	 * @return
	 */
	@RequestMapping("/getdonelist")
	@ResponseBody
	public Map<String, Object> getdonelist (Integer page, Integer rows) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String currUserNum = (String) this.getSession().getAttribute("_currUserNum");	
		// The result map comes straight from getDoneDealt; the last argument 2 separates this list
		// from the "already" list, which passes 1.
		resultMap = bpmTaskInfoService.getDoneDealt(currUserNum, page, rows, 2);
		return resultMap;
	}
	
	
	/**
	 * alreadyList列表中心
	 * @return
	 */
	@RequestMapping("/alreadylist")
	public ModelAndView alreadyListCenter() {
		ModelAndView mav = new ModelAndView ();
		mav.setViewName("/bpmportal/center/alreadyList");
		return mav;
	}
	
	/**
	 * 获取alreadyList列表记录，支持分页
	 * @param page
	 * @param rows
	 * @return
	 */
	@RequestMapping("/getalreadylist")
	@ResponseBody
	public Map<String, Object> getalreadylist (Integer page, Integer rows) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String currUserNum = (String) this.getSession().getAttribute("_currUserNum");
		resultMap = bpmTaskInfoService.getDoneDealt(currUserNum, page, rows, 1);
		return resultMap;
	}
	
	
	@RequestMapping("/showdiagram")
	@Deprecated
	public String showDiagram (String instanceId) {
		// The redirect target is built from the first BPM global configuration, with the host
		// normalised to end with "/".
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig(); 	//获取BPM全局配置
		String bpmhost = bpmcfg.getBpmServerHost();
		bpmhost = bpmhost.endsWith("/")?bpmhost:bpmhost+"/";
		String redirect = "redirect:"+bpmhost+"teamworks/executeServiceByName?processApp={0}&serviceName={1}&tw.local.instanceId={2}";
		// MessageFormat fills the three placeholders, so for instance id "123" the target ends
		// with
		// "teamworks/executeServiceByName?processApp=BPBS&serviceName=InstanceDiagramService&tw.local.instanceId=123".
		redirect = MessageFormat.format(redirect, "BPBS", "InstanceDiagramService", instanceId);
		return redirect;
	}
	
	
	/**
	 * 打开流程实例执行图
	 * @param request
	 * @param instanceId	加密后的流程实例ID
	 * @return
	 */
	@RequestMapping("/showdiagram2")
	public ModelAndView showDiagram2 (HttpServletRequest request, String instanceId) {
		// A decryption failure is logged and leaves an empty instance id, and the method carries
		// on, so the lookups below run with "".
		try {
			instanceId = AESUtil.decrypt(instanceId);
		} catch (Exception e) {
			instanceId = "";
			LOG.error("instanceId AES解密失败", e);
		}
		ModelAndView mav = new ModelAndView();
		
		//如果是由于子流程发起的任务，转跳到子流程的执行图
		List<BpmTaskInfo> taskInfos = bpmTaskInfoService.getTaskInfosByInstanceId(instanceId);
		List<BpmTaskInfo> actTaskList = new ArrayList<BpmTaskInfo>();
		String taskNodeId = "";
		// A received task is collected only when its node differs from the node last collected, so
		// only runs of the same node collapse: nodes A,A give one entry, A,B two, and A,B,A three.
		for (BpmTaskInfo tkifo : taskInfos) {
			if ("Received".equals(tkifo.getTaskStatus()) && !taskNodeId.equals(tkifo.getNodeId())) {
				actTaskList.add(tkifo);
				taskNodeId = tkifo.getNodeId();
			}
		}
		// Only when exactly one active node remains is a subprocess redirect considered; zero or
		// several nodes show the root diagram.
		if (actTaskList.size() == 1) {
			BpmTaskInfo tkifo = actTaskList.get(0);
			BpmActivityMeta taskActyMeta = bpmActivityMetaService.getBpmActivityMeta(tkifo.getNodeId(), tkifo.getSnapshotBpdId());
			String poId = "";
			if (taskActyMeta != null) {
				poId = taskActyMeta.getPoId();
				poId = poId==null?"":poId;
			}
			// If the activity metadata is not found, the snapshot and its activities are skipped,
			// leaving an empty show type and an empty activity list.
			BpmProcessSnapshot procSnapshot = taskActyMeta == null ? null : bpmProcessSnapshotService.getSnapshotById(taskActyMeta.getSnapshotUid());
			String subBpdShowType = taskActyMeta == null ? "" : procSnapshot.getSubBpdShowType();
			List<BpmActivityMeta> snapshotActys = taskActyMeta == null ? new ArrayList<BpmActivityMeta>() : bpmActivityMetaService.getBpmActivityMetaBySnapshot(taskActyMeta.getSnapshotUid());
			boolean haveSubProcess = snapshotActys.stream().anyMatch(acty->"activity".equals(acty.getActivityType())&& "SubProcess".equals(acty.getBpmTaskType()));
			// When the snapshot sets no show type, it is derived from the model: "current" if any
			// activity in the snapshot is a SubProcess activity, otherwise "root".
			if (StringUtils.isBlank(subBpdShowType)) {		//为空时则根据模型设计来判断
				if (haveSubProcess) {
					subBpdShowType = "current";
				} else {
					subBpdShowType = "root";
				}
			}
			// A non-blank poId implies the metadata was found, since poId stays "" otherwise. The
			// redirect needs that poId, a parent activity id and show type "current", and it
			// returns before any diagram data is loaded.
			if (StringUtils.isNotBlank(poId) && StringUtils.isNotBlank(taskActyMeta.getParentActivityBpdId()) && "current".equals(subBpdShowType)) {
				mav.setViewName("redirect:/bpmportal/center/showsubdiagram/" + instanceId+".xsp?poid="+poId);
				return mav;
			} else {
				mav.addObject("instanceId", instanceId);
				mav.setViewName("/bpmportal/center/showDiagram");
			}
		} else {
			mav.addObject("instanceId", instanceId);
			mav.setViewName("/bpmportal/center/showDiagram");
		}
		
		BpmProcessUserDiagram diagramData = null;
		try {
			// The saved diagram is looked up by instance id and the request's language. An empty
			// Optional becomes null. On an exception, an error message is added and the
			// node-status part is skipped.
			diagramData = processDiagramService.getDiagramByInstanceId(instanceId, HttpRequestUtils.getSmartformsLanguage(request)).orElse(null);
		} catch (Exception e) {
			LOG.error("根据人员ID，流程实例ID获取用户保存的流程图信息失败", e);
			mav.addObject("error", "获取流程图失败");
		}
		if (diagramData != null) {
			mav.addObject("bpdId", diagramData.getBpdId());
			mav.addObject("snapshotId", diagramData.getSnapshotId());
			mav.addObject("procAppId", diagramData.getProcessAppId());
			mav.addObject("diagramData", diagramData.getDiagramData());
			
			List<Map<String, Object>> nodeInfos = new ArrayList<Map<String, Object>>();
			//增加获取流程实例状态信息的代码
			BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
			BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, true);
			HttpReturnStatus instStatus = instUtils.getInstance(request, instanceId, true);
			// Node states are built only when the BPM call did not return an error result; the
			// message is JSON whose "data" object holds "tasks" and "executionState".
			if (!BpmClientUtils.isErrorResult(instStatus)) {
				JSONObject jsoInstMsg = new JSONObject(instStatus.getMsg());
				JSONObject jsoInstData = jsoInstMsg.getJSONObject("data");
				JSONArray tasks = jsoInstData.optJSONArray("tasks");
				for (int i=0; i<tasks.length(); i++) {
					Map<String, Object> nodeInfo = new HashMap<String, Object>();
					JSONObject task = tasks.optJSONObject(i);
					if (task !=null) {
						String actyBpdId = task.optString("flowObjectID", "");
						nodeInfo.put("flowObjectID", actyBpdId);
						String nodeStatus = task.optString("status", "");
						nodeInfo.put("status", nodeStatus);
						nodeInfos.add(nodeInfo);
						//特殊处理，如果是子流程的子节点，并且状态是活动的状态，就要找出子流程的节点，将子流程的节点当成活动节点
						if ("Received".equals(nodeStatus)) {
							BpmActivityMeta actyMeta = bpmActivityMetaService.getBpmActivityMeta(actyBpdId, diagramData.getSnapshotId());
							if (actyMeta != null && !actyMeta.getParentActivityBpdId().equals("0")) {
								nodeInfo = new HashMap<String, Object>();
								nodeInfo.put("flowObjectID", actyMeta.getParentActivityBpdId());
								nodeInfo.put("status", nodeStatus);
								nodeInfos.add(nodeInfo);
							}
						}
					}
				}
				try {
					// For a failed instance, the failing node's id is extracted from
					// "instanceError" and added with status "error"; if parsing fails, this is
					// logged and the task entries already collected are kept.
					if ("Failed".equals(jsoInstData.optString("executionState"))) {
						Map<String, Object> nodeInfo = new HashMap<String, Object>();
						String errorObject = instUtils.extractErrorMsg(jsoInstData.optString("instanceError", "")); //获取执行出错的环节名称
						nodeInfo.put("flowObjectID", errorObject);
						nodeInfo.put("status", "error");
						nodeInfos.add(nodeInfo);
					}
				} catch (Exception e) {
					LOG.error("流程流转出错，解析错误环节BpdId时出错", e);
				}
				
				// The view receives a JSON array string such as
				// [{"flowObjectID":"X","status":"Received"}]; the attribute is absent when the BPM
				// call returned an error.
				mav.addObject("nodeStatus", new JSONArray(nodeInfos).toString());
			}
			
			// The client is closed whether or not the BPM call returned an error result.
			instUtils.closeClient();
		}
		return mav;
	}
	
	/**
	 * 打开子流程执行图，需要提供参数：poId和instanceId
	 * @return
	 */
	@RequestMapping("/showsubdiagram/{instanceId}")
	public ModelAndView showSubDiagram (@PathVariable String instanceId, String poid, HttpServletRequest request) {
		// The instance id in the path is used as given, without decryption; showDiagram2 redirects
		// here with the id it has already decrypted.
		ModelAndView mav = new ModelAndView();
		mav.addObject("instanceId", instanceId);
		mav.setViewName("/bpmportal/center/showDiagram");
		try {
			BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(instanceId);
			if (instInfo != null) {
				mav.addObject("poId", poid);
				mav.addObject("bpdId", instInfo.getBpdId());
				mav.addObject("snapshotId", instInfo.getSnapshotBpdId());
				mav.addObject("procAppId", instInfo.getProcessAppId());
				// The diagram is looked up by poid, process app and snapshot, with an empty fourth
				// argument; when none is found, a new empty diagram object stands in, so the
				// getter below can still be called.
				BpmProcessUserDiagram diagram = processDiagramService.getDiagram(poid, instInfo.getProcessAppId(), instInfo.getSnapshotBpdId(), "").orElse(null);
				if (diagram == null) {
					diagram = new BpmProcessUserDiagram();
				}
				mav.addObject("diagramData", diagram.getDiagramData());

				List<Map<String, Object>> nodeInfos = new ArrayList<Map<String, Object>>();
				//增加获取流程实例状态信息的代码
				BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
				BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, false);
				HttpReturnStatus instStatus = instUtils.getInstance(request, instanceId, true);
				if (!BpmClientUtils.isErrorResult(instStatus)) {
					JSONObject jsoInstMsg = new JSONObject(instStatus.getMsg());
					JSONObject jsoInstData = jsoInstMsg.getJSONObject("data");
					JSONArray tasks = jsoInstData.optJSONArray("tasks");
					for (int i=0; i<tasks.length(); i++) {
						Map<String, Object> nodeInfo = new HashMap<String, Object>();
						JSONObject task = tasks.optJSONObject(i);
						if (task !=null) {
							String actyBpdId = task.optString("flowObjectID", "");
							nodeInfo.put("flowObjectID", actyBpdId);
							String nodeStatus = task.optString("status", "");
							nodeInfo.put("status", nodeStatus);
							nodeInfos.add(nodeInfo);
							//特殊处理，如果是子流程的子节点，并且状态是活动的状态，就要找出子流程的节点，将子流程的节点当成活动节点
							if ("Received".equals(nodeStatus)) {
								// Parent lookups use the instance's snapshot id here, while
								// showDiagram2 uses the snapshot id from the saved diagram.
								BpmActivityMeta actyMeta = bpmActivityMetaService.getBpmActivityMeta(actyBpdId, instInfo.getSnapshotBpdId());
								if (actyMeta != null && !actyMeta.getParentActivityBpdId().equals("0")) {
									nodeInfo = new HashMap<String, Object>();
									nodeInfo.put("flowObjectID", actyMeta.getParentActivityBpdId());
									nodeInfo.put("status", nodeStatus);
									nodeInfos.add(nodeInfo);
								}
							}
						}
					}
					try {
						if ("Failed".equals(jsoInstData.optString("executionState"))) {
							Map<String, Object> nodeInfo = new HashMap<String, Object>();
							String errorObject = instUtils.extractErrorMsg(jsoInstData.optString("instanceError", "")); //获取执行出错的环节名称
							nodeInfo.put("flowObjectID", errorObject);
							nodeInfo.put("status", "error");
							nodeInfos.add(nodeInfo);
						}
					} catch (Exception e) {
						LOG.error("流程流转出错，解析错误环节BpdId时出错！", e);
					}
					JSONArray jayTemp = new JSONArray(nodeInfos);
					mav.addObject("nodeStatus", jayTemp.toString());
				}

				instUtils.closeClient();
			} else {
				LOG.warn("找不到流程实例，无法打开流程实例状态图！instanceId=" + instanceId + ", poid="+poid);
			}
		} catch (SmartformsException sex) {
			LOG.error("获取子流程图时发生异常！instanceId=" + instanceId + ", poid="+poid, sex);
		}
		return mav;
	}
	
	
	/**
	 * 打开待办列表对应的流程审批节点
	 * @param piid		加密后的流程实例ID
	 * @return
	 */
	@RequestMapping("/navtomytask")
	public ModelAndView navigateToMyTask (String piid) {
		// A blank piid leaves an empty id, so the instance lookup below yields the "instance not
		// found" error page.
		String decInstanceId = "";
		if (StringUtils.isNotBlank(piid)) {
			decInstanceId = AESUtil.decrypt(piid);
		}
		ModelAndView mav = new ModelAndView();
		try {
			BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(decInstanceId);
			if (instInfo != null) {
				DatDocument datdoc = datDocumentService.loadWithDatApp(instInfo.getDocumentId()); 
				if (datdoc != null) {
					//查找分配给当前用户的待处理任务
					String curUserNum = this.getEmployeeNum();
					String taskId = "";
					// Only received tasks are scanned, and the first one assigned to the current
					// user wins; a blank user number never matches.
					List<BpmTaskInfo> taskInfoList = bpmTaskInfoService.getTaskInfosByInstanceId(instInfo.getInstanceId(), "Received");
					for (BpmTaskInfo tkifo : taskInfoList) {
						if (StringUtils.isNotBlank(curUserNum) && curUserNum.equals(tkifo.getAssignedTo())) {
							taskId = tkifo.getTaskId();
							break;
						}
					}
					// With a task, the document opens in edit mode bound to it: app A1, document
					// D9 and task T5 give
					// redirect:/console/template/engine/opendocument/A1/D9.xsp?mode=edit&taskId=T5.
					if (StringUtils.isNotBlank(taskId)) {
						String urlfmt = "redirect:/console/template/engine/opendocument/{0}/{1}.xsp?mode={2}&taskId={3}";
						String url = MessageFormat.format(urlfmt, datdoc.getDatApplication().getAppId(), datdoc.getDocumentId(), "edit", taskId);
						mav.setViewName(url);
						return mav;
					}
					//当前用户没有待处理任务时，不带任务打开文档
					String urlfmt = "redirect:/console/template/engine/opendocument/{0}/{1}.xsp";
					String url = MessageFormat.format(urlfmt, datdoc.getDatApplication().getAppId(), datdoc.getDocumentId());
					mav.setViewName(url);
					return mav;
				} else {								//跳转到错误页面
					String urlfmt = "redirect:/console/error/500.xsp?errorMsg={0}";
					String msg = "没有找到流程审批文档！";
					try {
						// The message is URL-encoded as UTF-8 before going into the query string;
						// UTF-8 is always supported, but the checked exception must still be
						// handled, and on it the raw text would be used.
						msg = URLEncoder.encode(msg, "utf-8");
					} catch (UnsupportedEncodingException e) {
						LOG.error("信息文本编码异常！", e);
					}
					String url = MessageFormat.format(urlfmt, msg);
					mav.setViewName(url);
				}
			} else {
				String urlfmt = "redirect:/console/error/500.xsp?errorMsg={0}";
				String msg = "没有找到流程实例！";
				try {
					msg = URLEncoder.encode(msg, "utf-8");
				} catch (UnsupportedEncodingException e) {
					LOG.error("信息文本编码异常！", e);
				}
				String url = MessageFormat.format(urlfmt, msg);
				mav.setViewName(url);
			}
		} catch (SmartformsException e) {
			LOG.error("打开待办审批任务时发生异常！", e);
			String urlfmt = "redirect:/console/error/500.xsp?errorMsg={0}";
			// The exception's toString is part of the message shown on the error page.
			String msg = "打开待办审批任务时发生异常！原因：" + e.toString();	
			try {
				msg = URLEncoder.encode(msg, "utf-8");
			} catch (UnsupportedEncodingException uex) {
				LOG.error("信息文本编码异常！", uex);
			}
			String url = MessageFormat.format(urlfmt, msg);
			mav.setViewName(url);
		}
		
		return mav;
	}
	
	/**
	 * bpm 嵌套form视图文档列表
	 * @return
	 */
	@RequestMapping("/form/data/{formId}")
	public ModelAndView formDocument(@PathVariable String formId,HttpServletRequest request){
		// The normal view is set before the try block, so only a failure switches to the error
		// view.
		ModelAndView view = new ModelAndView();
		view.setViewName("/console/datdocument/formDocument");
		try {
			DetFormDefine detFormDefine = detFormDefineService.load(formId);
			// A missing form definition still renders the page, just without the formName, appId
			// and formId attributes.
			if(detFormDefine!=null){
				view.addObject("formName",detFormDefine.getFormName());
				view.addObject("appId",detFormDefine.getDatApplication().getAppId());
				view.addObject("formId",formId);
			}
			List<DetFormField> detFormFields = detFormFieldService.listAll(formId);
			//动态构建列表字段列
			List <JSONObject> cols = new ArrayList<JSONObject>();
			// One grid column is made per form field: the description is the title, the name is
			// upper-cased, centred and 200 wide. This matches the upper-case keys Oracle reports
			// for the unquoted XMLTable columns built in the JSON endpoint below.
			for(DetFormField detFormField : detFormFields){
				String name = detFormField.getFieldName();
				String title = detFormField.getFieldDescr();
				JSONObject col = new JSONObject();
				col.put("title",title);
				col.put("name",name.toUpperCase());
				col.put("align","center");
				col.put("width",200);
				cols.add(col);
			}
			// A fixed creation-time column is always appended after the field columns.
			JSONObject col = new JSONObject();
			col.put("title", "起草时间");
			col.put("name", "CREATE_TIME_FORMAT");
			col.put("align", "center");
			col.put("width", 200);
			cols.add(col);
			view.addObject("cols",cols);
		} catch (Exception e) {
			LOG.error("渲染表单页面失败！",e);
			view.addObject("error","渲染表单页面失败！"+e.toString());
			view.setViewName("/console/error");
		}
		return view;
	}
	
	@RequestMapping("/formDocument")
	@ResponseBody
	public Map<String,Object> formDocument(int page, int limit,String formName,String appId,String startdate,String stopdate,String formId){
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// Each request value placed inside a quoted SQL literal first goes through escapeSql,
			// which doubles single quotes; formId is only passed to the field service.
			String empId= escapeSql(this.getEmployeeNum());
			formName = escapeSql(formName);
			appId = escapeSql(appId);
			startdate = escapeSql(startdate);
			stopdate = escapeSql(stopdate);
			// Oracle XMLTable shreds each document's XML under /root into columns: appid_1, then
			// one varchar2(300) column per form field read from the element of the same name, then
			// docid_1 and formname_1, aliased as form. For fields TITLE and AMOUNT this adds
			// "TITLE varchar2(300) path 'TITLE',AMOUNT varchar2(300) path 'AMOUNT',".
			String form = " XMLTable('/root' passing fv.document_data columns appid_1 varchar2(100) path '__appid',";
			List<DetFormField> detFormFields = detFormFieldService.listAll(formId);
			for(DetFormField detFormField : detFormFields){
				String name = detFormField.getFieldName();
				form = form+name+" varchar2(300) path '"+name+"',";
			}
			form = form+ " docid_1 varchar2(100) path '__docuid',";
			form = form+ " formname_1 varchar2(100) path '__formname') form";
			// The fragment starts at the FROM list and is completed by the view service. It keeps
			// documents of this form whose status is not deleted or is null. It also requires
			// documents the user sent through an exchange record in this app, was assigned a task
			// on, or holds an employee read right with alias allApplyRightField; ids repeated by
			// union all match once under IN.
			String sql =  "   dat_document fv ,"+form+"  where   fv.form_name='"+formName+"' and (fv.DOCUMENT_STATUS !='deleted' or fv.DOCUMENT_STATUS is null) "
					+ "and fv.document_id in "+
					" ((select document_id from BPM_INSTANCE_EXCHANGE_RECORD  where FROM_USER_ID='"+empId+"' "
					+ "and app_id='"+appId+"') "+
					"  union all  ( select document_id from BPM_TASK_INFO where assigned_to='"+empId+"'  ) "+
					"  union all  (select document_id from  DAT_DOCUMENT_RIGHT  "
					+"  where  RIGHT_TYPE_ALIAS='allApplyRightField' and  right_type='read' "
					+"  and right_object_type='employee' and right_object_id='"+empId+"'))" ;

			// The date filter applies only when both dates are given; it covers whole days from
			// 00:00:00 on the start date to 23:59:59 on the end date, in YYYY-MM-DD form, and a
			// single date alone is ignored.
			if(StringUtils.isNotBlank(stopdate)&&StringUtils.isNotBlank(startdate)){
				sql = sql+"  and fv.CREATE_TIME between to_date('"+startdate+" 00:00:00','YYYY-MM-DD HH24:MI:SS') and to_date('"+stopdate+" 23:59:59','YYYY-MM-DD HH24:MI:SS')";
			}
			// The same SQL feeds both the page and the count, so totalCount matches the filtered
			// items.
			List<Map<String, Object>> data = datDocumentService.findPageByView(sql, page, limit);
			long totalCount = datDocumentService.countByView(sql);
			results.put("state", true);
			results.put("items", data);
			results.put("totalCount",totalCount);
			return results;
		} catch (Exception e) {
			LOG.error("获取文档文档权限异常",e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号，null保持不变
	 */
	private static String escapeSql(String value) {
		// StringUtils.replace doubles every single quote, so "it's" becomes "it''s", which Oracle
		// reads back as one quote inside a literal.
		return StringUtils.replace(value, "'", "''");
	}
}
