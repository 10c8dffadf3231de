/*
 * JPA entity for DAT_BPM_GATEWAY_RULE. Each row links a gateway activity to a rule item and a rule
 * condition, along with a routing variable name, a BPD id and a snapshot id. Because the Id
 * annotation sits on a field, Hibernate reads and writes the fields directly and not through the
 * accessors. Every link is a plain string column with no entity association, so nothing here joins
 * or cascades. Only GATE_RULE_ID is declared required.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 分支活动条件配置表，链接业务规则库的规则项
 */
@Entity
@Table(name="DAT_BPM_GATEWAY_RULE")
public class DatBpmGatewayRule implements Serializable {
	
	/**
	 * No generator is declared, so callers must assign the id before saving.
	 */
	@Id
	@Column(name = "GATE_RULE_ID", unique=true, nullable=false, length=100)
	private String gateRuleId;
	
	/**
	 * This is a plain id string with no mapped relation to an activity entity. Lookups by gateway
	 * go through this column.
	 */
	@Column(name = "GATEWAY_ACTIVITY_ID", length=100)
	private String gatewayActivityId; 
	
	/**
	 * DAT_RULE_ID and RULE_CONDITION_ID are both plain optional strings of up to 100 characters.
	 */
	@Column(name = "DAT_RULE_ID", length=100)
	private String datRuleId;
	
	@Column(name = "CREATE_TIME", length=7)
	private Timestamp createTime;
	
	@Column(name = "CREATOR", length=100)
	private String creator;
	
	@Column(name = "UPDATE_TIME", length=7)
	private Timestamp updateTime;
	
	@Column(name = "UPDATE_BY", length=100)
	private String updateBy;
	
	@Column(name = "RULE_CONDITION_ID", length=100)
	private String ruleConditionId;
	
	/**
	 * The Java field is routeVarName, while the column is ROUTE_VARNAME.
	 */
	@Column(name = "ROUTE_VARNAME", length=100)
	private String routeVarName;
	
	/**
	 * BPD_ID and SNAPSHOT_ID are optional strings of up to 100 characters that are stored next to
	 * the gateway link.
	 */
	@Column(name = "BPD_ID", length=100)
	private String bpdId;
	
	@Column(name = "SNAPSHOT_ID", length=100)
	private String snapshotId;

	/**
	 * These accessors only get and set the fields. Hibernate uses field access here, so any logic
	 * added to them would not run on load or save.
	 */
	public String getGateRuleId() {
		return gateRuleId;
	}

	public void setGateRuleId(String gateRuleId) {
		this.gateRuleId = gateRuleId;
	}

	public String getGatewayActivityId() {
		return gatewayActivityId;
	}

	public void setGatewayActivityId(String gatewayActivityId) {
		this.gatewayActivityId = gatewayActivityId;
	}

	public String getDatRuleId() {
		return datRuleId;
	}

	public void setDatRuleId(String datRuleId) {
		this.datRuleId = datRuleId;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public String getRuleConditionId() {
		return ruleConditionId;
	}

	public void setRuleConditionId(String ruleConditionId) {
		this.ruleConditionId = ruleConditionId;
	}

	public String getRouteVarName() {
		return routeVarName;
	}

	public void setRouteVarName(String routeVarName) {
		this.routeVarName = routeVarName;
	}

	public String getBpdId() {
		return bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	
}
