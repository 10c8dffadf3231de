/*
 * Stores conditional routing for process gateways: each condition on each outgoing route becomes a
 * DatBpmGatewayRule link row that ties a shared DatRule to one DatRuleCondition. mergeCondition
 * drives the flow. It first calls delete(gatewayId) to remove a gateway's old link rows and
 * conditions and to blank its rules' process text. It then finds or creates one DatRule per route
 * variable, creates the conditions and link rows, and rebuilds the rule's formula from them. The
 * gateway activity metadata is updated only after every gateway in the list has been merged.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatBpmGatewayRule;
import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.DatBpmGatewayRuleCondtion;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程网关路由规则设计数据
 */
@Service
public class DatBpmGatewayRuleService extends BaseDataService {
	private static final Logger LOG = LoggerFactory
			.getLogger(DatBpmGatewayRuleService.class);

	@Autowired
	private DatRuleService datRuleService;

	@Autowired
	private DatRuleConditionService datRuleConditionService;

	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;

	/**
	 * 查询所有路由规则
	 * 
	 * @return List<DatBpmGatewayRule>
	 */
	public List<DatBpmGatewayRule> listAll(String gatewayActivityId) {
		String hql = "from DatBpmGatewayRule where gatewayActivityId=?";
		List<DatBpmGatewayRule> ruleList = gdao.queryHQL(hql, gatewayActivityId);
		return ruleList;
	}

	/**
	 * 加载网关路由规则
	 * 
	 * @param gateRuleId
	 * @return DatBpmGatewayRule
	 */
	public DatBpmGatewayRule load(String gateRuleId) {
		// Returns null after the warning when no row has this ID, so callers must check the
		// result.
		DatBpmGatewayRule rule = gdao.findById(DatBpmGatewayRule.class, gateRuleId);
		if (rule == null) {
			LOG.warn(new StringBuilder("找不到网关路由规则！gateRuleId=").append(gateRuleId).toString());
		}
		return rule;
	}

	/**
	 * 根据网关元素ID加载对应网关路由规则
	 * 
	 * @param gatewayId
	 * @return List<DatBpmGatewayRule>
	 */
	public List<DatBpmGatewayRule> loadByGatewayId(String gatewayId) {
		// Runs the same query as listAll; only this method logs a warning when the gateway has no
		// rules.
		String hql = "from DatBpmGatewayRule where gatewayActivityId=?";
		List<DatBpmGatewayRule> rules = gdao.queryHQL(hql, gatewayId);
		if (rules.isEmpty()) {
			LOG.warn(new StringBuilder("找不到网关路由规则！gatewayId=").append(gatewayId).toString());
		}
		return rules;
	}

	/**
	 * 保存网关路由规则
	 * 
	 * @param newRule
	 * @param empNum
	 * @return 新规则ID
	 */
	public String create(DatBpmGatewayRule newRule, String empNum) {
		// IDs take the form gaterule: followed by a random UUID, and creation and update stamps
		// share one timestamp, so both are equal on a new row.
		String uid = new StringBuilder("gaterule:").append(UUID.randomUUID().toString()).toString();
		newRule.setGateRuleId(uid);
		Timestamp tsnow = new Timestamp(System.currentTimeMillis());
		newRule.setCreateTime(tsnow);
		newRule.setCreator(empNum);
		newRule.setUpdateTime(tsnow);
		newRule.setUpdateBy(empNum);
		gdao.save(newRule);
		return uid;
	}

	/**
	 * 批量删除路由规则
	 * 
	 * @param ids
	 * @return String
	 */
	public String delete(String[] ids) {
		// IDs with no matching row are skipped, and the separator is added by position in ids
		// rather than by which IDs were found.
		String delmsg = "";
		List<DatBpmGatewayRule> delRules = new ArrayList<DatBpmGatewayRule>();
		for (int i = 0; i < ids.length; i++) {
			DatBpmGatewayRule rule = gdao.findById(DatBpmGatewayRule.class, ids[i]);
			if (rule == null) {
				continue;
			} else {
				delRules.add(rule);
			}
			// The active conditions of the linked DatRule are removed before the link rows; unlike
			// delete(gatewayActivityId), the DatRule's process text is left as it is.
			List<DatRuleCondition> conditions = datRuleConditionService
					.getRuleConditionStatusOn(rule.getDatRuleId());
			List<String> condIds = new ArrayList<String>();
			for (DatRuleCondition cond : conditions) {
				condIds.add(cond.getConditionId());
			}
			if (!condIds.isEmpty()) {
				datRuleConditionService.delete(condIds);
			}
			delmsg += rule.getGateRuleId();
			if (i < ids.length - 1) {
				delmsg += "，";
			}
		}
		// All found link rows are removed in one call after the loop; when none were found,
		// nothing is deleted and the result is an empty string.
		if (!delRules.isEmpty()) {
			gdao.delete(delRules);
		}
		return delmsg;
	}

