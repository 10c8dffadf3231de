package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgEmployee;

import java.util.List;

/**
 * 役割结构服务层，主要封装库内组织结构的查询操作
 * 
 *
 */
public interface IOrgRoleMemberService {
	
	/**
	 * 判断某个员工是否属于该役割
	 * @param empNum 员工号
	 * @param roleNum 役割号
	 * @return true -- 员工属于该役割，不属于返回false
	 */
	public boolean isMemberInRole(String empNum,String roleNum);
	
	/**
	 * 取得役割下的员工列表
	 * @param roleNum
	 * @return
	 */
	public List<OrgEmployee> getMembers(String roleNum);

}
