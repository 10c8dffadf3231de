/*
 * Maps REQ_EXTPROPERTY, where each row defines an extended property by ID, name, code, a
 * descriptive class field and an authorization code, with create and update audit columns. @Id on
 * extpropertyId makes JPA use field access, so the annotated fields define the mapping and the
 * accessors carry no annotations.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * REQ_EXTPROPERTY
 */
@Entity
@Table(name = "REQ_EXTPROPERTY")
public class RepExtproperty {
    /**
     * 扩展属性ID
     */
    @Id
    @Column(name = "EXTPROPERTY_ID", unique = true, nullable = false, length = 100)
    private String extpropertyId;
    /**
     * 扩展属性名称
     */
    @Column(name = "EXTPROPERTY_NAME", length = 200)
    private String extpropertyName;
    /**
     * 扩展属性编码
     */
    @Column(name = "EXTPROPERTY_CODE", length = 100, unique = true)
    private String extpropertyCode;
    /**
     * 描述说明
     */
    @Column(name = "EXTPROPERTY_CLS", length = 100)
    private String extpropertyCls;

    /**
     * 授权码
     */
    @Column(name = "EXTPROPERTY_AUTH", length = 100)
    private String extpropertyAuth;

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
     * extpropertyAuth is stored and returned as given, up to 100 characters, with no check or
     * transformation in this class.
     */
    public String getExtpropertyAuth() {
        return extpropertyAuth;
    }

    public void setExtpropertyAuth(String extpropertyAuth) {
        this.extpropertyAuth = extpropertyAuth;
    }

    /**
     * The primary key has no generator, so the caller assigns extpropertyId before persisting.
     */
    public String getExtpropertyId() {
        return extpropertyId;
    }

    public void setExtpropertyId(String extpropertyId) {
        this.extpropertyId = extpropertyId;
    }

    public String getExtpropertyName() {
        return extpropertyName;
    }

    public void setExtpropertyName(String extpropertyName) {
        this.extpropertyName = extpropertyName;
    }

    /**
     * If the schema is generated from these annotations, EXTPROPERTY_CODE gets a unique
     * constraint. Inserting a second row with a code already present is then rejected by the
     * database, not by this class.
     */
    public String getExtpropertyCode() {
        return extpropertyCode;
    }

    public void setExtpropertyCode(String extpropertyCode) {
        this.extpropertyCode = extpropertyCode;
    }

    public String getExtpropertyCls() {
        return extpropertyCls;
    }

    public void setExtpropertyCls(String extpropertyCls) {
        this.extpropertyCls = extpropertyCls;
    }

    /**
     * Audit times are not set automatically here, and length = 7 is ignored for these timestamp
     * columns.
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
}
