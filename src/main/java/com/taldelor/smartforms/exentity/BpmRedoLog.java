/*
 * Carries one redo-log entry for a process instance. Each entry pairs the instance comment's
 * author and time, kept as text, with the local action type, note, operator and time, and adds the
 * document and task ids and the submitted pubBo JSON. The accessors do no conversion. The
 * Timestamp and its formatted string are filled in separately, so callers keep the two in step.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 流程实例重做日志（来自BPM实例的comments）
 */
public class BpmRedoLog implements Serializable {

	private String instanceId; // 流程实例ID
	private String bpmWho; // BPM评论人
	/**
	 * The comment time is kept as the raw string received, with no parsing here. Sorting it
	 * compares text.
	 */
	private String bpmCreateTime; // BPM评论时间
	private String actionType; // 操作类型
	private String note; // 处理意见
	private String creator; // 操作人
	private Timestamp createTime; // 操作时间
	/**
	 * Nothing here derives this from createTime. Setting one leaves the other unchanged, so each
	 * must be set on its own, for example to a value like "2020-01-01 08:00:00" in the pattern
	 * noted.
	 */
	private String createTimeStr; // 操作时间（yyyy-MM-dd HH:mm:ss）
	private String documentId; // 文档ID
	private String taskId; // 任务ID
	/**
	 * This holds the pubBo as serialized JSON text. The class never parses it back into a business
	 * object.
	 */
	private String pubBo; // 提交的pubBo（JSON）

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getBpmWho() {
		return bpmWho;
	}

	public void setBpmWho(String bpmWho) {
		this.bpmWho = bpmWho;
	}

	public String getBpmCreateTime() {
		return bpmCreateTime;
	}

	public void setBpmCreateTime(String bpmCreateTime) {
		this.bpmCreateTime = bpmCreateTime;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
	}

	public void setCreateTimeStr(String createTimeStr) {
		this.createTimeStr = createTimeStr;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getPubBo() {
		return pubBo;
	}

	public void setPubBo(String pubBo) {
		this.pubBo = pubBo;
	}

}
