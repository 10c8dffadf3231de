/*
 * Holds the per-snapshot settings of a business process as a JPA entity mapped to the
 * BPM_PROCESS_SNAPSHOT table and keyed by the string SNAPSHOT_ID. The mapping annotations sit on
 * the getters, so the persistence provider reads and writes state through the getter/setter pairs
 * rather than the fields. Most properties map to columns. The two notify-people strings, their two
 * maps, creatorName and updateByName are @Transient: they live only on the in-memory object, so
 * their values are lost on save and are null or empty after a load. Apart from the constructors
 * and accessors there is no logic: nothing here validates, defaults or converts a value.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * BpmProcessSnapshot entity.
 */
@Entity
@Table(name = "BPM_PROCESS_SNAPSHOT")
public class BpmProcessSnapshot implements Serializable {

	// Fields

	private String snapshotId;
	private String snapshotBpdId;
	private String bpdId;
	private String processAppId;
	private String formPath;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	/**
	 * Kept as free text in a 100-character column, unlike the Timestamp createTime and updateTime.
	 * No date parsing happens in this class, so its format is whatever the caller stores.
	 */
	private String snapshotCreateTime;
	private String snapshotName;
	private String bpdName;
	private String processOwner;
	private String processReader;
	/**
	 * Nullable wrapper types here and below let an unset numeric setting stay null instead of
	 * silently becoming 0.
	 */
	private Double instanceCostPrehour;
	private Integer instanceRuntime;
	private String instanceRuntimeUnit;
	private String overtimeTemplateId;
	private String overtimeNotifyIsLoop;
	private String overtimeNotifyPeople;
	/**
	 * Starts as an empty HashMap, so a new or loaded instance can take entries without a null
	 * check. Its setter replaces the reference outright and can leave it null.
	 */
	private Map<String, String> overtimeNotifyPeopleMap = new HashMap<String, String>();
	private String overtimeLoopTplId;
	private String overtimeLoopNotifyPeople;
	private Map<String, String> overtimeLoopNotifyPeopleMap = new HashMap<String, String>();
	private Integer loopStartTimeSpan;
	private String loopStartTimeUnit;
	private Integer loopTimeSpan;
	private String loopTimeUnit;
	private String overtimeNotifyEvent;
	private String loopNotifyEvent;
	private String creatorRemindTplId;
	private String instanceEndEvent;
	private String redoWithTransfer;
	private String instanceStartEvent;
	private String overSignAuthorizeAudit;
	private String transferAuthorizeAudit;
	private String creatorName;
	private String updateByName;
	private String pushMsgEvent;
	private String subBpdShowType;

	// Constructors

	/** default constructor */
	public BpmProcessSnapshot() {
	}

	/** minimal constructor */
	public BpmProcessSnapshot(String snapshotId) {
		// Leaves every other property null and both maps empty.
		this.snapshotId = snapshotId;
	}

