/*
 * Maps BPM_ALLOW_RETAKE_ACTIVITY rows, each pairing ACTIVITY_ID with RETAKE_ACTIVITY_ID under a
 * string LIST_ID key, in the same shape as the reject-activity entity. The @Id on a getter makes
 * JPA use property access, so persisted state flows through the getters and setters.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "BPM_ALLOW_RETAKE_ACTIVITY")
public class BpmAllowRetakeActivity implements Serializable{
	
	private String listId;
	private String activityId;
    private BpmActivityMeta activityMeta;
	private String retakeActivityId;
    private BpmActivityMeta retakeActivityMeta;

    /**
     * The key has no generator, so the caller must assign it.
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

    /**
     * Neither meta property is mapped to a column, so loading a row leaves them null, and only the
     * setters populate them.
     */
    @Transient
    public BpmActivityMeta getActivityMeta() {
        return activityMeta;
    }

    public void setActivityMeta(BpmActivityMeta activityMeta) {
        this.activityMeta = activityMeta;
    }

	@Column(name = "RETAKE_ACTIVITY_ID", length = 100)
	public String getRetakeActivityId() {
		return retakeActivityId;
	}

	public void setRetakeActivityId(String retakeActivityId) {
		this.retakeActivityId = retakeActivityId;
	}

	@Transient
    public BpmActivityMeta getRetakeActivityMeta() {
        return retakeActivityMeta;
    }

    public void setRetakeActivityMeta(BpmActivityMeta retakeActivityMeta) {
        this.retakeActivityMeta = retakeActivityMeta;
    }



	
}
