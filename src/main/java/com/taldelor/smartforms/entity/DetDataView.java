/*
 * Maps one data view of an application to table DET_DATA_VIEW. Because @Id is on getViewId, the
 * provider uses property access and reads and writes state through the getters and setters, so
 * every mapping annotation must stay on a getter. Each view belongs to a DatApplication through
 * APP_ID and owns DetViewColumn rows that cascade with it and load in order. creatorName and
 * updateByName are transient and sit alongside the stored creator and updateBy.
 */
package com.taldelor.smartforms.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.OrderBy;

/**
 * DetDataView entity.
 */
@Entity
@Table(name = "DET_DATA_VIEW",
        indexes = {@Index(columnList = "APP_ID", unique = false)}
)
public class DetDataView implements Serializable {

    // These fields carry no mapping annotations and are reached only through the annotated
    // getters.
    private String viewId;
    private DatApplication datApplication;
    private String viewName;
    private String viewTitle;
    private String queryFilter;
    private Timestamp createTime;
    private String creator;
    private String creatorName;
    private Timestamp updateTime;
    private String updateBy;
    private String updateByName;
    private String description;
    private String viewHead;
    private String pageSize;
    // Starts as an empty set, so a new view can add columns without a null check. The full
    // constructor stores whatever set it receives, including null.
    private Set<DetViewColumn> detViewColumns = new HashSet<>(0);
    // Holds nine column names as a static constant, so it is never part of a view's persisted
    // state.
    @javax.persistence.Transient
    public final static String[] DEFAULT_FIELDS = {"DOCUMENT_ID", "FORM_NAME", "PARENT_DOCUMENT_ID", "CREATE_TIME", "CREATOR","UPDATE_TIME", "UPDATE_BY","APP_ID","DOCUMENT_STATUS"};

    // Constructors

    /**
     * default constructor
     */
    public DetDataView() {
    }

    /**
     * minimal constructor
     */
    public DetDataView(String viewId, DatApplication datApplication,
                       String viewName) {
        // Sets only the three properties whose columns are non-null (VIEW_ID, APP_ID, VIEW_NAME),
        // which is the minimum for an insert to succeed.
        this.viewId = viewId;
        this.datApplication = datApplication;
        this.viewName = viewName;
    }

    /**
     * full constructor
     */
    public DetDataView(String viewId, DatApplication datApplication,
                       String viewName, String viewTitle, String queryFilter, Timestamp createTime,
                       String creator, Timestamp updateTime, String updateBy,
                       Set<DetViewColumn> detViewColumns, String description, String viewHead, String pageSize) {
        // creatorName and updateByName are not parameters here, because they are transient and
        // never loaded from or written to the table.
        this.viewId = viewId;
        this.datApplication = datApplication;
        this.viewName = viewName;
        this.viewTitle = viewTitle;
        this.queryFilter = queryFilter;
        this.createTime = createTime;
        this.creator = creator;
        this.updateTime = updateTime;
        this.updateBy = updateBy;
        this.detViewColumns = detViewColumns;
        this.description = description;
        this.viewHead = viewHead;
        this.pageSize=pageSize;
    }

    // Property accessors
    @Id
    @Column(name = "VIEW_ID", unique = true, nullable = false, length = 100)
    public String getViewId() {
        return this.viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    // With lazy fetch, this getter may return a proxy that needs an open persistence context to
    // read. APP_ID is required and is covered by the table's declared index.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "APP_ID", nullable = false)
    public DatApplication getDatApplication() {
        return this.datApplication;
    }

    public void setDatApplication(DatApplication datApplication) {
        this.datApplication = datApplication;
    }

    @Column(name = "VIEW_NAME", nullable = false, length = 200)
    public String getViewName() {
        return this.viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    @Column(name = "VIEW_TITLE", length = 200)
    public String getViewTitle() {
        return this.viewTitle;
    }

    public void setViewTitle(String viewTitle) {
        this.viewTitle = viewTitle;
    }

    @Column(name = "QUERY_FILTER", length = 4000)
    public String getQueryFilter() {
        return this.queryFilter;
    }

    public void setQueryFilter(String queryFilter) {
        this.queryFilter = queryFilter;
    }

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

    // This is the inverse side (mappedBy), so each DetViewColumn must reference this view for the
    // link to be saved. Cascade ALL persists and deletes the columns with the view. The Hibernate
    // clause orders them by columnOrder, then columnName, when they load. JsonIgnore keeps JSON
    // output from touching the lazy set.
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "detDataView")
    @OrderBy(
            clause = "columnOrder asc, columnName asc"
    )
    public Set<DetViewColumn> getDetViewColumns() {
        return this.detViewColumns;
    }

    public void setDetViewColumns(Set<DetViewColumn> detViewColumns) {
        this.detViewColumns = detViewColumns;
    }

    @Column(name = "DESCRIPTION", length = 4000)
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // columnDefinition makes the generated DDL use a CLOB, so VIEW_HEAD has no 4000-character cap
    // like DESCRIPTION.
    @Column(name = "VIEW_HEAD", columnDefinition = "CLOB")
    public String getViewHead() {
        return this.viewHead;
    }

    public void setViewHead(String viewHead) {
        this.viewHead = viewHead;
    }

    // Page size is stored as text of up to 200 characters, so code that reads it must convert it
    // to a number itself.
    @Column(name = "PAGE_SIZE", length = 200)
    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }


    // Transient: this value is never read from or written to DET_DATA_VIEW, so it stays null after
    // loading until a caller sets it.
    @Transient
    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    // Works like creatorName: a transient value that sits alongside the persisted updateBy.
    @Transient
    public String getUpdateByName() {
        return updateByName;
    }

    public void setUpdateByName(String updateByName) {
        this.updateByName = updateByName;
    }
}