	/** full constructor */
	public BpmProcessSnapshot(String snapshotId, String snapshotBpdId,
			String bpdId, String processAppId, String formPath,
			Timestamp createTime, String creator, Timestamp updateTime,
			String updateBy, String snapshotCreateTime, String snapshotName,
			String bpdName, String processOwner, String processReader,
			Double instanceCostPrehour, Integer instanceRuntime,
			String instanceRuntimeUnit, String overtimeTemplateId,
			String overtimeNotifyIsLoop, String overtimeNotifyPeople,
			String overtimeLoopTplId, String overtimeLoopNotifyPeople,
			Integer loopStartTimeSpan, String loopStartTimeUnit,
			Integer loopTimeSpan, String loopTimeUnit,
			String overtimeNotifyEvent, String loopNotifyEvent,
			String creatorRemindTplId) {
		// Sets 29 of the 40 properties. instanceEndEvent, redoWithTransfer, instanceStartEvent,
		// overSignAuthorizeAudit, transferAuthorizeAudit, creatorName, updateByName, pushMsgEvent
		// and subBpdShowType stay null and the two maps stay empty, which leaves those to the
		// setters.
		this.snapshotId = snapshotId;
		this.snapshotBpdId = snapshotBpdId;
		this.bpdId = bpdId;
		this.processAppId = processAppId;
		this.formPath = formPath;
		this.createTime = createTime;
		this.creator = creator;
		this.updateTime = updateTime;
		this.updateBy = updateBy;
		this.snapshotCreateTime = snapshotCreateTime;
		this.snapshotName = snapshotName;
		this.bpdName = bpdName;
		this.processOwner = processOwner;
		this.processReader = processReader;
		this.instanceCostPrehour = instanceCostPrehour;
		this.instanceRuntime = instanceRuntime;
		this.instanceRuntimeUnit = instanceRuntimeUnit;
		this.overtimeTemplateId = overtimeTemplateId;
		this.overtimeNotifyIsLoop = overtimeNotifyIsLoop;
		this.overtimeNotifyPeople = overtimeNotifyPeople;
		this.overtimeLoopTplId = overtimeLoopTplId;
		this.overtimeLoopNotifyPeople = overtimeLoopNotifyPeople;
		this.loopStartTimeSpan = loopStartTimeSpan;
		this.loopStartTimeUnit = loopStartTimeUnit;
		this.loopTimeSpan = loopTimeSpan;
		this.loopTimeUnit = loopTimeUnit;
		this.overtimeNotifyEvent = overtimeNotifyEvent;
		this.loopNotifyEvent = loopNotifyEvent;
		this.creatorRemindTplId = creatorRemindTplId;
	}

