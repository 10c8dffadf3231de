/*
 * JPA entity for table DAT_SYSTEM_META_RESOURCE: a named resource row tied to a META_CATA_ID
 * value, with a description and creation and update audit columns. Field-level annotations give
 * field access. No callback fills the audit columns, so callers supply them.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "DAT_SYSTEM_META_RESOURCE")
public class DatSystemMetaResource implements Serializable {
    /**
     * The id is assigned by callers, not generated. It must be non-null and at most 100
     * characters.
     */
    @Id
    @Column(name = "META_RES_ID", unique = true, nullable = false, length = 100)
    private String metaResId;
    /**
     * Resource names may reach 200 characters, while DESCRIPTION below allows only 100, so a
     * description longer than 100 characters will not fit the generated column.
     */
    @Column(name = "RESOURCE_NAME", length = 200)
    private String resourceName;
    @Column(name = "META_CATA_ID", length = 100)
    private String metaCataId;
    @Column(name = "DESCRIPTION", length = 100)
    private String description;
    /**
     * length is ignored for Timestamp columns, so CREATE_TIME and UPDATE_TIME get the dialect's
     * timestamp type.
     */
    @Column(name = "CREATE_TIME", length = 7)
    private Timestamp createTime;
    @Column(name = "CREATOR", length = 100)
    private String creator;
    @Column(name = "UPDATE_TIME", length = 7)
    private Timestamp updateTime;
    /**
     * Setting updateTime does not touch updateBy, so both must be set together to keep the audit
     * pair consistent.
     */
    @Column(name = "UPDATE_BY", length = 100)
    private String updateBy;

    public String getMetaResId() {
        return metaResId;
    }

    public void setMetaResId(String metaResId) {
        this.metaResId = metaResId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getMetaCataId() {
        return metaCataId;
    }

    public void setMetaCataId(String metaCataId) {
        this.metaCataId = metaCataId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
}
