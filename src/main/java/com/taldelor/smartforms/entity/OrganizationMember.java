/*
 * Maps ORG_ORGANIZE_MEMBER, which ties an employee number to an organization number and records
 * who created and last updated the row and when. With @Id on a field, JPA uses field access, so
 * the getters and setters are plain accessors and take no part in the mapping. Renaming a field
 * changes the persistent attribute name that queries use.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 组织结构成员表_ORG_ORGANIZE_MEMBER
 */
@Entity
@Table(name = "ORG_ORGANIZE_MEMBER")
public class OrganizationMember implements Serializable {
    /**
     * 组织结构成员表ID
     */
    @Id
    @Column(name = "ORG_MEM_ID", unique = true, nullable = false, length = 100)
    private String orgMemId;
    /**
     * 组织结构编码.
     */
    @Column(name = "ORG_NUM", length = 100)
    private String orgNum;
    /**
     * 员工编码.
     */
    @Column(name = "EMP_NUM", length = 100)
    private String empNum;
    /**
     * 创建人.
     */
    @Column(name = "CREATOR", length = 100)
    private String creator;
    /**
     * 创建时间.
     */
    @Column(name = "CREATE_TIME", length = 7)
    private Timestamp createTime;
    /**
     * 更新时间.
     */
    @Column(name = "UPDATE_TIME", length = 7)
    private Timestamp updateTime;
    /**
     * 更新人.
     */
    @Column(name = "UPDATE_BY", length = 100)
    private String updateBy;

    public String getOrgMemId() {
        return orgMemId;
    }

    public void setOrgMemId(String orgMemId) {
        this.orgMemId = orgMemId;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public String getEmpNum() {
        return empNum;
    }

    public void setEmpNum(String empNum) {
        this.empNum = empNum;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * createTime and updateTime are left to callers, since no listener or generated-value
     * annotation appears on this class. The length = 7 on their columns has no effect, because JPA
     * applies length only to string columns.
     */
    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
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
