/*
 * A routing condition for a BPM gateway: the route variable name plus one comparison (left value,
 * operator, right value and its type), the operator that joins it to other conditions, its sort
 * position and its group name. setDatRuleCondition fills everything but routeVarName from a
 * DatRuleCondition.
 */
package com.taldelor.smartforms.exentity;

import com.taldelor.smartforms.entity.DatRuleCondition;

import java.io.Serializable;

public class DatBpmGatewayRuleCondtion implements Serializable {

	/**
	 * Not copied by setDatRuleCondition, so it must be set on its own; calling either setter first
	 * gives the same result.
	 */
	private String routeVarName;
	private String leftValue;

	private String valueOperator;
	private String rightValue;
	private String rightValueType;

	private String conditionOperator;
	private Integer sortNum;
	private String conditionGroupName;

	/**
	 * Overwrites the seven copied fields with the argument's values, including any set earlier
	 * through their own setters; a null argument throws NullPointerException on the first getter
	 * call.
	 */
	public void setDatRuleCondition(DatRuleCondition datRuleCondition) {
		this.leftValue = datRuleCondition.getLeftValue();
		this.valueOperator = datRuleCondition.getValueOperator();
		this.rightValue = datRuleCondition.getRightValue();
		this.rightValueType = datRuleCondition.getRightValueType();
		this.conditionOperator = datRuleCondition.getConditionOperator();
		this.sortNum = datRuleCondition.getSortNum();
		this.conditionGroupName = datRuleCondition.getConditionGroupName();
	}

	public String getRouteVarName() {
		return routeVarName;
	}

	public void setRouteVarName(String routeVarName) {
		this.routeVarName = routeVarName;
	}

	public String getLeftValue() {
		return leftValue;
	}

	public void setLeftValue(String leftValue) {
		this.leftValue = leftValue;
	}

	public String getValueOperator() {
		return valueOperator;
	}

	public void setValueOperator(String valueOperator) {
		this.valueOperator = valueOperator;
	}

	public String getRightValue() {
		return rightValue;
	}

	public void setRightValue(String rightValue) {
		this.rightValue = rightValue;
	}

	public String getRightValueType() {
		return rightValueType;
	}

	public void setRightValueType(String rightValueType) {
		this.rightValueType = rightValueType;
	}

	public String getConditionOperator() {
		return conditionOperator;
	}

	public void setConditionOperator(String conditionOperator) {
		this.conditionOperator = conditionOperator;
	}

	public Integer getSortNum() {
		return sortNum;
	}

	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
	}

	public String getConditionGroupName() {
		return conditionGroupName;
	}

	public void setConditionGroupName(String conditionGroupName) {
		this.conditionGroupName = conditionGroupName;
	}

}
