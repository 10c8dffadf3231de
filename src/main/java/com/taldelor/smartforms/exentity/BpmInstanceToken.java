/*
 * Plain holder for one token of a process instance: the instance and activity it belongs to, its
 * own id, its root and parent token ids, the activity name and a map of task ids, with no logic
 * beyond getters and setters.
 */
package com.taldelor.smartforms.exentity;

import java.util.Map;

public class BpmInstanceToken {

	private String instanceId;
	private String activityBpdId;
	private String tokenId;
	/**
	 * The getter returns and the setter stores this same map reference, so changes a caller makes
	 * to the map show through.
	 */
	private Map<String, String> taskIds;
	private String activityName;
	private String rootTokenId;
	private String parentTokenId;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getActivityBpdId() {
		return activityBpdId;
	}

	public void setActivityBpdId(String activityBpdId) {
		this.activityBpdId = activityBpdId;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getRootTokenId() {
		return rootTokenId;
	}

	public void setRootTokenId(String rootTokenId) {
		this.rootTokenId = rootTokenId;
	}

	public Map<String, String> getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(Map<String, String> taskIds) {
		this.taskIds = taskIds;
	}

	public String getParentTokenId() {
		return parentTokenId;
	}

	public void setParentTokenId(String parentTokenId) {
		this.parentTokenId = parentTokenId;
	}

}
