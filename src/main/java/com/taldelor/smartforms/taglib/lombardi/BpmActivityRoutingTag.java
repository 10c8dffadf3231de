/*
 * Renders a JSP tag that lets the user pick the next workflow step, and its handlers, for a
 * document's current BPM task. doTag resolves the current activity: either the first activity
 * after the workflow's start event, or the one the engine reports for the task. It writes that
 * activity's node and snapshot ids as hidden inputs. When the user may submit, it builds the
 * candidate next steps, either through getNextActivityData, which sorts the service result into an
 * OR group, AND entries and end entries, or through overSign when an over-sign record exists.
 * Every builder merges in putCtrlProperties, and getActivityByTaskId stores piid for
 * getInstanceData to read later.
 */
package com.taldelor.smartforms.taglib.lombardi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmOperationActionService;
import com.taldelor.smartforms.service.bpm.BpmOverSignRecordService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;

public class BpmActivityRoutingTag extends AbstractBpmComponent {
	/**
	 * Logs rendering failures in doTag and sortNum parse failures in the comparators.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(BpmActivityRoutingTag.class);
	/**
	 * 环节面板排列方式
	 */
	private String direction;
	/**
	 * 查询框label
	 */
	private String nextStepLabel;
	/**
	 * 查询框label
	 */
	private String nextOwnerLabel;
	/**
	 * 外层面板CSS三要素之style
	 */
	private String outerPanelStyle;
	/**
	 * 外层面板CSS三要素之class
	 */
	private String outerPanelClass = "bpmToolPanel";
	/**
	 * 内层面板CSS三要素之style
	 */
	private String innerPanelStyle;
	/**
	 * 内层面板CSS三要素之class
	 */
	private String innerPanelClass = "bpmInfoPanel";
	/**
	 * 信息布局表格CSS三要素之style
	 */
	private String infoTableStyle;
	/**
	 * 信息布局表格CSS三要素之class
	 */
	private String infoTableClass = "bpmInfoTable";
	/**
	 * 流程环节CSS三要素之style
	 */
	private String textboxStyle;
	/**
	 * 流程环节CSS三要素之class
	 */
	private String textboxClass = "graybox";
	/**
	 * 是否启用用户按钮
	 */
	private String userBtn = "disabled";
	/**
	 * 是否采用自动展开
	 */
	private String expand = "disabled";
	/**
	 * 选中javaScript事件
	 */
	private String expandOnchange;
	/**
	 * 流程实例id
	 */
	private String piid;
	/**
	 * 是否限制自动展开 默认不限制
	 */
	private String limitExpand = "disabled";
	/**
	 * 赋值字段名
	 */
	private String assignVarName = "disabled";
	/**
	 * 用户按钮点击事件
	 */
	private String userBtnClick;
	/**
	 * 绑定责任人信息
	 */
	private String bindingOwner;

	/**
	 * Resolves the steps that follow a call activity. getInstanceData finds the flow object whose
	 * child in the instance's execution tree is this activity's bpd id. That parent's meta, in the
	 * same snapshot, supplies comma-separated activityTo ids. It depends on piid having been set,
	 * as getActivityByTaskId does.
	 */
	public void callProcess(BpmActivityMetaService activityMetaService,
			Map<String, Object> documentData, BpmActivityMeta bpmActivityMeta,
			List<Map<String, Object>> bpmActivityMetas, List<Map<String, Object>> nextActivityData) {
		// Assigned only once the parent meta is found; user tasks collect here and every other
		// target is expanded recursively.
		List<BpmActivityMeta> normal;
		// 如果存在调用流程，需要处理一下 callActivity直接连接的节点信息
		String bpdId = bpmActivityMeta.getActivityBpdId();
		String parentId = "";
		// The empty seed is returned only if a match is found under a node without a flowObjectId;
		// getInstanceData gives null on a non-200 response or no match, and both null and blank
		// stop the method.
		parentId = getInstanceData(bpdId, parentId);
		// 根据parentId找到bpd
		if (StringUtils.isNotBlank(parentId)) {
			BpmActivityMeta bpmActivityMetaTmp = activityMetaService.getBpmActivityMeta(parentId,
					bpmActivityMeta.getSnapshotId());
			if (bpmActivityMetaTmp != null) {
				String activityTo = bpmActivityMetaTmp.getActivityTo();
				normal = new ArrayList<BpmActivityMeta>();
				if (StringUtils.isNotBlank(activityTo)) {
					String[] idArray = activityTo.split(",");
					for (String activityId : idArray) {
						BpmActivityMeta activityMetaEntity = activityMetaService.getBpmActivityMeta(activityId,
								bpmActivityMeta.getSnapshotId());
						if (activityMetaEntity != null) {
							String type = activityMetaEntity.getType();
							String activityType = activityMetaEntity.getActivityType();
							String bpmTaskType = activityMetaEntity.getBpmTaskType();// 注意字母大小写不要写反了
							// Only targets that are user tasks on all three type fields go
							// straight to the person filter; gateways, end events and other
							// activities are expanded through getNextActivityData, which appends
							// to the same two lists.
							if ("activity".equals(activityType) && "UserTask".equals(bpmTaskType)
									&& "activity".equals(type)) {
								normal.add(activityMetaEntity);
							} else {
								getNextActivityData(activityMetaService, documentData, activityMetaEntity, bpmActivityMetas,
										nextActivityData);
							}
						}
					}
					// getNextToPerson runs once on the whole collected list, after the loop, with
					// the document data.
					normal = activityMetaService.getNextToPerson(normal, documentData, documentId);
					List<Map<String, Object>> tmp = gatewayAndNode(normal);
					// The same map objects go into both lists, whereas getNextActivityData copies
					// only a subset of keys into nextActivityData for AND entries.
					bpmActivityMetas.addAll(tmp);
					nextActivityData.addAll(tmp);
				}
			}
		}
	}

