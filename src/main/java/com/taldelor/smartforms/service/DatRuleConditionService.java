/*
 * Keeps rule conditions and turns a list of them into one expression string. create starts each
 * condition as "on" at version 0, and update raises the version on every change. The query methods
 * return conditions ordered by sortNum and then creation time. ruleProcess groups the conditions
 * by group name, joins each group with the conditions' own operators, and joins the groups into a
 * "Map ( ... )" string. escapeLiteral quotes the text values inside that string.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatRuleCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * 数据规则条件业务层
 */
@Service
public class DatRuleConditionService extends BaseDataService
{
	private static final Logger LOG = LoggerFactory.getLogger(DatRuleConditionService.class);

	/**
	 * 创建方法
	 * 
	 */
	public String create(DatRuleCondition datRuleCondition)
	{
		// 1. 获取UUID
		String uid = new StringBuilder("rulecond:").append(UUID.randomUUID().toString()).toString();
		// The id is "rulecond:" plus a random UUID, and it is returned so the caller can refer to
		// the new row.
		datRuleCondition.setConditionId(uid);
		datRuleCondition.setCreateTime(new Date());
		datRuleCondition.setRuleStatus("on");
		// 版本号
		datRuleCondition.setRuleVersion(0);
		// 执行新增操作
		gdao.save(datRuleCondition);
		return uid;
	}

	/**
	 * 更新方法，版本号加一
	 * 
	 */
	public void update(DatRuleCondition datRuleCondition){
		DatRuleCondition exist = 
				gdao.findById(DatRuleCondition.class, datRuleCondition.getConditionId());
		if(exist!=null){
		    // The creator, creation time and version are kept from the stored row, so callers
		    // cannot reset them. The version is then raised by one. An unknown id does nothing.
		    BeanUtils.copyProperties(datRuleCondition, exist, new String[]{"creator","createTime","ruleVersion"});
		    exist.setRuleVersion(exist.getRuleVersion()+1);
			gdao.update(exist);
		}
	}
	
	/**
	 * 根据数据规则条件ID批量删除数据规则条件
	 * @param conditionIds   数据规则条件ID
	 */
	public void delete(List<String> conditionIds){
		String hql = "delete from DatRuleCondition where conditionId in (:conditionId)";
		// A null or empty list runs no query. Otherwise one bulk HQL delete removes every listed
		// id.
		if(conditionIds!=null&&!conditionIds.isEmpty()){
			Query query = gdao.getSession().createQuery(hql);
			query.setParameterList("conditionId", conditionIds);
			query.executeUpdate();
		}
	}	
	/**
	 * 根据ruleId 查询出激活的 控制条件 (已按order by sortNum asc, createTime asc)
	 * @param ruleId
	 * @return
	 */
	
	@SuppressWarnings("unchecked")
	public List<DatRuleCondition> getRuleConditionStatusOn(String ruleId){
		// Same query as getRuleConditionByStatus with the status fixed to "on".
		List<DatRuleCondition> datRuleConditions = gdao.queryHQL("from  DatRuleCondition where ruleId=? and ruleStatus=?  order by sortNum asc, createTime asc", ruleId,"on");		
		return datRuleConditions;
	}
	
