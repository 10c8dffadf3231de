/*
 * Maps BPM_ALLOW_REJECT_ACTIVITY rows, each pairing ACTIVITY_ID with REJECT_ACTIVITY_ID under a
 * string LIST_ID key. Because @Id sits on a getter, JPA uses property access here, so it reads and
 * writes state through the getter and setter pairs rather than the fields.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "BPM_ALLOW_REJECT_ACTIVITY")
public class BpmAllowRejectActivity implements Serializable {

	private String listId;
	private String activityId;
	private BpmActivityMeta activityMeta;
	private String rejectActivityId;
	private BpmActivityMeta rejectActivityMeta;

	/**
	 * No generator is declared, so callers assign the key before persisting.
	 */
	@Id
	@Column(name = "LIST_ID", unique = true, nullable = false, length = 100)
	public String getListId() {
		return this.listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	@Column(name = "ACTIVITY_ID", length = 100)
	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	@Transient
	public BpmActivityMeta getActivityMeta() {
		return activityMeta;
	}

	public void setActivityMeta(BpmActivityMeta activityMeta) {
		this.activityMeta = activityMeta;
	}

	@Transient
	public BpmActivityMeta getRejectActivityMeta() {
		return rejectActivityMeta;
	}

	public void setRejectActivityMeta(BpmActivityMeta rejectActivityMeta) {
		this.rejectActivityMeta = rejectActivityMeta;
	}

	@Column(name = "REJECT_ACTIVITY_ID", length = 100)
	public String getRejectActivityId() {
		return rejectActivityId;
	}

	public void setRejectActivityId(String rejectActivityId) {
		this.rejectActivityId = rejectActivityId;
	}

}
