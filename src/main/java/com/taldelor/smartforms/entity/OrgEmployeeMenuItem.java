/*
 * Maps ORG_EMPLOYEE_MENUITEM, where each row pairs an EMP_NUM with an ITEM_ID under a separate
 * string key, and it uses property access through the annotated getters.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ORG_EMPLOYEE_MENUITEM")
public class OrgEmployeeMenuItem implements Serializable {

	private static final long serialVersionUID = 1L;
	// Fields
	private String empNumItemId;
	private String empNum;
	private String itemId;

	@Column(name = "ITEM_ID", length = 100)
	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	@Column(name = "EMP_NUM", length = 100)
	public String getEmpNum() {
		return empNum;
	}

	public void setEmpNum(String empNum) {
		this.empNum = empNum;
	}

	/**
	 * Key that the caller must assign, because nothing here generates it or derives it from
	 * EMP_NUM and ITEM_ID; the mixed-case column name may need quoting on case-sensitive
	 * databases.
	 */
	@Id
	@Column(name = "EmpNum_ItemId", length = 100)
	public String getEmpNumItemId() {
		return empNumItemId;
	}

	public void setEmpNumItemId(String empNumItemId) {
		this.empNumItemId = empNumItemId;
	}
	
}
