package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;

import java.util.List;

/**
 * 部门结构服务层，主要封装库内组织结构的查询操作
 *
 */
public interface IOrgDeptMemberService {
	
	/**
	 * 判断某个员工是否属于该部门(若该部门下有子部门，可递归查找，查找的深度)
	 * @param empNum 员工号
	 * @param deptNum 部门号
	 * @param subLevel 0不递归，1、递归1级，2、递归2级，+n递归n级【小于0无任何意义，为无限递归】
	 * @return true -- 员工属于该部门，不属于返回false
	 */
	public boolean isMemberInDept(String empNum,String deptNum, int subLevel);
	
	
	/**
	 * 判断下级部门是否属于父部门(若该部门下有子部门，可递归查找，查找的深度)
	 * @param parentDeptNum 父部门号
	 * @param deptNum 部门
	 * @param subLevel 0不递归，1、递归1级，2、递归2级，+n递归n级【小于0无任何意义，为无限递归】
	 * @return true -- 该部门属于父部门，不属于返回false
	 */
	public boolean isSubDept(String parentDeptNum, String deptNum, int subLevel );
	
	/**
	 * 取得部门下的员工列表(若该部门下有子部门，可递归查找，查找的深度)
	 * @param deptNum
	 * @param subLevel 0不递归，1、递归1级，2、递归2级，+n递归n级【小于0无任何意义，为无限递归】
	 * @return
	 */
	public List<OrgEmployee> getMembers(String deptNum, int subLevel);
	
	/**
	 * 获取部门对象列表
	 * @param parentDeptNum
	 * @param subLevel ≥1递归subLevel子部门，0、负数:无限递归，获取deptNum下所有子部门
	 * @return
	 */
	public List<OrgDepartment> getSubDepts(String parentDeptNum, int subLevel);
}
