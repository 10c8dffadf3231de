/*
 * Serves the console pages for configuring the activities of a BPM process snapshot and the
 * routing conditions of its gateway activities. The node and gatewayCfg handlers build view models
 * from the activity meta, snapshot, rule and condition services. The createOrUpdate and
 * saveGatewayCfg handlers take edited data as JSON strings and write it back through those
 * services. getGatewayConditions returns one gateway's active conditions as a rows/total map. The
 * condition keys fieldName, compareOptr, fieldVal, conditionOptr, priority and condGrpName are the
 * ones saveGateWayCfg parses and getGatewayConditions emits, so the same shape goes both ways.
 * saveGateWayCfg redirects back to gatewayCfg and reports its outcome through flash attributes.
 */
package com.taldelor.smartforms.controller.bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.DatBpmGatewayRule;
import com.taldelor.smartforms.entity.DatContentTemplate;
import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.exentity.DatBpmGatewayRuleCondtion;
import com.taldelor.smartforms.service.DatBpmGatewayRuleService;
import com.taldelor.smartforms.service.DatContentTemplateService;
import com.taldelor.smartforms.service.DatRuleConditionService;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmProcActyMetaOrganizerService;
import com.taldelor.smartforms.service.bpm.BpmProcessFormMapService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.util.CollectionUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/console/bpm/activitymeta")
public class BpmActivityMetaController extends BaseWebController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmActivityMetaController.class);
	
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;
	
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;
	
	@Autowired
	private OrgRoleService orgRoleService;
	
	@Autowired
	private DatBpmGatewayRuleService datBpmGatewayRuleService;
	
	@Autowired
	private DatRuleConditionService datRuleConditionService;
	
	@Autowired
	private BpmProcessFormMapService bpmProcessFormMapService;
	
	@Autowired
	private BpmProcessMetaService bpmProcessMetaService;
	
	@Autowired
	private DatContentTemplateService datContentTemplateService;
	
	@Autowired
	private BpmProcActyMetaOrganizerService bpmProcActyMetaOrganizerService;
	
	/**
	 * Builds the activity configuration page for one snapshot. Any exception inside the try block
	 * is logged and swallowed, so the view is still rendered with whatever attributes were added
	 * before the failure.
	 */
	@RequestMapping(value = "/node")
	public ModelAndView node(String snapshotId, String bpdId, String processAppId, String snapshotBpdId, HttpServletRequest request) {
		ModelAndView modelAndView = new ModelAndView();
		try {
			//将流程快照uuid进行URL编码后发送给前台
			String ssuid = URLEncoder.encode(snapshotId, "utf-8");
			modelAndView.addObject("snapshotUid", ssuid);
			
			// The snapshot row is looked up by the incoming id, and its own getSnapshotId() is
			// then used as the key for the activity, sub-process and organizer queries below.
			BpmProcessSnapshot bpmProcessSnapshot = bpmProcessSnapshotService.getSnapshotById(snapshotId);
			List<BpmActivityMeta> bpmActivityMetas = bpmActivityMetaService.queryBySnapshotId(bpmProcessSnapshot.getSnapshotId(), bpdId, processAppId, snapshotBpdId);
			
			//获取流程快照子流程元素
			List<BpmActivityMeta> subProcess = bpmActivityMetaService.getSubProcessBySnapshotId(bpmProcessSnapshot.getSnapshotId(), bpdId, processAppId, snapshotBpdId);
			
			// Normalises display defaults on the loaded objects before they are serialised into
			// metasJson. For the "count" sign type, auto-commit is forced to "off" and an
			// allowOversign of "y" becomes "n". For any other type, only a blank auto-commit is
			// filled with "off".
			if (!CollectionUtils.isEmpty(bpmActivityMetas)) {
				bpmActivityMetas.forEach(ameta -> {
					if ("count".equals(ameta.getHandleSignType())) {
						ameta.setAutoCommit("off");
						if ("y".equals(ameta.getAllowOversign())) {
							ameta.setAllowOversign("n");
						}
					} else {
						if (StringUtils.isBlank(ameta.getAutoCommit())) {
							ameta.setAutoCommit("off");
						}
					}
				});
			}
			
			List<OrgRole> roles = orgRoleService.getAllRole();
			// The two organizer maps are read with fixed keys for the snapshot-level overtime
			// notify and loop-notify people and attached to the snapshot for the view.
			Map<String, String> overtimeNotifyPeople = bpmProcActyMetaOrganizerService.getByProcActyMetaId(bpmProcessSnapshot.getSnapshotId(), "snap_overtimeNotifyPeople");
			Map<String, String> overtimeLoopNotifyPeople = bpmProcActyMetaOrganizerService.getByProcActyMetaId(bpmProcessSnapshot.getSnapshotId(), "snap_overtimeLoopNotifyPeople");
			bpmProcessSnapshot.setOvertimeLoopNotifyPeopleMap(overtimeLoopNotifyPeople);
			bpmProcessSnapshot.setOvertimeNotifyPeopleMap(overtimeNotifyPeople);
			// Blank snapshot flags get the same defaults that createOrUpdate writes for blank
			// input, so the page and the saved data agree.
			if (StringUtils.isBlank(bpmProcessSnapshot.getRedoWithTransfer())) {
				bpmProcessSnapshot.setRedoWithTransfer("no");
			}
			if (StringUtils.isBlank(bpmProcessSnapshot.getTransferAuthorizeAudit())) {
				bpmProcessSnapshot.setTransferAuthorizeAudit("off");
			}
			if (StringUtils.isBlank(bpmProcessSnapshot.getOverSignAuthorizeAudit())) {
				bpmProcessSnapshot.setOverSignAuthorizeAudit("off");
			}
			//判断是否有子流程
			List<BpmActivityMeta> snapshotActys = bpmActivityMetaService.getBpmActivityMetaBySnapshot(snapshotId);
			boolean haveSubProcess = snapshotActys.stream().anyMatch(acty -> "activity".equals(acty.getActivityType()) && "SubProcess".equals(acty.getBpmTaskType()));
			String subBpdShowType = bpmProcessSnapshot.getSubBpdShowType();
			// With sub-processes present, a blank show type becomes "current" and a stored value
			// is kept. Without sub-processes, the type is always forced to "root", whatever was
			// stored.
			if (haveSubProcess && StringUtils.isBlank(subBpdShowType)) {
				subBpdShowType = "current";
			}else if(!haveSubProcess) {
				subBpdShowType = "root";
			}
			bpmProcessSnapshot.setSubBpdShowType(subBpdShowType);
			modelAndView.addObject("haveSubProcess", haveSubProcess);
			modelAndView.addObject("bpmProcessSnapshot", bpmProcessSnapshot);
			modelAndView.addObject("bpmActivityMetas", bpmActivityMetas);
			
			// Flattens each activity into a small map for the grouping below. "index" is the
			// activity's position in bpmActivityMetas as a string, the same order that is
			// serialised into metasJson.
			List<Map<String, Object>> metaTmp = new ArrayList<>();
			for (int i=0; i<bpmActivityMetas.size(); i++) {
				BpmActivityMeta bpmActivityMeta = bpmActivityMetas.get(i);
				Map<String, Object> tmp = new HashMap<>();
				tmp.put("index", i + "");
				tmp.put("activityName", bpmActivityMeta.getActivityName());
				tmp.put("activityAltName", bpmActivityMeta.getActivityAltName());
				tmp.put("parentActivityBpdId", bpmActivityMeta.getParentActivityBpdId());
				metaTmp.add(tmp);
			}
			
			List<Map<String, Object>> targetMeta = new ArrayList<>();
			List<Map<String, Object>> metaLists = new ArrayList<>();
			
			// The loop below reads from this copy while removing matches from metaTmp, so the
			// removals never disturb the list being iterated.
			targetMeta.addAll(metaTmp);
			// A placeholder entry with activityBpdId "0" is put first, so activities whose
			// parentActivityBpdId is "0" are grouped under the main-process label before any
			// sub-process group.
			BpmActivityMeta mainProcess = new BpmActivityMeta();
			mainProcess.setActivityName("主流程环节");
			mainProcess.setActivityBpdId("0");
			subProcess.add(0, mainProcess);
			// Produces one {name, children} group per entry, keeping the order of the sub-process
			// list. Parent ids are matched case-insensitively. For example, an activity with
			// parent "0" lands in the first group, and one whose parent equals a sub-process's
			// activityBpdId lands in that group. An activity whose parent matches no entry appears
			// in no group.
			for (BpmActivityMeta subp : subProcess) {
				String subActivityBpdId = subp.getActivityBpdId();
				Map<String, Object> mainMeta = new HashMap<>();
				List<Map<String, Object>> mainActivity = new ArrayList<>();
				mainMeta.put("name", subp.getActivityName());
				for (int i = 0; i < targetMeta.size(); i++) {
					Map<String, Object> tmp = targetMeta.get(i);
					String parentActivityBpdId = (String)tmp.get("parentActivityBpdId");
					if (subActivityBpdId.equalsIgnoreCase(parentActivityBpdId)){
						mainActivity.add(tmp);
						metaTmp.remove(tmp);
					}
				}
				mainMeta.put("children", mainActivity);

				metaLists.add(mainMeta);
			}
			modelAndView.addObject("metaLists", metaLists);
			
			// Counts entries of type "gateway" across the whole snapshot list, not the filtered
			// bpmActivityMetas, so the count can include activities that are not shown on this
			// page.
			List<BpmActivityMeta> gatewayActies = bpmActivityMetaService.getBpmActivityMetaBySnapshot(snapshotId);
			int gatewayActyCount = 0;
			for (BpmActivityMeta meta : gatewayActies) {
				if ("gateway".equals(meta.getType())) {
					gatewayActyCount++;
				}
			}
			modelAndView.addObject("gatewayActyCount", gatewayActyCount);
			
			ObjectMapper mapper = new ObjectMapper();
			modelAndView.addObject("metasJson", mapper.writeValueAsString(bpmActivityMetas));

			// Pre-renders every role as an HTML option string with the role number as value and
			// the role name as text, and passes the markup itself to the view.
			String roleOption = "";
			for(OrgRole role : roles) {
				roleOption += "<option value=\""+role.getRoleNum()+"\">"+role.getRoleName()+"</option>";
			}
			modelAndView.addObject("roles", roleOption);
			
			//内容模板页面初始化加载
			List<DatContentTemplate> templates= datContentTemplateService.getAll();
			modelAndView.addObject("dDatContentTemplate", templates);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		// The view name and the audit log are set outside the try block, so both happen even when
		// loading failed.
		modelAndView.setViewName("/console/bpm/activitymeta/node");
		writeLog(request, "procmetact", "进入流程流程环节配置管理界面。"
				+ "snapshotId=" + snapshotId + ", bpdId=" + bpdId
				+ ", processAppId=" + processAppId + ", snapshotBpdId=" + snapshotBpdId);
		return modelAndView;
	}
	
	/**
	 * Saves the node page in three steps, in order: the activity list, then the snapshot SLA/event
	 * JSON, then the snapshot flags. The first exception stops the sequence and returns state
	 * false with its message. Steps that had already completed are not reverted by this method.
	 */
	@RequestMapping("/createOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(HttpServletRequest request, String processSnapshotId, @RequestParam("params") String params, @RequestParam("formSnapshotSlaCfg")String formSnapshotSlaCfg, @RequestParam("formSnapshotCfg")String formSnapshotCfg, @RequestParam("formEventCfg")String formEventCfg) {
		Map<String, Object> results = new HashMap<>();
		try {
			List<BpmActivityMeta> bpmActivityMetas = JSON.parseArray(params, BpmActivityMeta.class);
			bpmActivityMetaService.update(bpmActivityMetas, this.getEmployeeNum());
		    // The five event fields are copied from formEventCfg into the SLA JSON, so one
		    // updateSlaCfg call stores both the SLA and the event settings.
		    JSONObject jsoFormEvent = JSON.parseObject(formEventCfg);
			JSONObject jsoSnapshotSla = JSON.parseObject(formSnapshotSlaCfg);
			jsoSnapshotSla.put("overtimeNotifyEvent", jsoFormEvent.getString("overtimeNotifyEvent"));
			jsoSnapshotSla.put("loopNotifyEvent", jsoFormEvent.getString("loopNotifyEvent"));
			jsoSnapshotSla.put("instanceStartEvent", jsoFormEvent.getString("instanceStartEvent"));
			jsoSnapshotSla.put("instanceEndEvent", jsoFormEvent.getString("instanceEndEvent"));
			jsoSnapshotSla.put("pushMsgEvent", jsoFormEvent.getString("pushMsgEvent"));
			bpmProcessSnapshotService.updateSlaCfg(jsoSnapshotSla.toString());
			
			// The flags are only written when the snapshot exists. An unknown processSnapshotId
			// still ends with state true, because the two earlier updates have already run.
			BpmProcessSnapshot procSnapshot = bpmProcessSnapshotService.getSnapshotById(processSnapshotId);
			if (procSnapshot != null) {
				org.json.JSONObject jsoSnapshot = new org.json.JSONObject(formSnapshotCfg);
				String redoWithTransfer = jsoSnapshot.optString("redoWithTransfer", "");
				// Blank values fall back to "no", "off", "off" and "current". A blank
				// subBpdShowType is saved as "current" even when the snapshot has no sub-process;
				// the node page then displays "root" in that case.
				redoWithTransfer = StringUtils.isBlank(redoWithTransfer) ? "no" : redoWithTransfer;
				procSnapshot.setRedoWithTransfer(redoWithTransfer);
				String transferAuthorizeAudit = jsoSnapshot.optString("transferAuthorizeAudit", "");
				transferAuthorizeAudit = StringUtils.isBlank(transferAuthorizeAudit) ? "off" : transferAuthorizeAudit;
				procSnapshot.setTransferAuthorizeAudit(transferAuthorizeAudit);
				String overSignAuthorizeAudit = jsoSnapshot.optString("overSignAuthorizeAudit", "");
                overSignAuthorizeAudit = StringUtils.isBlank(overSignAuthorizeAudit) ? "off" : overSignAuthorizeAudit;
                procSnapshot.setOverSignAuthorizeAudit(overSignAuthorizeAudit);
                String subBpdShowType = jsoSnapshot.optString("subBpdShowType", "");
                subBpdShowType = StringUtils.isBlank(subBpdShowType) ? "current" : subBpdShowType;
                procSnapshot.setSubBpdShowType(subBpdShowType);
				bpmProcessSnapshotService.update(procSnapshot);
			}
			
			results.put("state", true);
			writeLog(request, "procmetact", "更新流程环节信息");
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	/**
	 * Builds the gateway routing page. It loads the gateway activities, their stored rules and the
	 * process form fields, and attaches each gateway's conditions sorted for display together with
	 * a rendered text for each route.
	 */
	@RequestMapping("/gatewayCfg/{snapshotUid}")
	public ModelAndView gateway(@PathVariable String snapshotUid, String bpdId, String procAppId, final RedirectAttributes redirectAttrs) {
		ModelAndView mav = new ModelAndView();
		mav.addObject("snapshotUid", snapshotUid);
		mav.addObject("bpdId", bpdId);
		mav.addObject("procAppId", procAppId);
		mav.setViewName("/console/bpm/activitymeta/gatewayCfg");
		
		List<BpmActivityMeta> metas = new ArrayList<>();
		String snapshotBpdId = "";
		BpmProcessSnapshot snapshot = bpmProcessSnapshotService.getSnapshotById(snapshotUid);
		// When no snapshot with a non-blank snapshotId is found, an empty snapshotBpdId is passed
		// on to the activity query.
		if (snapshot != null && StringUtils.isNotBlank(snapshot.getSnapshotId())) {
			snapshotBpdId = snapshot.getSnapshotBpdId();
		}
		metas = bpmActivityMetaService.getBpmActivityMetasLimitSnapshot(snapshotBpdId, bpdId);
		List<BpmActivityMeta> gatewayMetas = new ArrayList<>();
		Map<String, List<DatBpmGatewayRule>> gatewayRulesMap = new HashMap<>();
		Map<String, List<String>> routeVarNamesMap = new HashMap<>();
		for (BpmActivityMeta meta : metas) {
			if ("gateway".equals(meta.getType())) {
				gatewayMetas.add(meta);
				List<DatBpmGatewayRule> rules = datBpmGatewayRuleService.loadByGatewayId(meta.getActivityId());
				gatewayRulesMap.put(meta.getActivityId(), rules);
				List<String> varNames = new ArrayList<>();
				// The stored route variable names are a comma-joined string. Blank pieces are
				// dropped, so "a,,b," yields [a, b].
				String tmp = meta.getRouteVarName();
				if (StringUtils.isNotBlank(tmp)) {
					String[] temps = tmp.split(",");
					for (String str : temps) {
						if (StringUtils.isNotBlank(str)) {
							varNames.add(str);
						}
					}
				}
				routeVarNamesMap.put(meta.getActivityId(), varNames);
			}
		}
		mav.addObject("routeVarNames", routeVarNamesMap);
		mav.addObject("gatewayMetas", gatewayMetas);
		//流程表单域
		BpmProcessMeta procMeta = bpmProcessMetaService.getBpmProcessMeta(procAppId, bpdId);
		// Stays an empty list when no process meta matches procAppId and bpdId.
		List<DetFormField> fields = new ArrayList<>();
		if (procMeta != null) {
			fields = bpmProcessFormMapService.getDetFormFields(procMeta.getWorkflowId());
		}
		mav.addObject("formFields", fields);
		Map<String, List<DatBpmGatewayRuleCondtion>> condtionsUiModel = new HashMap<>();
		Map<String, List<DatRuleCondition>> gatewayConditionList = new HashMap<>();
		for (String actykey : gatewayRulesMap.keySet()) {
			List<DatBpmGatewayRule> rules = gatewayRulesMap.get(actykey);
			List<DatBpmGatewayRuleCondtion> tmpSortList = new ArrayList<>();
			Map<String, List<DatRuleCondition>> condListByRouteName = new HashMap<>();
			// Rules whose condition cannot be loaded are skipped. Each loaded condition is wrapped
			// for the UI list and also collected under the key activityId_routeVarName, which
			// becomes the key of conditionTexts.
			for (final DatBpmGatewayRule rule : rules) {
				final DatRuleCondition condObj = datRuleConditionService.load(rule.getRuleConditionId());
				if (condObj != null) {
					DatBpmGatewayRuleCondtion gatewayCond = new DatBpmGatewayRuleCondtion();
					gatewayCond.setRouteVarName(rule.getRouteVarName());
					gatewayCond.setDatRuleCondition(condObj);
					tmpSortList.add(gatewayCond);
					String routekey = actykey + "_" + rule.getRouteVarName();
					List<DatRuleCondition> condList = null;
					if (condListByRouteName.containsKey(routekey)) {
						condList = condListByRouteName.get(routekey);
					} else {
						condList = new ArrayList<>();
						condListByRouteName.put(routekey, condList);
					}
					condList.add(condObj);
				}
			}
			if (!tmpSortList.isEmpty()) {
				// The order is route variable name, then condition group name, then sort number,
				// with a null sort number counted as 0. Name equality is case-insensitive but the
				// ordering itself uses case-sensitive compareTo, so "A" and "a" are grouped
				// together while "B" sorts before "a". If either route name is null, the route
				// level is skipped; if either group name is null, only the sort numbers are
				// compared.
				Collections.sort(tmpSortList, new Comparator<DatBpmGatewayRuleCondtion>() {
					@Override
					public int compare(DatBpmGatewayRuleCondtion cond0, DatBpmGatewayRuleCondtion cond1) {
						int result = 0;
						String routeVarName0 = cond0.getRouteVarName();
						Integer sortNum0 = cond0.getSortNum() == null ? 0 : cond0.getSortNum();
						String groupName0 = cond0.getConditionGroupName();
						
						String routeVarName1 = cond1.getRouteVarName();
						Integer sortNum1 = cond1.getSortNum() == null ? 0 : cond1.getSortNum();
						String groupName1 = cond1.getConditionGroupName();
						if (routeVarName0 != null && routeVarName1 != null) {
							if (routeVarName0.equalsIgnoreCase(routeVarName1)) {
								if (groupName0 != null && groupName1 != null) {
									if (groupName0.equalsIgnoreCase(groupName1)) {
										result = sortNum0.compareTo(sortNum1);
									} else {
										result = groupName0.compareTo(groupName1);
									}
								} else {
									result = sortNum0.compareTo(sortNum1);
								}
							} else {
								result = routeVarName0.compareTo(routeVarName1);
							}
						} else {
							if (groupName0 != null && groupName1 != null) {
								if (groupName0.equalsIgnoreCase(groupName1)) {
									result = sortNum0.compareTo(sortNum1);
								} else {
									result = groupName0.compareTo(groupName1);
								}
							} else {
								result = sortNum0.compareTo(sortNum1);
							}
						}
						return result;
					}
				});
				// Only gateways with at least one loaded condition get an entry here and
				// contribute route keys to gatewayConditionList.
				condtionsUiModel.put(actykey, tmpSortList);
				gatewayConditionList.putAll(condListByRouteName);
			}
		}
		mav.addObject("gatewayConditions", condtionsUiModel);
		
		Map<String, String> conditionTexts = new HashMap<>();
		
		// Each list passed to ruleProcess holds the conditions of one gateway and route in
		// rule-load order, not the sorted order used for the UI list.
		for (String key : gatewayConditionList.keySet()) {
			String condText = datRuleConditionService.ruleProcess(gatewayConditionList.get(key));
			conditionTexts.put(key, condText);
		}
		mav.addObject("conditionTexts", conditionTexts);
		return mav;
	}
	
	/**
	 * Saves the gateway page and always redirects back to gatewayCfg, passing success and
	 * resultMsg as flash attributes. Only exceptions from mergeCondition are caught. A malformed
	 * params string, or an element without a "routeVarName" or "routeConditons" array, makes
	 * org.json throw out of this method before any save.
	 */
	@RequestMapping(value="/saveGatewayCfg", method=RequestMethod.POST)
	public ModelAndView saveGateWayCfg(String snapshotUid, String params, String bpdId, String procAppId, final RedirectAttributes redirectAttrs, HttpServletRequest request) {
		boolean result = false;
		String resultMsg = "";
		ModelAndView mav = new ModelAndView();
		Session session = SecurityUtils.getSubject().getSession();
		// The operator number is read from the Shiro session attribute "_currUserNum" and passed
		// to mergeCondition.
		String currUserNum = (String)session.getAttribute("_currUserNum");
		if (StringUtils.isNotBlank(params)) {
			JSONArray jayParams = new JSONArray(params);
			if (jayParams.length() > 0) {
				List<BpmActivityMeta> updMetaList = new ArrayList<>();
				Map<String, Map<String, List<DatBpmGatewayRuleCondtion>>> gatewayConditionMap = new HashMap<>();
				for (int i=0; i< jayParams.length(); i++) {
					org.json.JSONObject jsoGateway = jayParams.getJSONObject(i);
					if (jsoGateway != null) {
						String activityId = jsoGateway.optString("activityId", "");
						// Array elements whose activityId does not load are skipped silently and
						// contribute neither a meta update nor conditions.
						BpmActivityMeta ameta = bpmActivityMetaService.load(activityId);
						if (ameta != null) {
							int sortNum = jsoGateway.optInt("sortNum", 0);
							ameta.setSortNum(sortNum);
							JSONArray jayRouteVarName = jsoGateway.getJSONArray("routeVarName");
							String routeVarNames = "";
							// Joins the trimmed non-blank names with commas. The separator depends
							// on the position, not on whether a later name is blank, so
							// ["a","b",""] gives "a,b," and ["a","","b"] gives "a,b". gatewayCfg's
							// split ignores the blank pieces.
							for (int j=0; j<jayRouteVarName.length(); j++) {
								String varname = jayRouteVarName.optString(j);
								if (StringUtils.isNotBlank(varname)) {
									routeVarNames += varname.trim();
									if (j < jayRouteVarName.length() - 1) {
										routeVarNames += ",";
									}
								}
							}
							ameta.setRouteVarName(routeVarNames);
							updMetaList.add(ameta);
							JSONArray jayConditions = jsoGateway.getJSONArray("routeConditons");
							Map<String, List<DatBpmGatewayRuleCondtion>> tmpRouteConditionMap = new HashMap<>();
							for (int j=0; j<jayConditions.length(); j++) {
								org.json.JSONObject jsoCond = jayConditions.getJSONObject(j);
								String routeVarName = jsoCond.optString("routeVarName");
								String fieldName = jsoCond.optString("fieldName", "");
								String compareOptr = jsoCond.optString("compareOptr", "");
								String fieldVal = jsoCond.optString("fieldVal", "");
								String fieldValType = jsoCond.optString("fieldValType", "");
								// For the "int" type, the value is cut at the first dot and
								// parsed: "12.7" becomes "12", while ".5" (dot at position 0) and
								// "abc" fail to parse and become "0". Other types keep the raw
								// text.
								if ("int".equalsIgnoreCase(fieldValType)) {
									try {
										String tstr = fieldVal.indexOf(".") > 0 ? fieldVal.substring(0, fieldVal.indexOf(".")) : fieldVal;
										int ival = Integer.parseInt(tstr);
										fieldVal = String.valueOf(ival);
									} catch(NumberFormatException nex) {
										fieldVal = "0";
									}
								}
								String conditionOptr = jsoCond.optString("conditionOptr", "");
								String priority = jsoCond.optString("priority", "");
								// A blank or non-numeric priority becomes sort number 0.
								priority = StringUtils.isBlank(priority) ? "0" : priority;
								String condGrpName = jsoCond.optString("condGrpName", "");
								// Conditions are grouped by route variable name inside this
								// gateway, and the map is stored under the activity id. A repeated
								// activityId in params replaces the earlier gateway's conditions
								// here, while its meta is added to updMetaList again.
								if (!tmpRouteConditionMap.containsKey(routeVarName)) {
									tmpRouteConditionMap.put(routeVarName, new ArrayList<>());
								}
								List<DatBpmGatewayRuleCondtion> tmpList = tmpRouteConditionMap.get(routeVarName);
								DatBpmGatewayRuleCondtion tmpCond = new DatBpmGatewayRuleCondtion();
								tmpCond.setRouteVarName(routeVarName);
								tmpCond.setLeftValue(fieldName);
								tmpCond.setValueOperator(compareOptr);
								tmpCond.setRightValue(fieldVal);
								tmpCond.setRightValueType(fieldValType);
								tmpCond.setConditionOperator(conditionOptr);
								Integer ipriority = 0;
								try {
									ipriority = Integer.parseInt(priority);
								}catch(NumberFormatException nex) {
									ipriority = 0;
								}
								tmpCond.setSortNum(ipriority);
								tmpCond.setConditionGroupName(condGrpName);
								tmpList.add(tmpCond);
							}
							gatewayConditionMap.put(ameta.getActivityId(), tmpRouteConditionMap);
						}
					}
				}
				try {
					datBpmGatewayRuleService.mergeCondition(updMetaList, gatewayConditionMap, currUserNum);
					result = true;
					resultMsg = "更新成功！";
					writeLog(request, "procmetact", "更新网关环节配置，"
							+ "snapshotUid=" + snapshotUid + ", params=" + params
							+ ", bpdId=" + bpdId + ", procAppId=" + procAppId);
				} catch (Exception e) {
					LOGGER.error("更新网关环节配置失败！", e);
					resultMsg = "更新网关环节配置失败！" + e.toString();
				}
			} else {
				resultMsg = "没有要更新的数据！";
			}
		} else {
			resultMsg = "没有更新数据，无法进行更新操作！";
		}
		redirectAttrs.addFlashAttribute("success", result);
		redirectAttrs.addFlashAttribute("resultMsg", resultMsg);
		mav.setViewName("redirect:/console/bpm/activitymeta/gatewayCfg/" + snapshotUid + ".xsp?"
				+ "bpdId=" + bpdId + "&procAppId=" + procAppId);
		return mav;
	}
	
	/**
	 * Returns the active conditions of a gateway as {rows, total}, using the input key names
	 * saveGateWayCfg expects, without the value type. Only the first rule's datRuleId is used.
	 * With no rules, rows is empty and total is 0.
	 */
	@RequestMapping("/getGatewayConditions/{gatewayId}")
	@ResponseBody
	public Map<String, Object> getGatewayConditions(@PathVariable String gatewayId) {
		Map<String, Object> resultMap = new HashMap<>();
		List<DatBpmGatewayRule> gatewayRules = datBpmGatewayRuleService.listAll(gatewayId);
		List<Map<String, Object>> dataList = new ArrayList<>();
		if (gatewayRules.size() > 0) {
			String ruleId = gatewayRules.get(0).getDatRuleId();
			List<DatRuleCondition> conditions = datRuleConditionService.getRuleConditionStatusOn(ruleId);
			for (DatRuleCondition cond : conditions) {
				Map<String, Object> tmpMap = new HashMap<>();
				tmpMap.put("fieldName", cond.getLeftValue());
				tmpMap.put("compareOptr", cond.getValueOperator());
				tmpMap.put("fieldVal", cond.getRightValue());
				tmpMap.put("conditionOptr", cond.getConditionOperator());
				tmpMap.put("priority", cond.getSortNum());
				tmpMap.put("condGrpName", cond.getConditionGroupName());
				dataList.add(tmpMap);
			}
		}
		resultMap.put("rows", dataList);
		resultMap.put("total", dataList.size());
		return resultMap;
	}
}
