/*
 * Maps ORG_ROLE_MENUITEM, pairing a menu item ID with a role number. JPA reads the columns through
 * the annotated getters because @Id is placed on a getter.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ORG_ROLE_MENUITEM")
public class OrgRoleMenuItem  implements Serializable {

    /**
     * 串行版本号
     */
    private static final long serialVersionUID = 1L;

    /**
     * 菜单编号
     */
    private String itemId;
    /**
     * 权限编号
     */
    private String roleNum;
    /**
     * 功能权限编号
     */
    private String roleItemId;

    @Column(name = "ITEM_ID", length = 100)
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Column(name = "ROLE_NUM", length = 100)
    public String getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(String roleNum) {
        this.roleNum = roleNum;
    }

    /**
     * roleItemId is the primary key. It must be assigned before persisting, since there is no
     * generator annotation and no constructor here that sets it.
     */
    @Id
    @Column(name = "role_ItemId", length = 100)
    public String getRoleItemId() {
        return roleItemId;
    }

    public void setRoleItemId(String roleItemId) {
        this.roleItemId = roleItemId;
    }

}
