/*
 * Maps one row of BPM_ACTIVITY_META, the per-activity settings of a process model, to a JPA entity
 * accessed through its getters. Each row belongs to one process record through a lazily fetched
 * many-to-one on WORKFLOW_ID, which both JSON libraries skip so that serializing an activity never
 * pulls in its process. Most settings are short strings stored as given, the default owners are an
 * XML document converted by a custom Hibernate type, and the transient properties are never
 * written to or read from the table.
 */
package com.taldelor.smartforms.entity.bpm;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;
import org.w3c.dom.Document;

/**
 * 流程活动环节元数据
 */
@Entity
@Table(name = "BPM_ACTIVITY_META")
public class BpmActivityMeta implements Serializable {

	// Fields

	private String activityId;
	private BpmProcessMeta bpmProcessMeta;	// 所属流程元数据
	private String snapshotUid;	// 流程快照记录ID（BpmProcessSnapshot.snapshotId）
	private String snapshotId;	// BPM快照ID
	private String bpdId;
	private String activityBpdId;
	private String activityName;
	private String activityAltName;
	private String activityGroupName;
	private String type;	// activity/gateway/event...
	private String activityType;
	private String bpmTaskType;
	private String activityTo;	// 后续环节，逗号分隔
	private String parentActivityBpdId;
	private String externalID;
	private String loopType;
	private String miOrder;
	private String handleSignType;
	private String poId;
	private Integer deepLevel;
	private Integer sortNum;
	private String stepId;
	private Integer submitManCount;
	private String limitCandidate;
	private String assignVarName;
	private String signCountVarName;
	private String routeVarName;
	private Document defaultOwners;	// 缺省处理人
	private String defaultOwnerType;
	private String defaultOwnersName;
	private String allowReject;
	private String allowRollback;
	private String allowTransfer;
	private String allowOversign;
	private String allowPassby;
	private String allowCancel;
	private String autoCommit;
	private String noteType;
	private String rollbackGroupStrategy;
	private String rollbackListFilterCls;
	private String queryCommitTaskEventCls;
	private String commitTaskEventCls;
	private String defaultPassBy;	// enabled/disabled
	private String emailNotification;	// enabled/disabled
	private String overtimeTemplateId;
	private String overtimeLoopTplId;
	private String overtimeNotifyPeople;
	private String overtimeLoopNotifyPeople;
	private Map<String, String> informed;	// 导出/导入用：流程抄阅配置
	private BpmEmailNotification bpmEmailNotification;	// 导出/导入用：邮件通知配置
	private List<BpmActivityBizPanel> bpmActivityBizPanel;	// 导出/导入用：环节业务面板
	private String creator;
	private Timestamp createTime;
	private String updateBy;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "ACTIVITY_ID", unique = true, nullable = false, length = 100)
	public String getActivityId() {
		return this.activityId;
	}

	/**
	 * Assigned key with no generator; it must be unique, non-null and set before saving.
	 */
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	/**
	 * The process link is fetched lazily, so reading it outside an open session can raise a
	 * lazy-initialization error; the Jackson and fastjson annotations keep it out of JSON output,
	 * and Jackson also ignores it when reading JSON.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "WORKFLOW_ID")
	public BpmProcessMeta getBpmProcessMeta() {
		return this.bpmProcessMeta;
	}

	/**
	 * This side owns the join column, so setting the process changes WORKFLOW_ID on the next
	 * flush.
	 */
	public void setBpmProcessMeta(BpmProcessMeta bpmProcessMeta) {
		this.bpmProcessMeta = bpmProcessMeta;
	}

	/**
	 * SNAPSHOT_UID and SNAPSHOT_ID are separate string columns; neither is a mapped association,
	 * so no related object is loaded for either.
	 */
	@Column(name = "SNAPSHOT_UID", length = 100)
	public String getSnapshotUid() {
		return this.snapshotUid;
	}

	public void setSnapshotUid(String snapshotUid) {
		this.snapshotUid = snapshotUid;
	}

	@Column(name = "SNAPSHOT_ID", length = 100)
	public String getSnapshotId() {
		return this.snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	@Column(name = "BPD_ID", length = 100)
	public String getBpdId() {
		return this.bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	@Column(name = "ACTIVITY_BPD_ID", length = 100)
	public String getActivityBpdId() {
		return this.activityBpdId;
	}

	public void setActivityBpdId(String activityBpdId) {
		this.activityBpdId = activityBpdId;
	}

	@Column(name = "ACTIVITY_NAME", length = 500)
	public String getActivityName() {
		return this.activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	@Column(name = "ACTIVITY_ALT_NAME", length = 500)
	public String getActivityAltName() {
		return this.activityAltName;
	}

	public void setActivityAltName(String activityAltName) {
		this.activityAltName = activityAltName;
	}

	@Column(name = "ACTIVITY_GROUP_NAME", length = 200)
	public String getActivityGroupName() {
		return this.activityGroupName;
	}

	public void setActivityGroupName(String activityGroupName) {
		this.activityGroupName = activityGroupName;
	}

	/**
	 * TYPE is a 50-character kind string, separate from the 100-character activity type and task
	 * type below; the entity keeps the three independent and never derives one from another.
	 */
	@Column(name = "TYPE", length = 50)
	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "ACTIVITY_TYPE", length = 100)
	public String getActivityType() {
		return this.activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	@Column(name = "BPM_TASK_TYPE", length = 100)
	public String getBpmTaskType() {
		return this.bpmTaskType;
	}

	public void setBpmTaskType(String bpmTaskType) {
		this.bpmTaskType = bpmTaskType;
	}

	/**
	 * Stored as one string of up to 2000 characters rather than a mapped collection, so successors
	 * are not separate rows and changing one means rewriting the whole value.
	 */
	@Column(name = "ACTIVITY_TO", length = 2000)
	public String getActivityTo() {
		return this.activityTo;
	}

	public void setActivityTo(String activityTo) {
		this.activityTo = activityTo;
	}

	/**
	 * Held as a plain string with no mapped association, so no parent entity is loaded with the
	 * activity.
	 */
	@Column(name = "PARENT_ACTIVITY_BPD_ID", length = 100)
	public String getParentActivityBpdId() {
		return this.parentActivityBpdId;
	}

	public void setParentActivityBpdId(String parentActivityBpdId) {
		this.parentActivityBpdId = parentActivityBpdId;
	}

	/**
	 * The getter's capital ID makes the persistent property name externalID, and HQL or criteria
	 * queries must spell it that way.
	 */
	@Column(name = "EXTERNAL_ID", length = 100)
	public String getExternalID() {
		return this.externalID;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

	@Column(name = "LOOP_TYPE", length = 100)
	public String getLoopType() {
		return this.loopType;
	}

	public void setLoopType(String loopType) {
		this.loopType = loopType;
	}

	@Column(name = "MI_ORDER", length = 100)
	public String getMiOrder() {
		return this.miOrder;
	}

	public void setMiOrder(String miOrder) {
		this.miOrder = miOrder;
	}

	@Column(name = "HANDLE_SIGN_TYPE", length = 50)
	public String getHandleSignType() {
		return this.handleSignType;
	}

	public void setHandleSignType(String handleSignType) {
		this.handleSignType = handleSignType;
	}

	@Column(name = "PO_ID", length = 100)
	public String getPoId() {
		return this.poId;
	}

	public void setPoId(String poId) {
		this.poId = poId;
	}

	/**
	 * Integer wrappers, unlike primitives, let DEEP_LEVEL, SORT_NUM and SUBMIT_MAN_COUNT load as
	 * null when the column is empty, so any caller that unboxes them must check for null first;
	 * precision 8 and scale 0 describe a whole number of up to eight digits when the schema is
	 * generated.
	 */
	@Column(name = "DEEP_LEVEL", precision = 8, scale = 0)
	public Integer getDeepLevel() {
		return this.deepLevel;
	}

	public void setDeepLevel(Integer deepLevel) {
		this.deepLevel = deepLevel;
	}

	@Column(name = "SORT_NUM", precision = 8, scale = 0)
	public Integer getSortNum() {
		return this.sortNum;
	}

	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
	}

	@Column(name = "STEP_ID", length = 100)
	public String getStepId() {
		return this.stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	@Column(name = "SUBMIT_MAN_COUNT", precision = 8, scale = 0)
	public Integer getSubmitManCount() {
		return this.submitManCount;
	}

	public void setSubmitManCount(Integer submitManCount) {
		this.submitManCount = submitManCount;
	}

	@Column(name = "LIMIT_CANDIDATE", length = 50)
	public String getLimitCandidate() {
		return this.limitCandidate;
	}

	public void setLimitCandidate(String limitCandidate) {
		this.limitCandidate = limitCandidate;
	}

	@Column(name = "ASSIGN_VAR_NAME", length = 200)
	public String getAssignVarName() {
		return this.assignVarName;
	}

	public void setAssignVarName(String assignVarName) {
		this.assignVarName = assignVarName;
	}

	@Column(name = "SIGN_COUNT_VAR_NAME", length = 200)
	public String getSignCountVarName() {
		return this.signCountVarName;
	}

	public void setSignCountVarName(String signCountVarName) {
		this.signCountVarName = signCountVarName;
	}

	/**
	 * Allows 2000 characters, ten times the 200 of the two columns above.
	 */
	@Column(name = "ROUTE_VAR_NAME", length = 2000)
	public String getRouteVarName() {
		return this.routeVarName;
	}

	public void setRouteVarName(String routeVarName) {
		this.routeVarName = routeVarName;
	}

	/**
	 * Kept as an org.w3c.dom.Document and converted to and from the XMLTYPE column by the custom
	 * Hibernate type named here, so that class must be on the classpath when mappings are built;
	 * the column definition also ties generated schema to a database that has an XMLTYPE type.
	 */
	@Type(type = "com.taldelor.smartforms.hiextype.OracleXmlType")
	@Column(name = "DEFAULT_OWNERS", columnDefinition = "XMLTYPE")
	public Document getDefaultOwners() {
		return this.defaultOwners;
	}

	public void setDefaultOwners(Document defaultOwners) {
		this.defaultOwners = defaultOwners;
	}

	@Column(name = "DEFAULT_OWNER_TYPE", length = 50)
	public String getDefaultOwnerType() {
		return this.defaultOwnerType;
	}

	public void setDefaultOwnerType(String defaultOwnerType) {
		this.defaultOwnerType = defaultOwnerType;
	}

	/**
	 * Not persisted: a loaded activity has a null owner display name until code fills it, and the
	 * value is lost when the entity is reloaded.
	 */
	@Transient
	public String getDefaultOwnersName() {
		return this.defaultOwnersName;
	}

	public void setDefaultOwnersName(String defaultOwnersName) {
		this.defaultOwnersName = defaultOwnersName;
	}

	/**
	 * Like the other allow flags, stored as a 50-character string rather than a boolean, so an
	 * unset flag loads as null, which is distinct from any explicit value.
	 */
	@Column(name = "ALLOW_REJECT", length = 50)
	public String getAllowReject() {
		return this.allowReject;
	}

	public void setAllowReject(String allowReject) {
		this.allowReject = allowReject;
	}

	@Column(name = "ALLOW_ROLLBACK", length = 50)
	public String getAllowRollback() {
		return this.allowRollback;
	}

	public void setAllowRollback(String allowRollback) {
		this.allowRollback = allowRollback;
	}

	@Column(name = "ALLOW_TRANSFER", length = 50)
	public String getAllowTransfer() {
		return this.allowTransfer;
	}

	public void setAllowTransfer(String allowTransfer) {
		this.allowTransfer = allowTransfer;
	}

	@Column(name = "ALLOW_OVERSIGN", length = 50)
	public String getAllowOversign() {
		return this.allowOversign;
	}

	public void setAllowOversign(String allowOversign) {
		this.allowOversign = allowOversign;
	}

	@Column(name = "ALLOW_PASSBY", length = 50)
	public String getAllowPassby() {
		return this.allowPassby;
	}

	public void setAllowPassby(String allowPassby) {
		this.allowPassby = allowPassby;
	}

	@Column(name = "ALLOW_CANCEL", length = 50)
	public String getAllowCancel() {
		return this.allowCancel;
	}

	public void setAllowCancel(String allowCancel) {
		this.allowCancel = allowCancel;
	}

	@Column(name = "AUTO_COMMIT", length = 50)
	public String getAutoCommit() {
		return this.autoCommit;
	}

	public void setAutoCommit(String autoCommit) {
		this.autoCommit = autoCommit;
	}

	@Column(name = "NOTE_TYPE", length = 50)
	public String getNoteType() {
		return this.noteType;
	}

	public void setNoteType(String noteType) {
		this.noteType = noteType;
	}

	@Column(name = "ROLLBACK_GROUP_STRATEGY", length = 50)
	public String getRollbackGroupStrategy() {
		return this.rollbackGroupStrategy;
	}

	public void setRollbackGroupStrategy(String rollbackGroupStrategy) {
		this.rollbackGroupStrategy = rollbackGroupStrategy;
	}

	/**
	 * This and the two event columns below hold up to 500 characters of text each; the entity only
	 * stores them and loads no class from them.
	 */
	@Column(name = "ROLLBACK_LIST_FILTER_CLS", length = 500)
	public String getRollbackListFilterCls() {
		return this.rollbackListFilterCls;
	}

	public void setRollbackListFilterCls(String rollbackListFilterCls) {
		this.rollbackListFilterCls = rollbackListFilterCls;
	}

	@Column(name = "QUERY_COMMIT_TASK_EVENT_CLS", length = 500)
	public String getQueryCommitTaskEventCls() {
		return this.queryCommitTaskEventCls;
	}

	public void setQueryCommitTaskEventCls(String queryCommitTaskEventCls) {
		this.queryCommitTaskEventCls = queryCommitTaskEventCls;
	}

	@Column(name = "COMMIT_TASK_EVENT_CLS", length = 500)
	public String getCommitTaskEventCls() {
		return this.commitTaskEventCls;
	}

	public void setCommitTaskEventCls(String commitTaskEventCls) {
		this.commitTaskEventCls = commitTaskEventCls;
	}

	/**
	 * No association links this flag to default pass-by rows, so changing it adds or removes none
	 * of them.
	 */
	@Column(name = "DEFAULT_PASS_BY", length = 50)
	public String getDefaultPassBy() {
		return this.defaultPassBy;
	}

	public void setDefaultPassBy(String defaultPassBy) {
		this.defaultPassBy = defaultPassBy;
	}

	/**
	 * Stored as text; a value other than the two listed words is kept as given.
	 */
	@Column(name = "EMAIL_NOTIFICATION", length = 50)
	public String getEmailNotification() {
		return this.emailNotification;
	}

	public void setEmailNotification(String emailNotification) {
		this.emailNotification = emailNotification;
	}

	/**
	 * Only the template ids are persisted; the notify-people values below are transient, so they
	 * are empty after a load and are not saved with the activity.
	 */
	@Column(name = "OVERTIME_TEMPLATE_ID", length = 100)
	public String getOvertimeTemplateId() {
		return this.overtimeTemplateId;
	}

	public void setOvertimeTemplateId(String overtimeTemplateId) {
		this.overtimeTemplateId = overtimeTemplateId;
	}

	@Column(name = "OVERTIME_LOOP_TPL_ID", length = 100)
	public String getOvertimeLoopTplId() {
		return this.overtimeLoopTplId;
	}

	public void setOvertimeLoopTplId(String overtimeLoopTplId) {
		this.overtimeLoopTplId = overtimeLoopTplId;
	}

	@Transient
	public String getOvertimeNotifyPeople() {
		return this.overtimeNotifyPeople;
	}

	public void setOvertimeNotifyPeople(String overtimeNotifyPeople) {
		this.overtimeNotifyPeople = overtimeNotifyPeople;
	}

	@Transient
	public String getOvertimeLoopNotifyPeople() {
		return this.overtimeLoopNotifyPeople;
	}

	public void setOvertimeLoopNotifyPeople(String overtimeLoopNotifyPeople) {
		this.overtimeLoopNotifyPeople = overtimeLoopNotifyPeople;
	}

	/**
	 * Transient, like the two properties below, so the map, the email settings and the panel list
	 * are never loaded with the activity and are dropped on save; a freshly loaded activity has
	 * null here, not an empty map.
	 */
	@Transient
	public Map<String, String> getInformed() {
		return this.informed;
	}

	public void setInformed(Map<String, String> informed) {
		this.informed = informed;
	}

	@Transient
	public BpmEmailNotification getBpmEmailNotification() {
		return this.bpmEmailNotification;
	}

	public void setBpmEmailNotification(BpmEmailNotification bpmEmailNotification) {
		this.bpmEmailNotification = bpmEmailNotification;
	}

	/**
	 * Returns the held list itself, not a copy, and the setter keeps the caller's list, so changes
	 * made through either reference show in the entity.
	 */
	@Transient
	public List<BpmActivityBizPanel> getBpmActivityBizPanel() {
		return this.bpmActivityBizPanel;
	}

	public void setBpmActivityBizPanel(List<BpmActivityBizPanel> bpmActivityBizPanel) {
		this.bpmActivityBizPanel = bpmActivityBizPanel;
	}

	/**
	 * The entity stamps none of the four audit properties itself; they hold whatever the setters
	 * last received.
	 */
	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * JPA length counts only for string columns, so 7 does not size this timestamp.
	 */
	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