	/**
	 * 根据  规则ID 和 状态 获取条件
	 * @param ruleId
	 * @param status
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<DatRuleCondition> getRuleConditionByStatus(String ruleId,String status){
		List<DatRuleCondition> datRuleConditions = gdao.queryHQL("from  DatRuleCondition where ruleId=? and ruleStatus=?  order by sortNum asc, createTime asc", ruleId,status);		
		return datRuleConditions;
	}
	/**
	 * 通过规则ID获取所有的 条件
	 * @param ruleId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<DatRuleCondition> getRuleCondition(String ruleId){
		List<DatRuleCondition> datRuleConditions = gdao.queryHQL("from  DatRuleCondition where ruleId=?  order by sortNum asc, createTime asc", ruleId);		
		return datRuleConditions;
	}
	
	
	/**
	 * Returns an empty string when there are no conditions.
	 */
	public String ruleProcess(List<DatRuleCondition> datRuleConditions ){
		String result = "";
		 
		// 按组名存放条件
		Map<String,List<DatRuleCondition>> group = new HashMap<String,List<DatRuleCondition>>();
		
		for (DatRuleCondition datRuleCondition : datRuleConditions) {			
			
			String groupName = datRuleCondition.getConditionGroupName();
			// Conditions with a blank group name all go into one group named "default".
			if(StringUtils.isBlank(groupName)){
				groupName = "default";
			}
			if(!group.containsKey(groupName)){				 
				List<DatRuleCondition> tmp = new ArrayList<DatRuleCondition>();
				group.put(groupName, tmp);
			}
			group.get(groupName).add(datRuleCondition);			
		}
	
		// 每组执行的 表达式
		Map<String,String> goupExpression = new TreeMap<String,String>();
		// 每组和每组之间的 操作符， 按组名倒序
		Map<String,String> groupOperator = new TreeMap<String,String>(new Comparator<String>(){

			// Reverses natural order, so groups are joined from the highest name to the lowest:
			// groups "a" and "b" give " (exprB) opB (exprA) ".
			@Override
			public int compare(String obj1, String obj2) {
	
				 return obj2.compareTo(obj1);
			}   });
				
		// 组内循环
		for (Map.Entry<String, List<DatRuleCondition>> entry : group.entrySet()) {
			String groupName = entry.getKey();
			
			List<DatRuleCondition>  conditions = entry.getValue();
			// 按照排序号倒序排序
			Collections.sort(conditions, new Comparator<DatRuleCondition>(){
				@Override
				public int compare(DatRuleCondition arg0, DatRuleCondition arg1) {
					// Sorts each group by sortNum from high to low, with null counted as 0.
					Integer sort1 = arg1.getSortNum();
					Integer sort0 = arg0.getSortNum();
					if(sort1 == null){
						sort1 = 0;
					}
					if(sort0 == null){
						sort0 = 0;
					}
					return sort1.compareTo(sort0);
				}
			});
		   // 将每组的条件 表达式 	并存储
		   String groupCondition ="";
		   if(!conditions.isEmpty()){
			   for(int i=0;i<conditions.size();i++){
				   DatRuleCondition datRuleCondition = conditions.get(i);
				   if("int".equalsIgnoreCase(datRuleCondition.getRightValueType())){					  
					   String rightValue = datRuleCondition.getRightValue();
					   // A numeric right value goes into the expression unquoted, so it must match
					   // an optional minus, digits and an optional fraction, or the whole build
					   // fails. A null value passes the check.
					   if(rightValue != null && !rightValue.trim().matches("-?\\d+(\\.\\d+)?")){
						   throw new IllegalArgumentException("数值条件值无效: conditionId=" + datRuleCondition.getConditionId());
					   }
					   groupCondition+= "this['"+escapeLiteral(datRuleCondition.getLeftValue())+"'] "+datRuleCondition.getValueOperator()+" "+rightValue+" ";
				   }else{					   
					   // Any other type is written as a quoted, escaped text literal.
					   groupCondition+= "this['"+escapeLiteral(datRuleCondition.getLeftValue())+"'] "+datRuleCondition.getValueOperator()+" '"+escapeLiteral(datRuleCondition.getRightValue())+"'  ";
				   }
				   int lastSzie= conditions.size()-2;
				   // A condition's own operator is placed after it, except after the last one.
				   // With sortNums 2 and 1, the operator of the sortNum 2 condition joins the two.
				   if(i<=lastSzie&&lastSzie>=0){
					   groupCondition+= "  "+ datRuleCondition.getConditionOperator() + "  ";
				   }
			   }
			   goupExpression.put(groupName, groupCondition);   
			   
			   
			   // The last condition after sorting, which has the lowest sortNum, gives the
			   // operator that links this group to the next one.
			   groupOperator.put(groupName, conditions.get(conditions.size()-1).getConditionOperator()); 
		   } 
		}
		
		// 各组表达式用组间操作符连接： Map ( (...) || (...) && (...) )
		Set<String> keySet = groupOperator.keySet();
		Iterator<String> iter = keySet.iterator();
		while(iter.hasNext()){
			String key = iter.next();
			result += " ("+goupExpression.get(key)+") ";
			// The group operator is written only between groups, so the last group's operator is
			// dropped.
			if(iter.hasNext()){
				result +=groupOperator.get(key);
			}
		}
		if(StringUtils.isNotBlank(result)){
			result = "Map ("+ result+" )";
		}
		return result;
				
	}
	
	
	/**
	 * 转义单引号字符串字面量中的字符
	 */
	private static String escapeLiteral(String value){
		if(value == null){
			return null;
		}
		// Backslashes are doubled before quotes are escaped. In the other order the backslash
		// added for a quote would be doubled too. "it's" becomes "it\'s".
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	 /**
     * 按id查询
     *
     */
	 
  public DatRuleCondition load(String conditionId) {
	  DatRuleCondition condition = null;
		// A blank id returns null without a query. An id that is not found logs a warning and
		// returns null.
		if (StringUtils.isNotBlank(conditionId)) {
			condition = gdao.findById(DatRuleCondition.class, conditionId);
			if (condition == null) {
				LOG.warn(new StringBuilder("找不到数据规则条件！conditionId=").append(conditionId).toString());
			}
		}
		return condition;
	}
}
