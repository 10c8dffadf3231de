/*
 * Maps SYS_CONFIGURATION, one row per configuration entry keyed by cfgId and tagged by a required
 * type name. Each entry also holds an XML document body, the organization's name and code, and
 * audit columns. Field access applies because @Id is on cfgId. documentData is an
 * org.w3c.dom.Document, which Hibernate reads and writes through the custom type named in @Type
 * rather than through a standard JPA mapping.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.w3c.dom.Document;

@Entity
@Table(name = "SYS_CONFIGURATION")
public class SysConfiguration implements Serializable {

    @Id
    @Column(name = "cfg_Id", unique = true, nullable = false, length = 100)
    private String cfgId;

    /**
     * typeName is non-null, so an entry cannot be saved without it.
     */
    @Column(name = "type_name", nullable = false, length = 100)
    private String typeName;

    /**
     * Hibernate delegates reading and writing of this column to the user type named here.
     * columnDefinition XMLTYPE means the generated schema declares the column with that database
     * type.
     */
    @Type(type = "com.taldelor.smartforms.hiextype.OracleXmlType")
    @Column(name = "DOCUMENT_DATA", columnDefinition = "XMLTYPE")
    private Document documentData;

    @Column(name = "create_Time")
    private Timestamp createTime;

    @Column(name = "creator")
    private String creator;

    @Column(name = "update_Time")
    private Timestamp updateTime;

    @Column(name = "update_By")
    private String updateBy;

    /**
     * 机构名称
     */
    @Column(name = "REG_ORG_NAME", length = 100)
    private String regOrgName;

    /**
     * 机构编码
     */
    @Column(name = "REG_CODE", length = 100)
    private String regCode;

    public String getCfgId() {
        return cfgId;
    }

    public void setCfgId(String cfgId) {
        this.cfgId = cfgId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Returns the Document object held in the field itself, not a copy, so edits made through it
     * alter this entity's value.
     */
    public Document getDocumentData() {
        return documentData;
    }

    public void setDocumentData(Document documentData) {
        this.documentData = documentData;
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

    public String getRegOrgName() {
        return regOrgName;
    }

    public void setRegOrgName(String regOrgName) {
        this.regOrgName = regOrgName;
    }

    public String getRegCode() {
        return regCode;
    }

    public void setRegCode(String regCode) {
        this.regCode = regCode;
    }
}