	// Property accessors
	@Id
	@Column(name = "SNAPSHOT_ID", unique = true, nullable = false, length = 100)
	public String getSnapshotId() {
		return this.snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	@Column(name = "SNAPSHOT_BPD_ID", length = 100)
	public String getSnapshotBpdId() {
		return this.snapshotBpdId;
	}

	public void setSnapshotBpdId(String snapshotBpdId) {
		this.snapshotBpdId = snapshotBpdId;
	}

	@Column(name = "BPD_ID", length = 100)
	public String getBpdId() {
		return this.bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	@Column(name = "PROCESS_APP_ID", length = 100)
	public String getProcessAppId() {
		return this.processAppId;
	}

	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	@Column(name = "FORM_PATH", length = 500)
	public String getFormPath() {
		return this.formPath;
	}

	public void setFormPath(String formPath) {
		this.formPath = formPath;
	}

	/**
	 * Nothing in this class fills createTime or updateTime; they stay null unless a caller sets
	 * them.
	 */
	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	/**
	 * Unlike createTime this is a string column, so the database orders and compares it as text,
	 * not as a time.
	 */
	@Column(name = "SNAPSHOT_CREATE_TIME", length = 100)
	public String getSnapshotCreateTime() {
		return this.snapshotCreateTime;
	}

	public void setSnapshotCreateTime(String snapshotCreateTime) {
		this.snapshotCreateTime = snapshotCreateTime;
	}

	@Column(name = "SNAPSHOT_NAME", length = 100)
	public String getSnapshotName() {
		return this.snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	@Column(name = "BPD_NAME", length = 100)
	public String getBpdName() {
		return this.bpdName;
	}

	public void setBpdName(String bpdName) {
		this.bpdName = bpdName;
	}

	/**
	 * PROCESS_OWNER and PROCESS_READER are 3000 characters wide, far wider than the 100 used for
	 * ids and names.
	 */
	@Column(name = "PROCESS_OWNER", length = 3000)
	public String getProcessOwner() {
		return this.processOwner;
	}

	public void setProcessOwner(String processOwner) {
		this.processOwner = processOwner;
	}

	@Column(name = "PROCESS_READER", length = 3000)
	public String getProcessReader() {
		return this.processReader;
	}

	public void setProcessReader(String processReader) {
		this.processReader = processReader;
	}

	/**
	 * With precision 10 and scale 2, a generated column holds at most 8 digits before the decimal
	 * point and 2 after, for example 12345678.99. The Double itself carries no such limit.
	 */
	@Column(name = "INSTANCE_COST_PREHOUR", precision = 10, scale = 2)
	public Double getInstanceCostPrehour() {
		return this.instanceCostPrehour;
	}

	public void setInstanceCostPrehour(Double instanceCostPrehour) {
		this.instanceCostPrehour = instanceCostPrehour;
	}

	/**
	 * Precision 8 and scale 0 allow whole numbers up to 99999999 in a generated column, well below
	 * Integer.MAX_VALUE. The unit is kept separately as text in instanceRuntimeUnit.
	 */
	@Column(name = "INSTANCE_RUNTIME", precision = 8, scale = 0)
	public Integer getInstanceRuntime() {
		return this.instanceRuntime;
	}

	public void setInstanceRuntime(Integer instanceRuntime) {
		this.instanceRuntime = instanceRuntime;
	}

	@Column(name = "INSTANCE_RUNTIME_UNIT", length = 50)
	public String getInstanceRuntimeUnit() {
		return this.instanceRuntimeUnit;
	}

	public void setInstanceRuntimeUnit(String instanceRuntimeUnit) {
		this.instanceRuntimeUnit = instanceRuntimeUnit;
	}

	@Column(name = "OVERTIME_TEMPLATE_ID", length = 100)
	public String getOvertimeTemplateId() {
		return this.overtimeTemplateId;
	}

	public void setOvertimeTemplateId(String overtimeTemplateId) {
		this.overtimeTemplateId = overtimeTemplateId;
	}

	@Column(name = "OVERTIME_NOTIFY_IS_LOOP", length = 50)
	public String getOvertimeNotifyIsLoop() {
		return this.overtimeNotifyIsLoop;
	}

	public void setOvertimeNotifyIsLoop(String overtimeNotifyIsLoop) {
		this.overtimeNotifyIsLoop = overtimeNotifyIsLoop;
	}
	
	@Transient
	public String getOvertimeNotifyPeople() {
		return this.overtimeNotifyPeople;
	}

	public void setOvertimeNotifyPeople(String overtimeNotifyPeople) {
		this.overtimeNotifyPeople = overtimeNotifyPeople;
	}

	@Column(name = "OVERTIME_LOOP_TPL_ID", length = 100)
	public String getOvertimeLoopTplId() {
		return this.overtimeLoopTplId;
	}

	public void setOvertimeLoopTplId(String overtimeLoopTplId) {
		this.overtimeLoopTplId = overtimeLoopTplId;
	}
	/**
	 * Likewise not persisted, unlike overtimeLoopTplId just above.
	 */
	@Transient
	public String getOvertimeLoopNotifyPeople() {
		return this.overtimeLoopNotifyPeople;
	}

	public void setOvertimeLoopNotifyPeople(String overtimeLoopNotifyPeople) {
		this.overtimeLoopNotifyPeople = overtimeLoopNotifyPeople;
	}

	/**
	 * Each loop timing is stored as a nullable whole number plus a separate text unit column;
	 * nothing here converts between units.
	 */
	@Column(name = "LOOP_START_TIME_SPAN", precision = 8, scale = 0)
	public Integer getLoopStartTimeSpan() {
		return this.loopStartTimeSpan;
	}

	public void setLoopStartTimeSpan(Integer loopStartTimeSpan) {
		this.loopStartTimeSpan = loopStartTimeSpan;
	}

	@Column(name = "LOOP_START_TIME_UNIT", length = 50)
	public String getLoopStartTimeUnit() {
		return this.loopStartTimeUnit;
	}

	public void setLoopStartTimeUnit(String loopStartTimeUnit) {
		this.loopStartTimeUnit = loopStartTimeUnit;
	}

	@Column(name = "LOOP_TIME_SPAN", precision = 8, scale = 0)
	public Integer getLoopTimeSpan() {
		return this.loopTimeSpan;
	}

	public void setLoopTimeSpan(Integer loopTimeSpan) {
		this.loopTimeSpan = loopTimeSpan;
	}

	@Column(name = "LOOP_TIME_UNIT", length = 50)
	public String getLoopTimeUnit() {
		return this.loopTimeUnit;
	}

	public void setLoopTimeUnit(String loopTimeUnit) {
		this.loopTimeUnit = loopTimeUnit;
	}

	@Column(name = "OVERTIME_NOTIFY_EVENT", length = 2000)
	public String getOvertimeNotifyEvent() {
		return this.overtimeNotifyEvent;
	}

	public void setOvertimeNotifyEvent(String overtimeNotifyEvent) {
		this.overtimeNotifyEvent = overtimeNotifyEvent;
	}

	@Column(name = "LOOP_NOTIFY_EVENT", length = 2000)
	public String getLoopNotifyEvent() {
		return this.loopNotifyEvent;
	}

	public void setLoopNotifyEvent(String loopNotifyEvent) {
		this.loopNotifyEvent = loopNotifyEvent;
	}

	@Column(name = "CREATOR_REMIND_TPL_ID", length = 100)
	public String getCreatorRemindTplId() {
		return this.creatorRemindTplId;
	}

	public void setCreatorRemindTplId(String creatorRemindTplId) {
		this.creatorRemindTplId = creatorRemindTplId;
	}
	
	@Column(name = "INSTANCE_END_EVENT", length = 2000)
	public String getInstanceEndEvent() {
		return instanceEndEvent;
	}

	public void setInstanceEndEvent(String instanceEndEvent) {
		this.instanceEndEvent = instanceEndEvent;
	}
	
	@Transient
	public Map<String, String> getOvertimeNotifyPeopleMap() {
		return overtimeNotifyPeopleMap;
	}

	public void setOvertimeNotifyPeopleMap(
			Map<String, String> overtimeNotifyPeopleMap) {
		this.overtimeNotifyPeopleMap = overtimeNotifyPeopleMap;
	}

	@Transient
	public Map<String, String> getOvertimeLoopNotifyPeopleMap() {
		return overtimeLoopNotifyPeopleMap;
	}

	public void setOvertimeLoopNotifyPeopleMap(
			Map<String, String> overtimeLoopNotifyPeopleMap) {
		this.overtimeLoopNotifyPeopleMap = overtimeLoopNotifyPeopleMap;
	}
	
	@Column(name = "REDO_WITH_TRANSFER", length = 50)
	public String getRedoWithTransfer() {
		return this.redoWithTransfer;
	}

	public void setRedoWithTransfer(String redoWithTransfer) {
		this.redoWithTransfer = redoWithTransfer;
	}
	
	@Column(name = "INSTANCE_START_EVENT", length = 2000)
	public String getInstanceStartEvent() {
		return instanceStartEvent;
	}

	public void setInstanceStartEvent(String instanceStartEvent) {
		this.instanceStartEvent = instanceStartEvent;
	}
	
	@Column(name = "OVER_SIGN_AUTHORIZE_AUDIT", length = 50)
	public String getOverSignAuthorizeAudit() {
		return this.overSignAuthorizeAudit;
	}

	public void setOverSignAuthorizeAudit(String overSignAuthorizeAudit) {
		this.overSignAuthorizeAudit = overSignAuthorizeAudit;
	}
	
	@Column(name = "TRANSFER_AUTHORIZE_AUDIT", length = 50)
	public String getTransferAuthorizeAudit() {
		return this.transferAuthorizeAudit;
	}

	public void setTransferAuthorizeAudit(String transferAuthorizeAudit) {
		this.transferAuthorizeAudit = transferAuthorizeAudit;
	}
	
	@Transient
	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	
	@Transient
	public String getUpdateByName() {
		return updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}
	
	@Column(name = "PUSH_MSG_EVENT", length = 2000)
	public String getPushMsgEvent() {
		return this.pushMsgEvent;
	}

	public void setPushMsgEvent(String pushMsgEvent) {
		this.pushMsgEvent = pushMsgEvent;
	}
	
	/**
	 * Stored as text of up to 50 characters; this class checks no allowed values.
	 */
	@Column(name = "SUB_BPD_SHOW_TYPE", length = 50)
	public String getSubBpdShowType() {
		return this.subBpdShowType;
	}

	public void setSubBpdShowType(String subBpdShowType) {
		this.subBpdShowType = subBpdShowType;
	}
}
