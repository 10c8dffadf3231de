/*
 * Pages employees who have a member row linking them to an organization, optionally limited to one
 * organization and its sub-organizations and filtered by name. It also saves, updates and looks up
 * those member links by employee or organization number through the inherited gdao.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgOrganization;
import com.taldelor.smartforms.entity.OrganizationMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrganizetMemberService extends BaseDataService {
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private OrgOrganizationService orgOrganizationService;

	/**
	 * Returns a map whose total is the match count and whose rows is one page of employees; both
	 * queries are built from the same HQL, so the count follows the same filter as the page.
	 */
	public Map<String, Object> deptMember(int page, int rows, String organizeId, String name) {

		Map<String, Object> result = new HashMap<String, Object>();
		String hql = "";
		List<OrgEmployee> employees = new ArrayList<OrgEmployee>();
		Long count = 0L;
		// A null id or "0" means no organization filter, so every employee with any member row is
		// eligible.
		if (null != organizeId && !organizeId.equals("0")) {

			List<OrgOrganization> organizas = orgOrganizationService.getSubOrganizeInfo(organizeId);// 部门机构信息
			List<String> deptIds = new ArrayList<String>();
			deptIds.add(organizeId);// 包含自身机构
			int tmp = 0;
			for (OrgOrganization organiza : organizas) {
				deptIds.add(organiza.getOrgNum());
				++tmp;
				// The list holds organizeId plus at most 900 sub-organization numbers; for
				// example, 1200 sub-organizations yield 901 entries and the rest are dropped.
				if (tmp == 900) {// 限制IN条件数量
					break;
				}
			}

			hql = "from OrgEmployee where empNum in(select empNum from OrganizationMember where orgNum in (:empDept))";

			if (StringUtils.isNotBlank(name)) {
				// The term is lowercased to match the lower(...) columns, and single quotes are
				// doubled so it stays inside its quoted literal; for example, O'Neil becomes
				// o''neil.
				name = name.toLowerCase().replace("'", "''");
				hql += new StringBuilder(" and (lower(empName) like '%").append(name).append("%' or lower(nickName) like '%")
						.append(name).append("%') ").toString();
			}

			employees = orgEmployeeService.findByPage(new StringBuilder(hql).append("order by empName desc").toString(), page, rows, deptIds);
			// The count runs on the HQL before the order clause is appended and binds the same
			// deptIds.
			count = orgEmployeeService.employeeCount(hql, deptIds);

		} else {

			hql = "from OrgEmployee where empNum in(select empNum from OrganizationMember)";

			if (StringUtils.isNotBlank(name)) {
				name = name.toLowerCase().replace("'", "''");
				hql += new StringBuilder(" and (lower(empName) like '%").append(name).append("%' or lower(nickName) like '%")
						.append(name).append("%') ").toString();
			}
			employees = gdao.findByPage(new StringBuilder(hql).append("order by empName desc").toString(), page, rows);
			count = gdao.count(hql);
		}
		result.put("total", count);
		result.put("rows", employees);
		return result;
	}

	public void save(OrganizationMember organizeMember) {
		gdao.save(organizeMember);
	}

	/**
	 * Returns every member link of one employee as a list, or an empty list when none match.
	 */
	public List<OrganizationMember> findOrgOrganizationByUserId(String empNum) {
		String hql = "from OrganizationMember where empNum=?";
		List<OrganizationMember> organizationMember = gdao.queryHQL(hql, empNum);
		return organizationMember;
	}

	public List<OrganizationMember> findOrgOrganizationByOrgNum(String orgNum) {
		String hql = "from OrganizationMember where orgNum=?";
		List<OrganizationMember> organizationMember = gdao.queryHQL(hql, orgNum);
		return organizationMember;
	}

	public void update(OrganizationMember organizeMember) {
		gdao.update(organizeMember);
	}

}
