/*
 * Maps one row of ORG_ROLE_MEMBER, linking a role number to an employee number and a department
 * number under a string key. Because @Id sits on a getter, JPA uses property access: it reads and
 * writes the columns through the annotated getters and their matching setters, not through the
 * fields directly.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 角色详细设置
 */
@Entity
@Table(name = "ORG_ROLE_MEMBER")
public class OrgRoleMember implements Serializable {

    /**
     * RM_ID
     */
    private String rmId;

    /**
     * ROLE_NUM
     */
    private String roleNum;

    /**
     * EMP_NUM
     */
    private String empNum;

    /**
     * DEPT_NUM
     */
    private String deptNum;

    /**
     * JPA needs this no-argument constructor to build instances when it loads rows.
     */
    public OrgRoleMember() {
    }

    public OrgRoleMember(String rmId) {
        this.rmId = rmId;
    }

    /**
     * Leaves deptNum null, so a row that needs a department must get it through setDeptNum before
     * saving.
     */
    public OrgRoleMember(String rmId, String roleNum, String empNum) {
        this.rmId = rmId;
        this.roleNum = roleNum;
        this.empNum = empNum;
    }

    @Id
    @Column(name = "RM_ID", unique = true, nullable = false, length = 100)
    public String getRmId() {
        return rmId;
    }

    public void setRmId(String rmId) {
        this.rmId = rmId;
    }

    @Column(name = "ROLE_NUM", length = 100)
    public String getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(String roleNum) {
        this.roleNum = roleNum;
    }

    @Column(name = "EMP_NUM", length = 100)
    public String getEmpNum() {
        return empNum;
    }

    public void setEmpNum(String empNum) {
        this.empNum = empNum;
    }

    @Column(name = "DEPT_NUM", length = 100)
    public String getDeptNum() {
        return deptNum;
    }

    public void setDeptNum(String deptNum) {
        this.deptNum = deptNum;
    }


}
