/*
 * Carries one pending-task push message as a serializable bean. It identifies the receiver by
 * employee number, the task and instance by id, and the related app and document, and adds display
 * text such as the document title, process name and task name, plus a map of document data. Every
 * field is set and read only through plain accessors. Nothing is validated or derived, so a sender
 * fills each field it needs before publishing.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;
import java.util.Map;

/**
 * 通过Redis发布的BPM待办任务推送消息
 */
public class BpmPubSubMsgVO implements Serializable {

	private String msgType; // 消息类型
	private String empNum; // 接收人工号
	private String taskId; // 任务ID
	private String instanceId; // 流程实例ID
	private String appId; // 应用ID
	private String documentId; // 文档ID
	private String docTitle; // 文档标题
	/**
	 * The values are typed as Object, so the receiving side has to know or check the type of each
	 * entry. For Java serialization of the message to succeed, every value must itself be
	 * serializable.
	 */
	private Map<String, Object> documentData; // 文档数据
	private String bpdName; // 流程名称
	private String taskName; // 任务名称

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getEmpNum() {
		return empNum;
	}

	public void setEmpNum(String empNum) {
		this.empNum = empNum;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getDocTitle() {
		return docTitle;
	}

	public void setDocTitle(String docTitle) {
		this.docTitle = docTitle;
	}

	public Map<String, Object> getDocumentData() {
		return documentData;
	}

	public void setDocumentData(Map<String, Object> documentData) {
		this.documentData = documentData;
	}

	public String getBpdName() {
		return bpdName;
	}

	public void setBpdName(String bpdName) {
		this.bpdName = bpdName;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

}