	/**
	 * 删除网关下所有路由规则
	 * 
	 * @param gatewayActivityId
	 * @return String
	 */
	public String delete(String gatewayActivityId) {
		// 删除网关下所有路由规则
		String delmsg = "";
		String hql = "from DatBpmGatewayRule where gatewayActivityId=?";
		List<DatBpmGatewayRule> gatewayRules = gdao.queryHQL(hql, gatewayActivityId);
		// A gateway with no link rows has nothing to remove, so the result is an empty string.
		if (gatewayRules.isEmpty()) {
			return delmsg;
		}
		// A set is used because several link rows share one DatRule, and each row would otherwise
		// add the same condition IDs again.
		Set<String> condIds = new HashSet<String>();
		for (DatBpmGatewayRule gwrule : gatewayRules) {
			List<DatRuleCondition> conditions = datRuleConditionService
					.getRuleConditionStatusOn(gwrule.getDatRuleId());
			for (DatRuleCondition cond : conditions) {
				condIds.add(cond.getConditionId());
			}
			// Rule IDs are concatenated with no separator.
			delmsg += gwrule.getGateRuleId();
			// The shared DatRule is kept, but its formula is cleared so that mergeCondition can
			// find it again by name and rebuild the formula.
			DatRule datrule = datRuleService.getDatRuleById(gwrule.getDatRuleId());
			if (datrule != null) {
				datrule.setRuleProcess("");
				datRuleService.createOrUpdate(datrule);
			}
		}
		// Conditions are deleted before the link rows that point at them.
		List<String> tmpIds = new ArrayList<String>();
		tmpIds.addAll(condIds);
		datRuleConditionService.delete(tmpIds);
		gdao.delete(gatewayRules);
		return delmsg;
	}

