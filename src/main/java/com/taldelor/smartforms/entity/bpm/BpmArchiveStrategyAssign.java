/*
 * Maps BPM_ARCHIVE_STRATEGY_ASSIGN rows, each tying a WORKFLOW_ID to one BpmArchiveStrategy, with
 * creation audit columns. This class is the owning side of the strategy relationship: JPA writes
 * its STRATEGY_ID join column, while the strategy's assignment set only mirrors it.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="BPM_ARCHIVE_STRATEGY_ASSIGN")
public class BpmArchiveStrategyAssign implements Serializable {
	
	/**
	 * No generator is declared, so callers assign the key.
	 */
	@Id
    @Column(name = "STRATEGY_ASSIGN_ID", unique = true, nullable = false, length = 100)
	private String strategyAssignId;

	/**
	 * LAZY defers loading the strategy until first access, and nullable=false means every
	 * assignment needs a strategy set before it is flushed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "STRATEGY_ID", nullable = false)
	private BpmArchiveStrategy bpmArchiveStrategy;

	@Column(name = "WORKFLOW_ID", length = 100)
	private String workflowId;

	/**
	 * The length attribute does not apply to timestamp columns.
	 */
	@Column(name = "CREATE_TIME", length = 7)
	private Timestamp createTime;
	
	@Column(name = "CREATOR", length = 100)
	private String creator;
	
	
	
	public String getStrategyAssignId() {
		return strategyAssignId;
	}
	public void setStrategyAssignId(String strategyAssignId) {
		this.strategyAssignId = strategyAssignId;
	}
	public BpmArchiveStrategy getBpmArchiveStrategy() {
		return bpmArchiveStrategy;
	}
	public void setBpmArchiveStrategy(BpmArchiveStrategy bpmArchiveStrategy) {
		this.bpmArchiveStrategy = bpmArchiveStrategy;
	}
	public String getWorkflowId() {
		return workflowId;
	}
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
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
	
}
