/*
 * Maps BPM_ARCHIVE_STRATEGY rows, which hold a named schedule with an enabled flag, cron text, a
 * time span, a time point and day counts, plus audit columns and a scheduled job id. Each strategy
 * has a set of BpmArchiveStrategyAssign rows through a bidirectional one-to-many whose foreign key
 * lives on the assignment side. Several transient fields sit on the object alongside the mapped
 * columns without being stored.
 */
package com.taldelor.smartforms.entity.bpm;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="BPM_ARCHIVE_STRATEGY")
public class BpmArchiveStrategy implements Serializable{
	
	@Id
    @Column(name = "STRATEGY_ID", unique = true, nullable = false, length = 100)
	private String strategyId;

	@Column(name = "STRATEGY_NAME", length = 200)
	private String strategyName;

	/**
	 * Flags such as this one are stored as strings of up to 50 characters, and nothing here limits
	 * which values they take.
	 */
	@Column(name = "IS_ENABLED", length = 50)
	private String isEnabled;

	@Column(name = "ARCHIVED_WITH_FOLLOWED", length = 50)
	private String archivedWithFollowed;

	@Column(name="CRON_EXPRESSION", length = 3000)
	private String cronExpression;

	/**
	 * Precision 6 with scale 0 describes whole numbers of up to six digits, at most 999999, when
	 * the schema is generated from this mapping.
	 */
	@Column(name="RUN_TIME_SPAN", precision = 6, scale = 0)
	private Integer runTimeSpan;

	@Column(name="AFTER_END_TIME", precision = 6, scale = 0)
	private Integer afterEndTime;

	@Column(name="RUN_TIME_POINT", length = 50)
	private String runTimePoint;
	
	/**
	 * JPA applies length only to string columns, so the 7 here has no effect on this timestamp
	 * mapping.
	 */
	@Column(name = "CREATE_TIME", length = 7)
	private Timestamp createTime;
	
	@Column(name = "CREATOR", length = 100)
	private String creator;

	@Column(name = "UPDATE_TIME", length = 7)
	private Timestamp updateTime;
	
	@Column(name = "UPDATE_BY", length = 100)
	private String updateBy;

    @Column(name="RUN_SCHEDULE_TYPE", length = 50)
    private String runScheduleType;

	@Column(name="FINISHED_DAY", precision = 6, scale = 0)
	private Integer finishedDay;

	@JsonIgnore
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "bpmArchiveStrategy")
	private Set<BpmArchiveStrategyAssign> bpmArchiveStrategyAssignSet = new HashSet<BpmArchiveStrategyAssign>(0);

	/**
	 * Not stored in the table: like the two name fields below, it exists only on the in-memory
	 * object and is gone when the entity is reloaded.
	 */
	@Transient
	private String strategyAssignJsonData;

	@Transient
	private String creatorName;
	
	@Transient
	private String updateByName;

	/**
	 * Stored as a plain id string, with no mapping that ties it to a job entity.
	 */
	@Column(name = "SCHEDULE_JOB_ID", length = 100)
	private String scheduleJobId;

	public String getStrategyId() {
		return strategyId;
	}

	public void setStrategyId(String strategyId) {
		this.strategyId = strategyId;
	}

	public String getStrategyName() {
		return strategyName;
	}

	public void setStrategyName(String strategyName) {
		this.strategyName = strategyName;
	}

	public String getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(String isEnabled) {
		this.isEnabled = isEnabled;
	}

	public String getArchivedWithFollowed() {
		return archivedWithFollowed;
	}

	public void setArchivedWithFollowed(String archivedWithFollowed) {
		this.archivedWithFollowed = archivedWithFollowed;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public Integer getRunTimeSpan() {
		return runTimeSpan;
	}

	public void setRunTimeSpan(Integer runTimeSpan) {
		this.runTimeSpan = runTimeSpan;
	}

	public Integer getAfterEndTime() {
		return afterEndTime;
	}

	public void setAfterEndTime(Integer afterEndTime) {
		this.afterEndTime = afterEndTime;
	}

	public String getRunTimePoint() {
		return runTimePoint;
	}

	public void setRunTimePoint(String runTimePoint) {
		this.runTimePoint = runTimePoint;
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

	public Set<BpmArchiveStrategyAssign> getBpmArchiveStrategyAssignSet() {
		return bpmArchiveStrategyAssignSet;
	}

	public void setBpmArchiveStrategyAssignSet(Set<BpmArchiveStrategyAssign> bpmArchiveStrategyAssignSet) {
		this.bpmArchiveStrategyAssignSet = bpmArchiveStrategyAssignSet;
	}

    public String getRunScheduleType() {
        return runScheduleType;
    }

    public void setRunScheduleType(String runScheduleType) {
        this.runScheduleType = runScheduleType;
    }

	public String getStrategyAssignJsonData() {
		return strategyAssignJsonData;
	}

	public void setStrategyAssignJsonData(String strategyAssignJsonData) {
		this.strategyAssignJsonData = strategyAssignJsonData;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getUpdateByName() {
		return updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}

	public String getScheduleJobId() {
		return scheduleJobId;
	}

	public void setScheduleJobId(String scheduleJobId) {
		this.scheduleJobId = scheduleJobId;
	}

	public Integer getFinishedDay() {
		return finishedDay;
	}

	public void setFinishedDay(Integer finishedDay) {
		this.finishedDay = finishedDay;
	}
}