	/**
	 * 保存网关条件路由规则
	 * 
	 * @param gatewayMetaList 网关元素列表
	 * @param gatewayConditions 前台传的条路路由数据
	 * @param empNum 操作员ID
	 * @throws Exception void
	 */
	public void mergeCondition(List<BpmActivityMeta> gatewayMetaList,
			Map<String, Map<String, List<DatBpmGatewayRuleCondtion>>> gatewayConditions,
			String empNum) throws Exception {
		// 循环每个条件分支需定义一条路由规则
		for (BpmActivityMeta gatewayMeta : gatewayMetaList) {
			// gatewayConditions is keyed first by gateway activity ID, then by route variable
			// name.
			String gatewayId = gatewayMeta.getActivityId();
			Map<String, List<DatBpmGatewayRuleCondtion>> routeCondtions = gatewayConditions.get(gatewayId);
			// 删除路由规则数据
			delete(gatewayId);
			for (String rouVarname : routeCondtions.keySet()) {
				// A blank route variable name stops the whole merge with SmartformsException;
				// gateways earlier in the loop have already been deleted and rewritten in this
				// call.
				if (StringUtils.isBlank(rouVarname)) {
					throw new SmartformsException(new StringBuilder("路由条件变量名称不能为空！").toString());
				}
				// 规则名称由网关ID_路由变量名组成
				String ruleName = new StringBuilder("gateway_rule_").append(gatewayId).append("_")
						.append(rouVarname).toString();
				// Example: gateway gw1 with route variable approved gives
				// gateway_rule_gw1_approved; an existing rule with that name and biz type
				// wfCondCtrl is reused, taking the first match.
				List<DatRule> datrules = datRuleService.listAll(ruleName, "wfCondCtrl");
				DatRule gatewayRule = null;
				if (datrules.size() > 0) {
					gatewayRule = datrules.get(0);
				} else { // 创建一个网关规则
					// A new rule is valid from now until the same calendar moment in year 2199,
					// and it is saved at once so the conditions can reference its generated
					// ruleId.
					gatewayRule = new DatRule();
					gatewayRule.setRuleName(ruleName);
					gatewayRule.setStartTime(new Date());
					Calendar cale = Calendar.getInstance();
					cale.set(Calendar.YEAR, 2199);
					gatewayRule.setEndTime(cale.getTime());
					gatewayRule.setReturnType("text");
					gatewayRule.setRuleType("PARAMS");
					gatewayRule.setBizType("wfCondCtrl");
					gatewayRule.setEditMode("STD");
					gatewayRule = datRuleService.createOrUpdate(gatewayRule);
				}

				// A route with a null or empty condition list gets no conditions, no link rows and
				// no new formula.
				List<DatBpmGatewayRuleCondtion> tmpConditions = routeCondtions.get(rouVarname);
				List<DatRuleCondition> datRuleConditions = new ArrayList<DatRuleCondition>();
				if (tmpConditions != null && !tmpConditions.isEmpty()) {
					for (DatBpmGatewayRuleCondtion tmpcond : tmpConditions) {
						String fieldName;
						String fieldValType;
						String fieldVal;
						String compareOptr;
						String conditionOptr;
						DatRuleCondition condition = new DatRuleCondition();
						condition.setRuleId(gatewayRule.getRuleId());
						fieldName = tmpcond.getLeftValue();
						if (StringUtils.isBlank(fieldName)) {
							throw new SmartformsException("路由条件左边字段值不能为空！");
						}
						compareOptr = tmpcond.getValueOperator(); // 比较运算符（=，!=，>，< 等）
						if (StringUtils.isBlank(compareOptr)) {
							throw new SmartformsException("路由条件比较运算符不能为空！");
						}
						fieldVal = tmpcond.getRightValue(); // 字段值
						// A null right value becomes an empty string; a blank type defaults to
						// String and is used as both the left and the right value type.
						fieldVal = (fieldVal == null) ? "" : fieldVal;
						fieldValType = tmpcond.getRightValueType();
						// 未指定类型时默认为String
						fieldValType = (StringUtils.isBlank(fieldValType)) ? "String" : fieldValType;
						conditionOptr = tmpcond.getConditionOperator(); // 多个条件表达式之间的关系，and或or
						conditionOptr = (conditionOptr == null || conditionOptr.isEmpty()) ? ""
								: conditionOptr;
						condition.setLeftValue(fieldName);
						condition.setLeftValueType(fieldValType);
						condition.setRightValue(fieldVal);
						condition.setRightValueType(fieldValType);
						condition.setValueOperator(compareOptr);
						condition.setConditionOperator(conditionOptr);
						condition.setSortNum(tmpcond.getSortNum());
						condition.setConditionGroupName(tmpcond.getConditionGroupName());
						condition.setCreator(empNum);
						// create returns the new condition ID and each link row records it, so
						// there is one DatBpmGatewayRule per condition rather than per route.
						String conditionId = datRuleConditionService.create(condition);
						datRuleConditions.add(condition);

						// 创建网关路由规则
						DatBpmGatewayRule newrule = new DatBpmGatewayRule();
						newrule.setRouteVarName(rouVarname);
						newrule.setGatewayActivityId(gatewayId);
						newrule.setDatRuleId(gatewayRule.getRuleId());
						newrule.setRuleConditionId(conditionId);
						newrule.setBpdId(gatewayMeta.getBpdId());
						newrule.setSnapshotId(gatewayMeta.getSnapshotId());
						create(newrule, empNum);
					}
					// 生成规则处理过程（公式）
					String ruleProcess = datRuleConditionService.ruleProcess(datRuleConditions);
					gatewayRule.setRuleProcess(ruleProcess);
					datRuleService.createOrUpdate(gatewayRule);
				}
			}
		}
		// 更新定义条件的网关bpmActivityMeta
		bpmActivityMetaService.update(gatewayMetaList, empNum);
	}
}
