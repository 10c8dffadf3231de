/*
 * Maps TENENT_EXTENDED_ATTR, storing one named attribute and its explanation for a tenant ID,
 * along with who created the row and when. JPA uses field access because @Id is on tenentAttrId,
 * and the class keeps no update audit columns.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "TENENT_EXTENDED_ATTR")
public class TenentExtendedAttr  {

    /**
     * tenentAttrId has no generator, so each row needs an ID assigned by the caller.
     */
    @Id
    @Column(name = "tenent_attr_id", unique = true, nullable = false, length = 100)
    private String tenentAttrId;
    /**
     *  租户id
     */
    @Column(name = "tenent_id")
    private String tenentId;
    /**
     * 属性
     */
    @Column(name = "attribute")
    private String attribute;
    /**
     * 属性说明
     */
    @Column(name = "explain")
    private String explain;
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



    public String getTenentAttrId() {
        return tenentAttrId;
    }

    public void setTenentAttrId(String tenentAttrId) {
        this.tenentAttrId = tenentAttrId;
    }

    public String getTenentId() {
        return tenentId;
    }

    public void setTenentId(String tenentId) {
        this.tenentId = tenentId;
    }

    /**
     * attribute and explain, like tenentId, declare no length, so schema generation gives them the
     * JPA default of 255 characters.
     */
    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    /**
     * createTime is left to callers, since nothing here fills it.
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
}
