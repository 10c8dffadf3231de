/*
 * Maps one row of DET_BIZ_PANEL_OWNER through JPA annotations. Each row ties a string key to
 * application, form and panel ids, an owner role value and creation and update audit fields. Five
 * further fields carry names and a record string for callers to fill in; they are never stored.
 * Instances compare and hash by panel id, not by the primary key.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "DET_BIZ_PANEL_OWNER")
public class DetBizPanelOwner implements Serializable {
    /**
     * Primary key: a required, unique string of at most 100 characters, which is what JPA uses to
     * find, update and merge rows.
     */
    @Id
    @Column(name = "BIZFLD_ID", unique = true, nullable = false, length = 100)
    private String bizfldId;
    @Column(name = "BIZ_PANEL_ID", length = 100)
    private String bizpanelId;
    @Column(name = "APP_ID", length = 100)
    private String appId;
    @Column(name = "FORM_ID", length = 100)
    private String formId;
    /**
     * Owner role column allows up to 3000 characters, far wider than the 100-character id columns,
     * so it can hold a much longer value.
     */
    @Column(name = "OWNER_ROLE", length = 3000)
    private String ownerRole;
    @Column(name = "CREATE_TIME", length = 7)
    private Timestamp createTime;
    @Column(name = "CREATOR", length = 100)
    private String creator;
    @Column(name = "UPDATE_TIME", length = 7)
    private Timestamp updateTime;
    @Column(name = "UPDATE_BY", length = 100)
    private String updateBy;
    /**
     * Every field from here to the end of the field list is transient. JPA neither reads nor
     * writes them, so after a load they stay null until a caller sets them.
     */
    @Transient
    private String bizFieldDescr;
    @Transient
    private String appName;
    @Transient
    private String formName;
    @Transient
    private String panelName;
    @Transient
    private String authorizedrecord;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getPanelName() {
        return panelName;
    }

    public void setPanelName(String panelName) {
        this.panelName = panelName;
    }

    public String getAuthorizedrecord() {
        return authorizedrecord;
    }

    public void setAuthorizedrecord(String authorizedrecord) {
        this.authorizedrecord = authorizedrecord;
    }

    public String getBizfldId() {
        return bizfldId;
    }

    public void setBizfldId(String bizfldId) {
        this.bizfldId = bizfldId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getOwnerRole() {
        return ownerRole;
    }

    public void setOwnerRole(String ownerRole) {
        this.ownerRole = ownerRole;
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

    public String getBizFieldDescr() {
        return bizFieldDescr;
    }

    public void setBizFieldDescr(String bizFieldDescr) {
        this.bizFieldDescr = bizFieldDescr;
    }

    public String getBizpanelId() {
        return bizpanelId;
    }

    public void setBizpanelId(String bizpanelId) {
        this.bizpanelId = bizpanelId;
    }

    /**
     * Two distinct instances are equal only when this one's bizpanelId is non-null and equal to
     * the other's. bizfldId and all other fields are ignored, so rows with different primary keys
     * but the same panel id count as equal. Two instances whose panel ids are both null are
     * unequal, though each still equals itself through the identity check.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DetBizPanelOwner)) return false;
        DetBizPanelOwner s = (DetBizPanelOwner) obj;
        if (this.bizpanelId != null && this.bizpanelId.equals(s.bizpanelId)) return true;
        else return false;
    }

    /**
     * The hash comes only from bizpanelId, and is 0 when it is null, matching equals so that
     * instances equal by panel id fall in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return this.bizpanelId == null ? 0 : this.bizpanelId.hashCode();
    }
}
