/*
 * JPA entity for table DAT_SYSTEM_META_OWNER, linking an owner number to a META_ID and a CATA_ID
 * value, with creation and update audit columns. Annotations are on the fields, so the provider
 * uses field access. Nothing here fills the audit values, so callers must set them. It is
 * Serializable without a declared serialVersionUID, so adding or removing fields changes the
 * version the JVM derives.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 数据字典的编号的ID值
 */
@Entity
@Table(name = "DAT_SYSTEM_META_OWNER")
public class DatSystemMetaOwner implements Serializable {
    /**
     * The key has no generator, so setSmoId must be called before persisting. Null is rejected,
     * and at most 100 characters fit.
     */
    @Id
    @Column(name = "SMO_ID", unique = true, nullable = false, length = 100)
    private String smoId;
    @Column(name = "OWNER_NUM", length = 100)
    private String ownerNum;
    @Column(name = "META_ID", length = 100)
    private String metaId;
    /**
     * JPA applies length only to string columns, so length = 7 has no effect on this Timestamp
     * mapping.
     */
    @Column(name = "CREATE_TIME", length = 7)
    private Timestamp createTime;
    @Column(name = "CREATOR", length = 100)
    private String creator;
    @Column(name = "UPDATE_TIME", length = 7)
    private Timestamp updateTime;
    @Column(name = "UPDATE_BY", length = 100)
    private String updateBy;
    @Column(name = "CATA_ID", length = 100)
    private String cataId;

    public String getSmoId() {
        return smoId;
    }

    public void setSmoId(String smoId) {
        this.smoId = smoId;
    }

    public String getOwnerNum() {
        return ownerNum;
    }

    public void setOwnerNum(String ownerNum) {
        this.ownerNum = ownerNum;
    }

    public String getMetaId() {
        return metaId;
    }

    public void setMetaId(String metaId) {
        this.metaId = metaId;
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

    public String getCataId() {
        return cataId;
    }

    public void setCataId(String cataId) {
        this.cataId = cataId;
    }
}
