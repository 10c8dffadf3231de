/*
 * Manages versioned data rules and their conditions through the inherited gdao persistence object.
 * Rules and conditions are never removed: create stamps a rule with version 1 and status "on",
 * update writes a new rule row with the next version and switches the old row to "off", and delete
 * only flips status to "off". Conditions are tied to a rule by ruleId. In "STD" edit mode the
 * rule's ruleProcess is built from its conditions by DatRuleConditionService.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.exceptions.SmartformsException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatRuleService extends BaseDataService {

	private static final Logger LOG =LoggerFactory.getLogger(DatRuleService.class);

	@Autowired
	private DatRuleConditionService datRuleConditionService;

	/**
	 * 创建数据规则
	 * @param datRule
	 * @param datRuleConditions
	 */
	public void create(DatRule datRule,List<DatRuleCondition> datRuleConditions){
		// Each id is a prefixed random UUID, so every call inserts a new rule, even for identical
		// input.
		datRule.setRuleId("datrule:"+UUID.randomUUID().toString());
		datRule.setRuleVersion(1);
		datRule.setCreateTime(new Timestamp(new Date().getTime()));
		datRule.setRuleStatus("on");

		for(DatRuleCondition datRuleCondition:datRuleConditions){
			datRuleCondition.setConditionId("rulecond:"+UUID.randomUUID().toString());
			datRuleCondition.setRuleId(datRule.getRuleId());
			datRuleCondition.setCreateTime(new Date());
			datRuleCondition.setRuleStatus("on");
		}

		datRule.setEditMode("STD");
		// create always forces STD mode, so ruleProcess is always derived from the conditions
		// here.
		datRule.setRuleProcess(datRuleConditionService.ruleProcess(datRuleConditions));
		gdao.save(datRule);
		gdao.save(datRuleConditions);
	}

	/**
	 * 修改
	 * @param datRule
	 * @param datRuleConditions
	 */
	public void update(DatRule datRule,List<DatRuleCondition> datRuleConditions) throws Exception{

		DatRule datRuleExist=gdao.findById(DatRule.class,datRule.getRuleId());
		if(datRuleExist!=null){
			// Update is copy-on-write: the edited rule gets a fresh id rather than overwriting the
			// stored row. For example, a stored version 3 yields a new row at version 4, and the
			// version 3 row is saved as "off".
			datRule.setRuleId("datrule:"+UUID.randomUUID().toString());
			datRuleExist.setRuleStatus("off");
			datRule.setRuleVersion(datRuleExist.getRuleVersion()+1);

			datRule.setCreateTime(new Timestamp(new Date().getTime()));
			datRule.setRuleStatus("on");

			for(DatRuleCondition datRuleCondition:datRuleConditions){
				datRuleCondition.setConditionId("rulecond:"+UUID.randomUUID().toString());
				datRuleCondition.setRuleId(datRule.getRuleId());
				datRuleCondition.setCreateTime(new Date());
				datRuleCondition.setRuleStatus("on");

			}

			// Outside STD mode, the ruleProcess supplied by the caller is kept as given.
			if("STD".equals(datRule.getEditMode())){
				datRule.setRuleProcess(datRuleConditionService.ruleProcess(datRuleConditions));
			}

			gdao.save(datRule);
			gdao.save(datRuleConditions);
			gdao.update(datRuleExist);
		}else{
			// An unknown ruleId saves nothing and fails the whole update.
			throw new SmartformsException("数据规则不存在，更新异常");
		}
	}

	/**
	 * 删除
	 * @param ruleIds
	 */
	public void delete(List<String> ruleIds) {
		// Ids with no stored rule are skipped silently, and an empty list does nothing.
		for (String ruleId:ruleIds){
			DatRule datRule = gdao.findById(DatRule.class,ruleId);
			if (datRule != null){
				datRule.setRuleStatus("off");
				gdao.update(datRule);
				// The rule's conditions are found by the same ruleId and are switched off with it.
				List<DatRuleCondition> datRuleConditions = gdao.queryHQL("from  DatRuleCondition where ruleId=?",ruleId);
				for(DatRuleCondition datRuleCondition : datRuleConditions){
					datRuleCondition.setRuleStatus("off");
					gdao.update(datRuleCondition);
				}
			}
		}
	}

	/**
	 * 获取数据规则
	 * @param ruleId
	 * @return
	 */
	public DatRule getDatRuleById(String ruleId){
		DatRule datRule = gdao.findById(DatRule.class,ruleId);
		return datRule;
	}

	/**
	 * 分页展示数据
	 * @param page
	 * @param rows
	 * @param creator
	 * @param ruleName
	 * @return
	 */
	public Map<String,Object> shows(Integer page, Integer rows, String creator,String ruleName) {
		List<DatRule> detScriptLibs = new ArrayList<>();
		Long count = 0L;
		// Only active rules of the given creator are listed.
		String hql = "from DatRule where creator= ? and ruleStatus=?  ";
		List<Object> params = new ArrayList<>();
		params.add(creator);
		params.add("on");
		if (StringUtils.isNotBlank(ruleName)){
			hql += "  and "+"ruleName like ?  ";
			params.add("%"+ruleName+"%");
		}
		hql+="order by createTime desc";
		detScriptLibs = gdao.findByPage(hql,page,rows,params.toArray());
		// The count reuses the same filtered HQL and parameters, so total covers all matches
		// rather than just the current page.
		count = gdao.count(hql,params.toArray());
		Map<String,Object> results = new HashMap<>();
		results.put("total", count);
		results.put("rows", detScriptLibs);
		return results;
	}

	/**
	 * 删除数据规则条件
	 * @param conditionIds
	 */
	public void deleteRuleCondition(List<String> conditionIds){
		for (String conditionId:conditionIds){
			DatRuleCondition datRuleCondition = gdao.findById(DatRuleCondition.class,conditionId);
			if (datRuleCondition != null){
				datRuleCondition.setRuleStatus("off");
				gdao.update(datRuleCondition);
			}
		}
	}

	public DatRule createOrUpdate(DatRule datRule) {
		//未上传ruleId
		String uid = "";
		// With a blank id, the generated id finds no stored row, so the insert branch below runs.
		if (StringUtils.isBlank(datRule.getRuleId())){
			uid = "datrule:" + UUID.randomUUID().toString();
		} else {
			uid = datRule.getRuleId();
		}
		DatRule dbDatRule = gdao.findById(DatRule.class, uid);
		if (dbDatRule != null){
			//保留数据库中的创建者、创建时间和版本号
			BeanUtils.copyProperties(datRule,dbDatRule,new String[]{"creator","createTime","ruleVersion"});
			// Unlike update, this bumps the version in place on the same row instead of writing a
			// new one.
			dbDatRule.setRuleVersion(dbDatRule.getRuleVersion() + 1);
			gdao.update(dbDatRule);
			datRule = dbDatRule;
		} else {
			datRule.setRuleId(uid);
			datRule.setRuleVersion(1);
			datRule.setCreateTime(new Timestamp(new Date().getTime()));
			datRule.setIsActivate("on");
			datRule.setRuleStatus("on");
			gdao.save(datRule);
		}
		return datRule;
	}

	public List<DatRule> listAllByBizType(String bizType) {
		String hql = "from DatRule where bizType=?";
		List<DatRule> rules = gdao.queryHQL(hql, bizType);
		// An empty result is only logged, and the list is returned as is.
		if (rules.isEmpty()) {
			LOG.warn("找不到业务规则类型！bizType=" + bizType);
		}
		return rules;
	}

	public List<DatRule> listAll(String ruleName, String bizType) {
		// There is no status filter here, so "off" versions are included too, ordered oldest
		// first.
		String hql = "from DatRule where ruleName=? and bizType=? order by createTime";
		List<DatRule> rules = gdao.queryHQL(hql, ruleName, bizType);
		if (rules.isEmpty()) {
			LOG.warn("找不到业务规则类型！ruleName=" + ruleName + ", bizType=" + bizType);
		}
		return rules;
	}
}