	/**
	 * Asks the service for the steps after bpmActivityMeta, grouped under the keys normal, gateAnd
	 * and end. It appends template entries to bpmActivityMetas and flat per-step data to
	 * nextActivityData, which doTag serialises to JSON. Entries already present in
	 * bpmActivityMetas are also subject to the final filter below.
	 */
	public void getNextActivityData(BpmActivityMetaService activityMetaService,
			Map<String, Object> documentData, BpmActivityMeta bpmActivityMeta,
			List<Map<String, Object>> bpmActivityMetas, List<Map<String, Object>> nextActivityData) {
		Map<String, Object> data = activityMetaService.getNextToActivity(bpmActivityMeta,
				documentData, documentId);
		// Unchecked casts; a missing key yields null and that list is treated as empty.
		List<BpmActivityMeta> normal = (List<BpmActivityMeta>) data.get("normal");
		List<BpmActivityMeta> gateAnd = (List<BpmActivityMeta>) data.get("gateAnd");
		List<BpmActivityMeta> end = (List<BpmActivityMeta>) data.get("end");
		List<BpmActivityMeta> normalMetas = new ArrayList<BpmActivityMeta>();
		List<BpmActivityMeta> andMetas = new ArrayList<BpmActivityMeta>();
		List<BpmActivityMeta> endMetas = new ArrayList<BpmActivityMeta>();
		if (normal != null) {
			// Each of the three lists is deduplicated by activityId, keeping the first occurrence,
			// so [A, B, A] becomes [A, B].
			Map<String, String> keys = new HashMap<String, String>();
			for (BpmActivityMeta activityMeta : normal) {
				if (!keys.containsKey(activityMeta.getActivityId())) {
					normalMetas.add(activityMeta);
				}
				keys.put(activityMeta.getActivityId(), activityMeta.getActivityId());
			}
		}
		if (gateAnd != null) {
			Map<String, String> keys = new HashMap<String, String>();
			for (BpmActivityMeta activityMeta : gateAnd) {
				if (!keys.containsKey(activityMeta.getActivityId())) {
					andMetas.add(activityMeta);
				}
				keys.put(activityMeta.getActivityId(), activityMeta.getActivityId());
			}
		}
		if (end != null && !end.isEmpty()) {
			Map<String, String> keys = new HashMap<String, String>();
			for (BpmActivityMeta activityMeta : end) {
				if (!keys.containsKey(activityMeta.getActivityId())) {
					endMetas.add(activityMeta);
				}
				keys.put(activityMeta.getActivityId(), activityMeta.getActivityId());
			}
		}
		// Collects the inner entries of OR groups; it drives the filter at the end of the method.
		List<Map<String, Object>> gatewayMetas = new ArrayList<Map<String, Object>>();
		// Normal steps and end steps share one OR group. gatewayOrNode sorts the normal steps by
		// sortNum and appends the end steps after them. The group map goes to bpmActivityMetas and
		// its inner entries go to nextActivityData.
		if (!normalMetas.isEmpty()) {
			List<Map<String, Object>> tmp = gatewayOrNode(normalMetas, endMetas);
			if (tmp != null) {
				for (Map<String, Object> activity : tmp) {
					List<Map<String, Object>> lists = (List<Map<String, Object>>) activity.get("list");
					gatewayMetas.addAll(lists);
					nextActivityData.addAll(lists);
				}
				bpmActivityMetas.addAll(tmp);
			}
		}
		// With no normal steps but some end steps, the group holds only the end steps.
		if (normalMetas.isEmpty() && !endMetas.isEmpty()) {
			List<Map<String, Object>> tmp = gatewayOrNode(normalMetas, endMetas);
			if (tmp != null) {
				for (Map<String, Object> activity : tmp) {
					List<Map<String, Object>> lists = (List<Map<String, Object>>) activity.get("list");
					gatewayMetas.addAll(lists);
					nextActivityData.addAll(lists);
				}
				bpmActivityMetas.addAll(tmp);
			}
		}
		// AND steps each become a separate entry; nextActivityData receives a copy limited to
		// name, id, sort order, owner fields, assign-variable names and submitManCount, with a
		// null count turned into 0.
		if (!andMetas.isEmpty()) {
			List<Map<String, Object>> tmp = gatewayAndNode(andMetas);
			if (tmp != null) {
				for (Map<String, Object> map : tmp) {
					Map<String, Object> nextActivity = new HashMap<String, Object>();
					nextActivity.put("activityName", map.get("activityName"));
					nextActivity.put("activityBpdId", map.get("activityBpdId"));
					nextActivity.put("sortNum", map.get("sortNum"));
					nextActivity.put("nextIdField", map.get("nextIdField"));
					nextActivity.put("nextNameField", map.get("nextNameField"));
					nextActivity.put("assignVarName", map.get("assignVarName"));
					nextActivity.put("assignVarFullName", map.get("assignVarFullName"));
					Integer submitManCount = (Integer) map.get("submitManCount");
					submitManCount = submitManCount == null ? 0 : submitManCount;
					nextActivity.put("submitManCount", submitManCount);
					nextActivityData.add(nextActivity);
				}
				bpmActivityMetas.addAll(tmp);
			}
		}
		// End steps are also built as standalone end entries even when they were put into an OR
		// group above; the filter below removes those copies from bpmActivityMetas.
		if (!endMetas.isEmpty()) {
			List<Map<String, Object>> tmp = endNode(endMetas);
			if (tmp != null) {
				for (Map<String, Object> map : tmp) {
					Map<String, Object> nextActivity = new HashMap<String, Object>();
					nextActivity.put("activityName", map.get("activityName"));
					nextActivity.put("activityBpdId", map.get("activityBpdId"));
					nextActivity.put("sortNum", map.get("sortNum"));
					nextActivity.put("nextIdField", map.get("nextIdField"));
					nextActivity.put("nextNameField", map.get("nextNameField"));
					nextActivity.put("assignVarName", map.get("assignVarName"));
					nextActivity.put("assignVarFullName", map.get("assignVarFullName"));
					Integer submitManCount = (Integer) map.get("submitManCount");
					submitManCount = submitManCount == null ? 0 : submitManCount;
					nextActivity.put("submitManCount", submitManCount);
					nextActivityData.add(nextActivity);
				}
				bpmActivityMetas.addAll(tmp);
			}
		}
		// Drops from bpmActivityMetas every entry whose activityBpdId matches an entry inside an
		// OR group; group maps carry no activityBpdId and are kept. Example: normal [A] and end
		// [E] give the group {list:[A,E]} plus a standalone E. E is removed and only the group
		// remains, while nextActivityData holds A, E and the E copy until doTag deduplicates it.
		List<Map<String, Object>> bpmMetas = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> bpmMeta : bpmActivityMetas) {
			String activityBpdId = (String) bpmMeta.get("activityBpdId");
			if (activityBpdId != null) {
				boolean contains = true;
				for (Map<String, Object> gateway : gatewayMetas) {
					String bpdId = (String) gateway.get("activityBpdId");
					if (activityBpdId.equals(bpdId)) {
						contains = false;
					}
				}
				if (contains) {
					bpmMetas.add(bpmMeta);
				}
			} else {
				bpmMetas.add(bpmMeta);
			}
		}
		// Clear then addAll so that the caller's own list instance is updated in place.
		bpmActivityMetas.clear();
		bpmActivityMetas.addAll(bpmMetas);
	}

	/**
	 * Any exception in the try block is logged and replaced by one blank, non-end, non-group
	 * entry, so the template still renders. When no activity is found, or isDisplay returns false,
	 * nothing beyond the two hidden inputs is written.
	 */
	@Override
	public void doTag() throws JspException, IOException {
		initCmp();
		// A taskId set as a tag attribute wins; the request parameter is only a fallback.
		if (StringUtils.isBlank(taskId)) {
			taskId = request.getParameter("taskId");
		}
		Map<String, Object> dataMap = new HashMap<String, Object>();
		List<Map<String, Object>> bpmActivityMetas = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> nextActivityData = new ArrayList<Map<String, Object>>();
		try {
			Map<String, Object> documentData = datDocumentService.getDocumentById(documentId);
			String activityTo = "";
			BpmActivityMeta bpmActivityMeta = null;
			BpmActivityMetaService bpmActivityMetaService = (BpmActivityMetaService) wac
					.getBean("bpmActivityMetaService", BpmActivityMetaService.class);
			BpmOverSignRecordService bpmOverSignRecordService = (BpmOverSignRecordService) wac
					.getBean("bpmOverSignRecordService", BpmOverSignRecordService.class);
			// Without a task, take the start event of workflowCode and use the first activity it
			// leads to, or none when that lookup returns nothing.
			if (StringUtils.isBlank(taskId)) {
				bpmActivityMeta = bpmActivityMetaService.getStartEvent(workflowCode);
				List<BpmActivityMeta> metas = bpmActivityMetaService.getBpmActivityMeta(bpmActivityMeta.getActivityTo(),
						bpmActivityMeta.getSnapshotId(), bpmActivityMeta.getBpdId());
				if (metas.isEmpty()) {
					bpmActivityMeta = null;
				} else {
					bpmActivityMeta = metas.get(0);
				}
			} else {
				// Also sets piid from the instance record or the engine response.
				bpmActivityMeta = getActivityByTaskId(bpmActivityMetaService, taskId);
			}
			if (bpmActivityMeta != null) {
				JspWriter writer = pageContext.getOut();
				String currenTaskNodeId = bpmActivityMeta.getActivityBpdId();
				String currenSnapshotId = bpmActivityMeta.getSnapshotId();
				// A null or whitespace-only snapshot id is written as an empty value.
				if (StringUtils.isBlank(currenSnapshotId)) {
					currenSnapshotId = "";
				}
				writer.println("<input type='hidden' name='__currenTaskNodeId' value='" + currenTaskNodeId + "' />");
				writer.println("<input type='hidden' name='__currenSnapshotId' value='" + currenSnapshotId + "' />");
				if (isDisplay()) {
					// An over-sign record for this document, node and current user replaces the
					// normal routing with a single step owned by the record's originating user.
					BpmOverSignRecord isOverSign = bpmOverSignRecordService.isOverSign(documentId, currenTaskNodeId,
							currUserId);
					if (isOverSign == null) {
						getNextActivityData(bpmActivityMetaService, documentData, bpmActivityMeta, bpmActivityMetas,
								nextActivityData);
					} else {
						overSign(isOverSign, bpmActivityMetas, nextActivityData, bpmActivityMeta);
					}
					// Default change-handler name handed to the template when the attribute is
					// blank.
					if (StringUtils.isBlank(expandOnchange)) {
						expandOnchange = "_expandChange()";
					}
					// 按activityBpdId过滤重复的环节信息
					Map<String, String> nextBpdIds = new HashMap<String, String>();
					List<Map<String, Object>> nextDatas = new ArrayList<Map<String, Object>>();
					// Keeps the first entry per activityBpdId, so the OR-group copy of a step wins
					// over later standalone copies; entries with a null id collapse into one,
					// since HashMap accepts a null key.
					for (Map<String, Object> nextData : nextActivityData) {
						String activityBpdId = (String) nextData.get("activityBpdId");
						if (!nextBpdIds.containsKey(activityBpdId)) {
							nextDatas.add(nextData);
						}
						nextBpdIds.put(activityBpdId, activityBpdId);
					}
					// 覆盖环节信息节点
					nextActivityData = nextDatas;
					dataMap.put("bpmActivityMetas", bpmActivityMetas);
					// nextActivityData reaches the template as pretty-printed JSON text, while
					// bpmActivityMetas is passed as the maps themselves.
					dataMap.put("nextActivityData", JSON.toJSONString(nextActivityData, true));
					dataMap.put("expandOnchange", expandOnchange);
					dataMap.put("expand", expand);
					dataMap.put("limitExpand", limitExpand);
					dataMap.put("assignVarName", assignVarName);
					renderHtml("BpmActivityRouting.ftl", dataMap);
					return;
				}
			}
		} catch (Exception ex) {
			LOG.error("渲染BPM环节选择控件出错！", ex);
			// Fallback entry with blank name and owner fields plus the putCtrlProperties settings;
			// ctxPath is set only on this path, and expand, expandOnchange and assignVarName are
			// not set here.
			Map<String, Object> tmp = new HashMap<String, Object>();
			tmp.put("activityName", "");
			tmp.put("activityBpdId", "");
			String nextOwnerIdField = "";
			String nextOwnerNameField = "";
			tmp.put("nextIdField", nextOwnerIdField);
			tmp.put("nextNameField", nextOwnerNameField);
			tmp.put("state", "false");
			tmp.put("end", "false");
			dataMap.put("limitExpand", limitExpand);
			tmp.putAll(putCtrlProperties());
			bpmActivityMetas.add(tmp);
			dataMap.put("ctxPath", request.getContextPath());
			dataMap.put("bpmActivityMetas", bpmActivityMetas);
			renderHtml("BpmActivityRouting.ftl", dataMap);
		}
	}

	/**
	 * Returns false for an instance whose state is Completed. Otherwise it returns true only when
	 * the operation list for this document and task contains submitact, ignoring case. A missing
	 * instance record does not block display, and a null operation list gives false.
	 */
	public boolean isDisplay() {
		// 处理流程结束载入工作项的情况
		BpmInstanceInfoService bpmInstanceInfoService = (BpmInstanceInfoService) wac
				.getBean("bpmInstanceInfoService", BpmInstanceInfoService.class);
		BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
		String instStatus = instInfo == null ? "" : instInfo.getInstanceExecState();
		if (instInfo != null && "Completed".equals(instStatus)) {
			return false;
		}
		BpmOperationActionService bpmOperationActionService = (BpmOperationActionService) wac
				.getBean("bpmOperationActionService", BpmOperationActionService.class);
		@SuppressWarnings("unchecked")
		List<String> operations = bpmOperationActionService.getOperationActions(request, documentId,
				taskId);
		if (operations != null) {
			for (String tmp : operations) {
				if ("submitact".equalsIgnoreCase(tmp)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 结束节点处理方式
	 * 
	 * @param bpmActivityMetas
	 * @return
	 */
	public List<Map<String, Object>> endNode(List<BpmActivityMeta> bpmActivityMetas) {
		// Builds one end entry per step, with blank owner fields and end set to true; the
		// alternative name is not applied here. The result is sorted by sortNum.
		List<Map<String, Object>> activityMetas = new ArrayList<Map<String, Object>>();
		Map<String, Object> tmp;
		if (bpmActivityMetas != null) {
			for (BpmActivityMeta value : bpmActivityMetas) {
				String activityName = value.getActivityName();
				String activityBpdId = value.getActivityBpdId();
				// String form of getSortNum(), so a null value becomes the text null, which the
				// comparator treats as 0.
				String sortNum = value.getSortNum() + "";
				// 默认为空 下一步交由程序决定
				String limitCandidate = value.getLimitCandidate();
				tmp = new HashMap<String, Object>();
				tmp.put("activityName", activityName);
				tmp.put("activityBpdId", activityBpdId);
				tmp.put("sortNum", sortNum);
				String nextOwnerIdField = "";
				String nextOwnerNameField = "";
				tmp.put("nextIdField", nextOwnerIdField);
				tmp.put("submitManCount", value.getSubmitManCount() == null ? 0 : value.getSubmitManCount());
				tmp.put("nextNameField", nextOwnerNameField);
				tmp.put("firstNextIdField", nextOwnerIdField);
				tmp.put("firstNextNameField", nextOwnerNameField);
				tmp.put("assignVarName", getAssignVarName(value.getAssignVarName()));
				String assignVarFullName = value.getAssignVarName() == null ? "" : value.getAssignVarName();
				// The pattern s removes every lowercase s, so nextOwners_2 becomes nextOwner_2,
				// while getAssignVarName turns the same input into 2.
				assignVarFullName = assignVarFullName.replaceAll("s", "");
				tmp.put("assignVarFullName", assignVarFullName);
				tmp.put("limitCandidate", (StringUtils.isBlank(limitCandidate) ? "" : limitCandidate));
				tmp.put("state", "false");
				tmp.put("end", "true");
				tmp.putAll(putCtrlProperties());
				activityMetas.add(tmp);
			}
		}
		// 根据sortNum进行排序
		Collections.sort(activityMetas, new Comparator<Map<String, Object>>() {
			// Orders by the integer value of sortNum, ascending; 3 and null compare as 3 and 0, so
			// the null one comes first. If a parse fails it is logged and the unparsed numbers
			// stay 0; when the first fails, the second is never parsed. The activityBpdId strings
			// are compared only when either sortNum is blank.
			public int compare(Map<String, Object> m1, Map<String, Object> m2) {
				String sortNum1 = (String) m2.get("sortNum");
				sortNum1 = "null".equalsIgnoreCase(sortNum1) ? "0" : sortNum1;
				String sortNum0 = (String) m1.get("sortNum");
				sortNum0 = "null".equalsIgnoreCase(sortNum0) ? "0" : sortNum0;
				if (StringUtils.isNotBlank(sortNum0) && StringUtils.isNotBlank(sortNum1)) {
					int num0 = 0;
					int num1 = 0;
					try {
						num0 = Integer.parseInt(sortNum0);
						num1 = Integer.parseInt(sortNum1);
					} catch (Exception ex) {
						LOG.error("下一步骤排序转数字异常", ex);
					}
					if (num0 > num1) {
						return 1;
					} else {
						return -1;
					}
				}
				return (m1.get("activityBpdId") + "").compareTo(m2.get("activityBpdId") + "");
			}
		});
		return activityMetas;
	}

	/**
	 * 与环节的处理方式
	 * 
	 * @param bpmActivityMetas
	 * @return
	 */
	public List<Map<String, Object>> gatewayAndNode(List<BpmActivityMeta> bpmActivityMetas) {
		// Builds one entry per AND step, using the alternative name when it is non-blank and
		// prefilling owners from defaultOwnersName, then sorts by sortNum.
		List<Map<String, Object>> activityMetas = new ArrayList<Map<String, Object>>();
		Map<String, Object> tmp;
		if (bpmActivityMetas != null) {
			for (BpmActivityMeta value : bpmActivityMetas) {
				String activityName = value.getActivityName();
				String activityAltName = value.getActivityAltName();
				// 使用替换名
				if (StringUtils.isNotBlank(activityAltName)) {
					activityName = activityAltName;
				}
				String activityBpdId = value.getActivityBpdId();
				String sortNum = value.getSortNum() + "";
				// 默认为空 下一步交由程序决定
				String limitCandidate = value.getLimitCandidate();
				String defaultOwnersName = value.getDefaultOwnersName();
				tmp = new HashMap<String, Object>();
				tmp.put("activityName", activityName);
				tmp.put("activityBpdId", activityBpdId);
				tmp.put("assignVarName", getAssignVarName(value.getAssignVarName()));
				String assignVarFullName = value.getAssignVarName() == null ? "" : value.getAssignVarName();
				assignVarFullName = assignVarFullName.replaceAll("s", "");
				tmp.put("assignVarFullName", assignVarFullName);
				tmp.put("sortNum", sortNum);
				String nextOwnerIdField = "";
				String nextOwnerNameField = "";
				// The parsing expects items of the form name(id); and keeps the whole string as
				// the id field. Example: a(1);b(2); splits on ); into a(1 and b(2, and the part
				// before ( gives the name field a;b;.
				if (StringUtils.isNotBlank(defaultOwnersName)) {
					nextOwnerIdField = defaultOwnersName;
					for (String nextOwner : defaultOwnersName.split("\\);")) {
						String[] next = nextOwner.split("\\(");
						nextOwnerNameField += next[0] + ";";
					}
				}
				tmp.put("nextIdField", nextOwnerIdField);
				tmp.put("nextNameField", nextOwnerNameField);
				// 直接赋值
				String firstNextNameField = "";
				String firstNextIdField = "";
				// The first-owner fields keep only the first item, each ending in ;. With the
				// example above, firstNextNameField is a; and firstNextIdField is a(1);.
				if (StringUtils.isNotBlank(nextOwnerNameField)) {
					String[] nextOwnerTmp = nextOwnerNameField.split(";");
					if (nextOwnerTmp.length > 0) {
						firstNextNameField = nextOwnerTmp[0] + ";";
					}
				}
				if (StringUtils.isNotBlank(nextOwnerIdField)) {
					String[] nextOwnerTmp = nextOwnerIdField.split(";");
					if (nextOwnerTmp.length > 0) {
						firstNextIdField = nextOwnerTmp[0] + ";";
					}
				}
				tmp.put("firstNextIdField", firstNextIdField);
				tmp.put("firstNextNameField", firstNextNameField);
				tmp.put("submitManCount", value.getSubmitManCount() == null ? 0 : value.getSubmitManCount());
				tmp.put("state", "false");
				tmp.put("end", "false");
				tmp.putAll(putCtrlProperties());
				tmp.put("limitCandidate", (StringUtils.isBlank(limitCandidate) ? "" : limitCandidate));
				activityMetas.add(tmp);
			}
		}
		// 根据sortNum进行排序
		Collections.sort(activityMetas, new Comparator<Map<String, Object>>() {
			// Same ordering rule as the comparator in endNode.
			public int compare(Map<String, Object> m1, Map<String, Object> m2) {
				String sortNum1 = (String) m2.get("sortNum");
				sortNum1 = "null".equalsIgnoreCase(sortNum1) ? "0" : sortNum1;
				String sortNum0 = (String) m1.get("sortNum");
				sortNum0 = "null".equalsIgnoreCase(sortNum0) ? "0" : sortNum0;
				if (StringUtils.isNotBlank(sortNum0) && StringUtils.isNotBlank(sortNum1)) {
					int num0 = 0;
					int num1 = 0;
					try {
						num0 = Integer.parseInt(sortNum0);
						num1 = Integer.parseInt(sortNum1);
					} catch (Exception ex) {
						LOG.error("下一步骤排序转数字异常", ex);
					}
					if (num0 > num1) {
						return 1;
					} else {
						return -1;
					}
				}
				return (m1.get("activityBpdId") + "").compareTo(m2.get("activityBpdId") + "");
			}
		});
		return activityMetas;
	}

	/**
	 * 或环节的处理方式
	 * 
	 * @param bpmActivityMetas
	 * @param andMetas
	 * @return
	 */
	public List<Map<String, Object>> gatewayOrNode(List<BpmActivityMeta> bpmActivityMetas,
			List<BpmActivityMeta> andMetas) {
		// Builds a single OR group map whose list holds every choice, with state true marking it
		// as a group to choose from. It returns the group in a one-element list, or an empty list
		// when the first argument is null. The second argument must be non-null, because isEmpty
		// is called on it.
		List<Map<String, Object>> activityMetas = new ArrayList<Map<String, Object>>();
		Map<String, Object> tmp;
		if (bpmActivityMetas != null) {
			tmp = new HashMap<String, Object>();
			tmp.putAll(putCtrlProperties());
			tmp.put("state", "true");
			tmp.put("end", "false");
			tmp.put("limitCandidate", "disable");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (BpmActivityMeta value : bpmActivityMetas) {
				String activityName = value.getActivityName();
				String activityAltName = value.getActivityAltName();
				// 使用替代名
				if (StringUtils.isNotBlank(activityAltName)) {
					activityName = activityAltName;
				}
				String activityBpdId = value.getActivityBpdId();
				String sortNum = value.getSortNum() + "";
				// The group's own assignVarName and assignVarFullName are rewritten on every
				// iteration here and in the second loop, so they end with the values of the last
				// step processed.
				tmp.put("assignVarName", getAssignVarName(value.getAssignVarName()));
				String assignVarFullName = value.getAssignVarName() == null ? "" : value.getAssignVarName();
				assignVarFullName = assignVarFullName.replaceAll("s", "");
				tmp.put("assignVarFullName", assignVarFullName);
				// 默认为空 下一步交由程序决定
				String limitCandidate = value.getLimitCandidate();
				String defaultOwnersName = value.getDefaultOwnersName();
				String nextOwnerIdField = "";
				String nextOwnerNameField = "";
				if (StringUtils.isNotBlank(defaultOwnersName)) {
					nextOwnerIdField = defaultOwnersName;
					for (String nextOwner : defaultOwnersName.split("\\);")) {
						String[] next = nextOwner.split("\\(");
						nextOwnerNameField += next[0] + ";";
					}
				}
				// Per-step choice entry; activityType is carried so the template can tell kinds of
				// steps apart.
				Map<String, Object> activity = new HashMap<String, Object>();
				activity.put("activityName", activityName);
				activity.put("activityBpdId", activityBpdId);
				activity.put("nextIdField", nextOwnerIdField);
				activity.put("nextNameField", nextOwnerNameField);
				String firstNextNameField = "";
				String firstNextIdField = "";
				if (StringUtils.isNotBlank(nextOwnerNameField)) {
					String[] nextOwnerTmp = nextOwnerNameField.split(";");
					if (nextOwnerTmp.length > 0) {
						firstNextNameField = nextOwnerTmp[0] + ";";
					}
				}
				if (StringUtils.isNotBlank(nextOwnerIdField)) {
					String[] nextOwnerTmp = nextOwnerIdField.split(";");
					if (nextOwnerTmp.length > 0) {
						firstNextIdField = nextOwnerTmp[0] + ";";
					}
				}
				activity.put("firstNextIdField", firstNextIdField);
				activity.put("firstNextNameField", firstNextNameField);
				activity.put("sortNum", sortNum);
				activity.put("submitManCount", value.getSubmitManCount() == null ? 0 : value.getSubmitManCount());
				activity.put("limitCandidate", (StringUtils.isBlank(limitCandidate) ? "" : limitCandidate));
				activity.put("assignVarName", getAssignVarName(value.getAssignVarName()));
				activity.put("assignVarFullName", assignVarFullName);
				activity.put("activityType", value.getActivityType());
				list.add(activity);
			}
			// 根据sortNum进行排序
			Collections.sort(list, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> m1, Map<String, Object> m2) {
					String sortNum1 = m2.get("sortNum") + "";
					sortNum1 = "null".equalsIgnoreCase(sortNum1) ? "0" : sortNum1;
					String sortNum0 = m1.get("sortNum") + "";
					sortNum0 = "null".equalsIgnoreCase(sortNum0) ? "0" : sortNum0;
					if (StringUtils.isNotBlank(sortNum0) && StringUtils.isNotBlank(sortNum1)) {
						int num0 = 0;
						int num1 = 0;
						try {
							num0 = Integer.parseInt(sortNum0);
							num1 = Integer.parseInt(sortNum1);
						} catch (Exception ex) {
							LOG.error("下一步骤排序转数字异常", ex);
						}
						if (num0 > num1) {
							return 1;
						} else {
							return -1;
						}
					}
					return (m1.get("activityBpdId") + "").compareTo(m2.get("activityBpdId") + "");
				}
			});
			// 追加第二个列表中的环节（不带责任人信息）
			if (!andMetas.isEmpty()) {
				for (BpmActivityMeta value : andMetas) {
					String activityName = value.getActivityName();
					String activityBpdId = value.getActivityBpdId();
					String sortNum = value.getSortNum() + "";
					tmp.put("assignVarName", getAssignVarName(value.getAssignVarName()));
					String assignVarFullName = value.getAssignVarName() == null ? "" : value.getAssignVarName();
					assignVarFullName = assignVarFullName.replaceAll("s", "");
					tmp.put("assignVarFullName", assignVarFullName);
					// 默认为空 下一步交由程序决定
					String limitCandidate = value.getLimitCandidate();
					String nextOwnerIdField = "";
					String nextOwnerNameField = "";
					Map<String, Object> activity = new HashMap<String, Object>();
					activity.put("activityName", activityName);
					activity.put("activityBpdId", activityBpdId);
					activity.put("nextIdField", nextOwnerIdField);
					activity.put("nextNameField", nextOwnerNameField);
					activity.put("firstNextIdField", "");
					activity.put("firstNextNameField", "");
					activity.put("sortNum", sortNum);
					activity.put("submitManCount", value.getSubmitManCount() == null ? 0 : value.getSubmitManCount());
					activity.put("limitCandidate", (StringUtils.isBlank(limitCandidate) ? "" : limitCandidate));
					activity.put("assignVarName", getAssignVarName(value.getAssignVarName()));
					activity.put("assignVarFullName", assignVarFullName);
					activity.put("activityType", value.getActivityType());
					list.add(activity);
				}
			}
			tmp.put("list", list);
			// The same list is also stored on the group as pretty-printed JSON under listJson.
			tmp.put("listJson", JSON.toJSONString(list, true));
			activityMetas.add(tmp);
		}
		return activityMetas;
	}

	/**
	 * 根据taskId找到对应节点
	 * 
	 * @param activityMetaService
	 * @param taskId
	 * @return
	 */
	public BpmActivityMeta getActivityByTaskId(BpmActivityMetaService activityMetaService, String taskId) {
		// Finds the activity meta for a task within the snapshot recorded for the document's
		// instance, and stores the instance id in piid as a side effect. For a Completed instance
		// it reads the locally stored task history; otherwise it asks the engine for the task
		// details over HTTP.
		BpmActivityMeta bpmActivityMeta = null;
		BpmGlobalConfigService bpmGlobalConfigService = (BpmGlobalConfigService) wac
				.getBean("bpmGlobalConfigService", BpmGlobalConfigService.class);
		// 处理流程结束载入工作项的情况
		BpmInstanceInfoService bpmInstanceInfoService = (BpmInstanceInfoService) wac
				.getBean("bpmInstanceInfoService", BpmInstanceInfoService.class);
		BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
		String instStatus = instInfo == null ? "" : instInfo.getInstanceExecState();
		// With no instance record, the lookups below use an empty snapshot id.
		String snapshotId = instInfo == null ? "" : instInfo.getSnapshotBpdId();
		if (instInfo != null && "Completed".equals(instStatus)) {
			this.piid = instInfo.getInstanceId();
			// 按照历史工作项获取任务对应的环节
			BpmTaskInfoService bpmTaskInfoService = (BpmTaskInfoService) wac.getBean("bpmTaskInfoService",
					BpmTaskInfoService.class);
			List<BpmTaskInfo> tkifo = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
			if (tkifo != null) {
				// The node id of the first task-history row identifies the activity.
				bpmActivityMeta = activityMetaService.getBpmActivityMeta(tkifo.get(0).getNodeId(), snapshotId);
			}
		} else {
			BpmTaskUtils bpmTaskUtils = new BpmTaskUtils(bpmGlobalConfigService.getFirstActConfig(), true,
					request.getServletContext());
			HttpReturnStatus httpReturnStatus = bpmTaskUtils.getTaskDetails(request, taskId, true);
			// The client is closed right after its single call, before the response text is
			// parsed.
			bpmTaskUtils.closeClient();
			if (StringUtils.isNotBlank(httpReturnStatus.getMsg())) {
				JSONObject datas = (JSONObject) JSON.parse(httpReturnStatus.getMsg());
				// Only a response whose status field is the string 200 and that has a data object
				// is used; otherwise null is returned and doTag renders nothing.
				if ("200".equals(datas.getString("status")) && datas.containsKey("data")) {
					JSONObject data = (JSONObject) datas.getJSONObject("data");
					String flowObjectID = data.getString("flowObjectID");
					this.piid = data.getString("piid");
					// 环节bpm引擎id
					bpmActivityMeta = activityMetaService.getBpmActivityMeta(flowObjectID, snapshotId);
				}
			}
		}
		return bpmActivityMeta;
	}

	/**
	 * Fetches instance piid from the engine and searches its execution tree for the node that has
	 * a child with flow object id bpdId, returning that node's flow object id. It returns null
	 * when the response message is blank, the status is not 200, or no match is found.
	 */
	public String getInstanceData(String bpdId, String parentId) {
		BpmGlobalConfigService bpmGlobalConfigService = (BpmGlobalConfigService) wac
				.getBean("bpmGlobalConfigService", BpmGlobalConfigService.class);
		BpmInstanceUtils bpmInstanceUtils = new BpmInstanceUtils(bpmGlobalConfigService.getFirstActConfig(), true,
				request.getServletContext());
		HttpReturnStatus httpReturnStatus = bpmInstanceUtils.getInstance(request, piid);
		bpmInstanceUtils.closeClient();
		if (StringUtils.isNotBlank(httpReturnStatus.getMsg())) {
			JSONObject datas = (JSONObject) JSON.parse(httpReturnStatus.getMsg());
			if ("200".equals(datas.getString("status")) && datas.containsKey("data")) {
				JSONObject data = (JSONObject) datas.getJSONObject("data");
				JSONObject executionTree = data.getJSONObject("executionTree");
				JSONObject root = executionTree.getJSONObject("root");
				return executionTree(root, bpdId, parentId);
			}
		}
		return null;
	}

	/**
	 * Depth-first search. parentId is replaced by the current node's flowObjectId when it has one,
	 * so the result is the nearest ancestor carrying an id. Example: a root without id, child P,
	 * grandchild x; a search for X checks P, recurses into P with parentId P, and matches x
	 * ignoring case, returning P.
	 */
	public String executionTree(JSONObject root, String bpdId, String parentId) {
		JSONArray childrens = root.getJSONArray("children");
		String flowObjectId = root.getString("flowObjectId");
		if (StringUtils.isNotBlank(flowObjectId)) {
			parentId = flowObjectId;
		}
		if (childrens != null) {
			for (Object children : childrens) {
				JSONObject tmp = (JSONObject) children;
				String childrenId = tmp.getString("flowObjectId");
				if (bpdId.equalsIgnoreCase(childrenId)) {
					return parentId;
				} else {
					String found = executionTree(tmp, bpdId, parentId);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Collects the display settings merged into every entry, with defaults for a blank direction
	 * and blank labels, and the fixed form field names the template uses for the chosen node and
	 * owners.
	 */
	private Map<String, Object> putCtrlProperties() {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("direction", (StringUtils.isBlank(direction) ? "horizontal" : direction));
		dataMap.put("dirH", "horizontal");
		dataMap.put("dirV", "vertical");
		dataMap.put("dirV2", "vertical2");
		dataMap.put("nextStepLabel", (StringUtils.isBlank(nextStepLabel) ? "下一步骤：" : nextStepLabel));
		dataMap.put("nextOwnerLabel", (StringUtils.isBlank(nextOwnerLabel) ? "下一处理人：" : nextOwnerLabel));
		dataMap.put("outerPanelStyle", outerPanelStyle);
		dataMap.put("outerPanelClass", outerPanelClass);
		dataMap.put("innerPanelStyle", innerPanelStyle);
		dataMap.put("innerPanelClass", innerPanelClass);
		dataMap.put("infoTableStyle", infoTableStyle);
		dataMap.put("infoTableClass", infoTableClass);
		dataMap.put("textboxStyle", textboxStyle);
		dataMap.put("textboxClass", textboxClass);
		// Defaulted only when null; a blank string passes through unchanged.
		dataMap.put("userBtn", (userBtn == null ? "disabled" : userBtn));
		// Also rewrites the tag fields themselves: a blank userBtnClick becomes disabled, and
		// bindingOwner becomes disabled unless it equals enabled ignoring case. Later calls in the
		// same render therefore see the normalised values.
		if (StringUtils.isBlank(userBtnClick)) {
			userBtnClick = "disabled";
		}
		if (StringUtils.isBlank(bindingOwner) || !"enabled".equalsIgnoreCase(bindingOwner)) {
			bindingOwner = "disabled";
		}
		dataMap.put("bindingOwner", bindingOwner);
		dataMap.put("userBtnClick", userBtnClick);
		// 下一步骤节点ID
		dataMap.put("nextNodeIdField", "__nextNodeId");
		// 下一步骤节点NAME
		dataMap.put("nextNodeNameField", "__nextNodeName");
		// 下一处理人ID
		dataMap.put("nextOwnerIdField", "__nextOwner_num");
		// 下一处理人name
		dataMap.put("nextOwnerNameField", "__nextOwner");
		return dataMap;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getNextStepLabel() {
		return nextStepLabel;
	}

	public void setNextStepLabel(String nextStepLabel) {
		this.nextStepLabel = nextStepLabel;
	}

	public String getNextOwnerLabel() {
		return nextOwnerLabel;
	}

	public void setNextOwnerLabel(String nextOwnerLabel) {
		this.nextOwnerLabel = nextOwnerLabel;
	}

	public String getOuterPanelStyle() {
		return outerPanelStyle;
	}

	public void setOuterPanelStyle(String outerPanelStyle) {
		this.outerPanelStyle = outerPanelStyle;
	}

	public String getOuterPanelClass() {
		return outerPanelClass;
	}

	public void setOuterPanelClass(String outerPanelClass) {
		this.outerPanelClass = outerPanelClass;
	}

	public String getInnerPanelStyle() {
		return innerPanelStyle;
	}

	public void setInnerPanelStyle(String innerPanelStyle) {
		this.innerPanelStyle = innerPanelStyle;
	}

	public String getInnerPanelClass() {
		return innerPanelClass;
	}

	public void setInnerPanelClass(String innerPanelClass) {
		this.innerPanelClass = innerPanelClass;
	}

	public String getInfoTableStyle() {
		return infoTableStyle;
	}

	public void setInfoTableStyle(String infoTableStyle) {
		this.infoTableStyle = infoTableStyle;
	}

	public String getInfoTableClass() {
		return infoTableClass;
	}

	public void setInfoTableClass(String infoTableClass) {
		this.infoTableClass = infoTableClass;
	}

	public String getTextboxStyle() {
		return textboxStyle;
	}

	public void setTextboxStyle(String textboxStyle) {
		this.textboxStyle = textboxStyle;
	}

	public String getTextboxClass() {
		return textboxClass;
	}

	public void setTextboxClass(String textboxClass) {
		this.textboxClass = textboxClass;
	}

	public String getUserBtn() {
		return userBtn;
	}

	public void setUserBtn(String userBtn) {
		this.userBtn = userBtn;
	}

	public String getExpand() {
		return expand;
	}

	public void setExpand(String expand) {
		this.expand = expand;
	}

	public String getExpandOnchange() {
		return expandOnchange;
	}

	/**
	 * When left blank, doTag sets this to _expandChange() while rendering.
	 */
	public void setExpandOnchange(String expandOnchange) {
		this.expandOnchange = expandOnchange;
	}

	public String getUserBtnClick() {
		return userBtnClick;
	}

	public void setUserBtnClick(String userBtnClick) {
		this.userBtnClick = userBtnClick;
	}

	public String getBindingOwner() {
		return bindingOwner;
	}

	/**
	 * The value may be replaced by disabled inside putCtrlProperties during rendering.
	 */
	public void setBindingOwner(String bindingOwner) {
		this.bindingOwner = bindingOwner;
	}

	/**
	 * Converts an assign-variable name to its suffix. A blank value or creatorId gives 0;
	 * otherwise every nextOwners_ is removed, so nextOwners_2 gives 2.
	 */
	public String getAssignVarName(String assignVarName) {
		if (StringUtils.isBlank(assignVarName)) {
			return "0";
		} else if ("creatorId".equals(assignVarName)) {
			return "0";
		}
		String tmp = assignVarName.replaceAll("nextOwners_", "");
		return tmp;
	}

	/**
	 * 加签环节处理
	 * 
	 * @param isOverSign
	 */
	public void overSign(BpmOverSignRecord isOverSign, List<Map<String, Object>> bpmActivityMetas,
			List<Map<String, Object>> nextActivityData, BpmActivityMeta bpmActivityMeta) {
		// Builds the only next step when an over-sign record exists: the current activity itself,
		// owned by the record's from user. The owner is written as name(id); for the id fields and
		// as name; for the name field. The same map object is added to both lists, and
		// assignVarFullName is stored unchanged, without the s removal the other builders apply.
		String activityName = bpmActivityMeta.getActivityName();
		String activityBpdId = bpmActivityMeta.getActivityBpdId();
		String sortNum = bpmActivityMeta.getSortNum() + "";
		// 默认为空 下一步交由程序决定
		String limitCandidate = bpmActivityMeta.getLimitCandidate();
		Map<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("activityName", activityName);
		tmp.put("activityBpdId", activityBpdId);
		tmp.put("assignVarName", getAssignVarName(bpmActivityMeta.getAssignVarName()));
		tmp.put("assignVarFullName", bpmActivityMeta.getAssignVarName());
		tmp.put("sortNum", sortNum);
		String fromUserId = isOverSign.getFromUserId();
		String fromUserName = isOverSign.getFromUserName();
		tmp.put("nextIdField", fromUserName + "(" + fromUserId + ");");
		tmp.put("nextNameField", fromUserName + ";");
		tmp.put("firstNextIdField", fromUserName + "(" + fromUserId + ");");
		tmp.put("fisrstNextNameField", fromUserName + ";");
		tmp.put("state", "false");
		tmp.put("end", "false");
		Integer submitManCount = bpmActivityMeta.getSubmitManCount();
		submitManCount = submitManCount == null ? 0 : submitManCount;
		tmp.put("submitManCount", submitManCount);
		tmp.putAll(putCtrlProperties());
		tmp.put("limitCandidate", (StringUtils.isBlank(limitCandidate) ? "" : limitCandidate));
		bpmActivityMetas.add(tmp);
		nextActivityData.add(tmp);
	}

	public String getLimitExpand() {
		return limitExpand;
	}

	public void setLimitExpand(String limitExpand) {
		this.limitExpand = limitExpand;
	}

	/**
	 * Getter for the assignVarName tag attribute; it is separate from the one-argument converter
	 * above, which works on each activity's own variable name.
	 */
	public String getAssignVarName() {
		return assignVarName;
	}

	/**
	 * Stores the attribute value; doTag passes it to the template unchanged under assignVarName.
	 */
	public void setAssignVarName(String assignVarName) {
		this.assignVarName = assignVarName;
	}
}
