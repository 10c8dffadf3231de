/*
 * Maps one row of BPM_ACTIVITY_BIZ_PANEL to a JPA entity with field access, tying ACTIVITY_ID to
 * BIZ_PANEL_ID and a BIZ_MODE string. All four columns are bare strings with no relationship
 * mapping, so any lookup of the activity or panel by id happens outside this class.
 */
package com.taldelor.smartforms.entity.bpm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "BPM_ACTIVITY_BIZ_PANEL")
public class BpmActivityBizPanel {
    /**
     * No generator is declared, so the caller must set this key before the entity is persisted.
     */
    @Id
    @Column(name = "ACTIVITY_BIZ_ID", unique = true, nullable = false, length = 100)
    private String activityBizId;

    @Column(name = "BIZ_PANEL_ID", length = 100)
    private String bizpanelId;

    @Column(name = "BIZ_MODE", length = 50)
    private String bizMode;

    @Column(name = "ACTIVITY_ID", length = 100)
    private String activityId;

    public String getActivityBizId() {
        return activityBizId;
    }

    public void setActivityBizId(String activityBizId) {
        this.activityBizId = activityBizId;
    }

    public String getBizpanelId() {
        return bizpanelId;
    }

    public void setBizpanelId(String bizpanelId) {
        this.bizpanelId = bizpanelId;
    }

    public String getBizMode() {
        return bizMode;
    }

    public void setBizMode(String bizMode) {
        this.bizMode = bizMode;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
