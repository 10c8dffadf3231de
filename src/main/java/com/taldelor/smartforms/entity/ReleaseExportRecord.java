/*
 * Maps RELEASE_EXPORT_RECORD, one row per release or export. A row holds the release name, tag,
 * description and type; the form and application it concerns; the ID lists of the application's
 * subforms, private scripts, data views and process snapshots; the shared script, style and
 * subform IDs; a large export payload; and audit columns. With @Id on releaseId, JPA uses field
 * access, so the field annotations drive the mapping. Each ID list is a single string column, and
 * this class neither splits nor joins the IDs.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 发布导出记录 RELEASE_EXPORT_RECORD
 */
@Entity
@Table(name = "RELEASE_EXPORT_RECORD")
public class ReleaseExportRecord {

    /**
     * 发布记录ID
     */
    @Id
    @Column(name = "RELEASE_ID", unique = true, nullable = false, length = 100)
    private String releaseId;
    /**
     * 发布描述
     */
    @Column(name = "RELEASE_DESCRIBE", length = 500)
    private String releaseDescribe;
    /**
     * 发布标签
     */
    @Column(name = "RELEASE_TAG", length = 250)
    private String releaseTag;
    /**
     * 发布名称
     */
    @Column(name = "RELEASE_NAME", length = 100)
    private String releaseName;
    /**
     * 表单名称
     */
    @Column(name = "FORM_NAME", length = 100)
    private String formName;
    /**
     * 发布类型
     */
    @Column(name = "RELEASE_TYPE", length = 20)
    private String releaseType;

    /**
     * 应用名称
     */
    @Column(name = "APP_NAME", length = 100)
    private String appName;
    /**
     * 应用ID
     */
    @Column(name = "APP_ID", length = 100)
    private String appId;
    /**
     * 应用子表单IDS
     */
    @Column(name = "APP_SUBFORM", length = 200)
    private String appSubForm;

    /**
     * 应用私有脚本IDS
     */
    @Column(name = "APP_SCRIPTLIB", length = 200)
    private String appScriptLib;

    /**
     * 应用数据视图IDS
     */
    @Column(name = "APP_DATAVIEW", length = 200)
    private String appDataView;

    /**
     * 应用的流程SnapshotCodes
     */
    @Column(name = "PROCESS_SNAPSHOT_CODE", length = 200)
    private String processSnapshotCode;

    /**
     * 应用的流程Snapshots
     */
    @Column(name = "PROCESS_SNAPSHOT", length = 200)
    private String processSnapshot;

    /**
     * 共享脚本库IDS
     */
    @Column(name = "SHARE_SCRIPTLIB", length = 200)
    private String shareScriptLib;

    /**
     * 共享样式IDS
     */
    @Column(name = "SHARE_STYLELIB", length = 200)
    private String shareStyleLib;

    /**
     * 共享子表单
     */
    @Column(name = "SHARE_SUBFORM", length = 200)
    private String ShareSubForm;


    /**
     * 导出信息
     */
    @Column(name = "EXPORT_INFO", columnDefinition = "CLOB")
    private String exportInfo;

    /**
     * 创建时间
     */
    @Column(name = "CREATE_TIME", length = 7)
    private Timestamp createTime;
    /**
     * 创建人
     */
    @Column(name = "CREATOR", length = 100)
    private String creator;
    /**
     * 更新时间
     */
    @Column(name = "UPDATE_TIME", length = 7)
    private Timestamp updateTime;
    /**
     * 当前更新用户：
     */
    @Column(name = "UPDATE_BY", length = 100)
    private String updateBy;
    /**
     * releaseType is a free string of up to 20 characters, and this class does not restrict its
     * values.
     */
    public String getReleaseType() {
        return releaseType;
    }

    public void setReleaseType(String releaseType) {
        this.releaseType = releaseType;
    }
    /**
     * releaseId is the primary key and has no generator, so a caller must assign a unique value
     * before the record is persisted.
     */
    public String getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    public String getReleaseDescribe() {
        return releaseDescribe;
    }

    public void setReleaseDescribe(String releaseDescribe) {
        this.releaseDescribe = releaseDescribe;
    }

    public String getReleaseTag() {
        return releaseTag;
    }

    public void setReleaseTag(String releaseTag) {
        this.releaseTag = releaseTag;
    }

    public String getReleaseName() {
        return releaseName;
    }

    public void setReleaseName(String releaseName) {
        this.releaseName = releaseName;
    }

    /**
     * Neither timestamp is set here, so callers fill both audit times. length = 7 has no effect on
     * these columns, since JPA applies length only to string columns.
     */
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

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The application ID-list columns (subforms, private scripts, data views) and the process
     * snapshot columns are each 200 characters long. That bounds how many IDs one record can hold,
     * and the bound is enforced by the database rather than by these setters.
     */
    public String getAppSubForm() {
        return appSubForm;
    }

    public void setAppSubForm(String appSubForm) {
        this.appSubForm = appSubForm;
    }

    public String getAppScriptLib() {
        return appScriptLib;
    }

    public void setAppScriptLib(String appScriptLib) {
        this.appScriptLib = appScriptLib;
    }

    public String getAppDataView() {
        return appDataView;
    }

    public void setAppDataView(String appDataView) {
        this.appDataView = appDataView;
    }

    /**
     * processSnapshotCode and processSnapshot are separate columns, and nothing here links their
     * contents. Keeping them in step when the snapshot list changes is up to the caller.
     */
    public String getProcessSnapshotCode() {
        return processSnapshotCode;
    }

    public void setProcessSnapshotCode(String processSnapshotCode) {
        this.processSnapshotCode = processSnapshotCode;
    }

    public String getProcessSnapshot() {
        return processSnapshot;
    }

    public void setProcessSnapshot(String processSnapshot) {
        this.processSnapshot = processSnapshot;
    }

    public String getShareScriptLib() {
        return shareScriptLib;
    }

    public void setShareScriptLib(String shareScriptLib) {
        this.shareScriptLib = shareScriptLib;
    }

    public String getShareStyleLib() {
        return shareStyleLib;
    }

    public void setShareStyleLib(String shareStyleLib) {
        this.shareStyleLib = shareStyleLib;
    }

    /**
     * The backing field is named ShareSubForm with a capital S. Under field access that field name
     * is the persistent attribute name, so JPQL queries must use ShareSubForm rather than
     * shareSubForm.
     */
    public String getShareSubForm() {
        return ShareSubForm;
    }

    /**
     * The parameter name differs from the field only in case, so the assignment needs no this
     * qualifier.
     */
    public void setShareSubForm(String shareSubForm) {
        ShareSubForm = shareSubForm;
    }

    /**
     * exportInfo is mapped with columnDefinition CLOB, so the generated schema uses a CLOB column
     * and the value is not held to the 255-character string default.
     */
    public String getExportInfo() {
        return exportInfo;
    }

    public void setExportInfo(String exportInfo) {
        this.exportInfo = exportInfo;
    }
}
