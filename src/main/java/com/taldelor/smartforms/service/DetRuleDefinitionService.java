/*
 * Maintains decision rules together with their linked roles and departments, and answers whether
 * an employee falls under a rule. createOrUpdate stores the rule and then replaces its link rows
 * through updateDetRuleDept and updateRuleRole, while delete removes the link rows before the rule
 * itself. getRoles and getDepts build flat id/name/pid node lists for a client-side tree, mark the
 * nodes already linked to the given rule as checked, and append a synthetic root with id "0".
 * userInRule combines roleInRule and deptInRule. All storage goes through the inherited gdao.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DetRuleDefinition;
import com.taldelor.smartforms.entity.DetRuleDept;
import com.taldelor.smartforms.entity.DetRuleRole;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgRole;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetRuleDefinitionService extends BaseDataService {

	@Autowired
	private OrgRoleService orgRoleService;
	@Autowired
	private OrgDepartmentService orgDepartmentService;

	private static final long serialVersionUID = 1L;

	/**
	 * A blank ruleNum means create: the name must not be used by any rule, and a fresh key is
	 * assigned. Otherwise the stored rule is loaded by key, and if none exists the method returns
	 * without saving or raising anything. Both timestamps are set on the input each call, but on
	 * update createTime is excluded from the copy, so the stored creation time survives.
	 */
	public void createOrUpdate(DetRuleDefinition detRuleDefinition, List<String> roleNum, List<String> deptNum) throws Exception {
		detRuleDefinition.setCreateTime(new Timestamp(System.currentTimeMillis()));
		detRuleDefinition.setUpdateTime(new Timestamp(System.currentTimeMillis()));

		if (StringUtils.isBlank(detRuleDefinition.getRuleNum())) {

			List<DetRuleDefinition> exist = gdao.queryHQL("from DetRuleDefinition where ruleName=?",detRuleDefinition.getRuleName() );
			if (!exist.isEmpty())
				throw new Exception(new StringBuilder("规则名称已经存在，无法重复添加").toString());
			
			// Keys take the form "rl:" followed by a random UUID, so a new key is never derived
			// from the rule name.
			String ruleNum = new StringBuilder("rl:").append(UUID.randomUUID().toString()).toString();
			// The key must be set before save and before the link updates, because both link
			// tables use it as the rule reference.
			detRuleDefinition.setRuleNum(ruleNum);
			gdao.save(detRuleDefinition);
			// 保存公共关系
			updateDetRuleDept(detRuleDefinition.getRuleNum(), deptNum, detRuleDefinition.getUpdateBy());
			updateRuleRole(detRuleDefinition.getRuleNum(), roleNum, detRuleDefinition.getUpdateBy());

		} else {
			DetRuleDefinition rule = gdao.findById(DetRuleDefinition.class, detRuleDefinition.getRuleNum());
			if (rule != null) {
				
				// The name check excludes the rule's own key, so saving a rule under its unchanged
				// name passes.
				List<DetRuleDefinition> exist = gdao.queryHQL("from DetRuleDefinition where ruleName=? and ruleNum!=?",detRuleDefinition.getRuleName(),detRuleDefinition.getRuleNum() );
				if (!exist.isEmpty())
					throw new Exception(new StringBuilder("规则名称已经存在，无法重复添加").toString());
				
				// Every other property is copied, including null values from the input, so callers
				// must send the full rule and not just the changed fields.
				BeanUtils.copyProperties(detRuleDefinition, rule, new String[] { "creator", "createTime" });
				gdao.update(rule);

				// 保存公共关系
				updateDetRuleDept(rule.getRuleNum(), deptNum, rule.getUpdateBy());
				updateRuleRole(rule.getRuleNum(), roleNum, rule.getUpdateBy());
			}

		}

	}

	/**
	 * 更新规则公共角色
	 * 
	 * @param ruleNum
	 * @param roles
	 * @param userName
	 */
	public void updateRuleRole(String ruleNum, List<String> roles, String userName) {
		// Links are replaced, not merged: all existing rows for the rule are deleted first, so an
		// empty list clears every role link.
		gdao.deleteByHql("delete from DetRuleRole where ruleNum=?", ruleNum);
		for (String role : roles) {
			// "0" is the id of the synthetic root node that getRoles adds, so a checked root is
			// not stored as a role.
			if (!"0".equals(role)) {
				DetRuleRole detRuleRole = new DetRuleRole();
				detRuleRole.setCreateTime(new Timestamp(System.currentTimeMillis()));
				detRuleRole.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				detRuleRole.setCreator(userName);
				detRuleRole.setUpdateBy(userName);
				detRuleRole.setRoleNum(role);
				detRuleRole.setRuleNum(ruleNum);
				detRuleRole.setRrId(UUID.randomUUID().toString());

				gdao.save(detRuleRole);
			}
		}
	}

	/**
	 * 更新规则公共部门
	 * 
	 * @param ruleNum
	 * @param depts
	 * @param userName
	 */
	public void updateDetRuleDept(String ruleNum, List<String> depts, String userName) {
		// Same replace semantics as updateRuleRole: an empty list removes every department link.
		gdao.deleteByHql("delete from DetRuleDept where ruleNum=?", ruleNum);
		for (String dept : depts) {
			// Skips the synthetic "0" root node produced by getDepts.
			if (!"0".equals(dept)) {
				DetRuleDept detRuleDept = new DetRuleDept();
				detRuleDept.setCreateTime(new Timestamp(System.currentTimeMillis()));
				detRuleDept.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				detRuleDept.setCreator(userName);
				detRuleDept.setUpdateBy(userName);
				detRuleDept.setDeptNum(dept);
				detRuleDept.setRuleNum(ruleNum);
				detRuleDept.setRdId(UUID.randomUUID().toString());

				gdao.save(detRuleDept);
			}
		}

	}

	/**
	 * 分页查询，查询参数（分类id、规则名称）
	 * 
	 * @param page
	 * @param pageSize
	 * @param typeId
	 * @param name
	 * @return
	 */
	public Map<String, Object> findByPage(int page, int pageSize, String typeId, String name) {
		// The filter clauses are joined with "where" or "and" depending on which are present.
		// Example: name "tax" and typeId "t1" give "from DetRuleDefinition where ruleName like ?
		// and typeId=? order by updateTime desc" with parameters "%tax%" and "t1". The result map
		// holds "total" and "rows".
		List<DetRuleDefinition> datas = new ArrayList<DetRuleDefinition>();
		List<Object> params = new ArrayList<Object>();
		String hql = new StringBuilder("from DetRuleDefinition ").toString();
		if (!StringUtils.isBlank(name)) {
			hql = new StringBuilder("from DetRuleDefinition where ruleName like ?  ").toString();
			params.add(new StringBuilder("%").append(name).append("%").toString());
		}
		Long count = 0L;
		if (StringUtils.isBlank(typeId)) {
			datas = gdao.findByPage(new StringBuilder(hql).append(" order by updateTime desc").toString(), page,
					pageSize, params.toArray());
			// The count runs on the HQL without the order clause appended.
			count = gdao.count(hql, params.toArray());
		} else {
			if (!StringUtils.isBlank(name))
				hql = new StringBuilder(hql).append(" and typeId=?  order by updateTime desc").toString();
			else
				hql = new StringBuilder(hql).append(" where typeId=?  order by updateTime desc").toString();
			params.add(typeId);
			datas = gdao.findByPage(hql, page, pageSize, params.toArray());

			count = gdao.count(hql, params.toArray());
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", count);
		map.put("rows", datas);
		return map;
	}

	/**
	 * 加载角色权限树
	 * 
	 * @param roleName
	 * @param ruleNum
	 * @return
	 */
	public List<Map<String, Object>> getRoles(String roleName, String ruleNum) {
		// Every role, or those whose name contains roleName, becomes a node under root "0". A node
		// gets "checked" only when the rule links it; otherwise the key is absent.
		List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
		List<OrgRole> orgRoles = new ArrayList<OrgRole>();
		if (StringUtils.isBlank(roleName))
			orgRoles = gdao.queryHQL("from OrgRole");
		else
			orgRoles = gdao.queryHQL("from OrgRole where roleName like ?",
					new StringBuilder("%").append(roleName).append("%").toString());
		for (OrgRole orgRole : orgRoles) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", orgRole.getRoleNum());
			map.put("name", orgRole.getRoleName());
			map.put("pid", 0);
			List<DetRuleRole> detRuleRoles = getRolesByRuleId(ruleNum);
			for (DetRuleRole detRuleRole : detRuleRoles) {
				if (detRuleRole.getRoleNum().equals(orgRole.getRoleNum())) {
					map.put("checked", true);
				}
			}
			root.add(map);
		}
		Map<String, Object> rootMap = new HashMap<String, Object>();
		rootMap.put("id", "0");
		rootMap.put("name", "角色导航");
		rootMap.put("pid", "-1");
		root.add(rootMap);
		return root;
	}

	/**
	 * 递归向上得到所有上级部门
	 * 
	 * @param data
	 * @param orgDepartment
	 * @return
	 */
	public Map<String, OrgDepartment> getParentDept(Map<String, OrgDepartment> data, OrgDepartment orgDepartment) {
		// Adds the department and then walks up through findById on each parent number, stopping
		// when the parent is not found. Because the map is keyed by deptNum and shared across
		// calls, an ancestor common to several matches is stored once.
		if (orgDepartment.getParentDeptNum() == "0") {
			data.put(orgDepartment.getDeptNum(), orgDepartment);
			return data;
		} else {
			data.put(orgDepartment.getDeptNum(), orgDepartment);
			 OrgDepartment department =gdao.findById(OrgDepartment.class, orgDepartment.getParentDeptNum());
			 if(department!=null)
			 getParentDept(data,department);
				 else
					 return data;
		}

		return data;
	}

	/**
	 * 加载部门权限树
	 * @param deptName
	 * @param ruleNum
	 * @return
	 */
	public List<Map<String, Object>> getDepts(String deptName, String ruleNum) {
		List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
		List<OrgDepartment> orgDepartments = new ArrayList<OrgDepartment>();
		// With a name filter, the matched departments are returned together with all of their
		// ancestors, so every match keeps a path to the top of the tree. The resulting order
		// follows HashMap iteration and not the query order.
		if (!StringUtils.isBlank(deptName)) {
			Map<String, OrgDepartment> data = new HashMap<String, OrgDepartment>();
			orgDepartments = gdao.queryHQL("from OrgDepartment where deptName like ?",
					new StringBuilder("%").append(deptName).append("%").toString());
			for (OrgDepartment orgDepartment : orgDepartments) {
				getParentDept(data, orgDepartment);
			}
			// The query list is reused: it is emptied and refilled with the de-duplicated
			// departments collected in the map.
			orgDepartments.clear();
			for (String key : data.keySet()) {
				orgDepartments.add(data.get(key));
			}

		} else
			orgDepartments = gdao.queryHQL("from OrgDepartment");
		for (OrgDepartment orgDepartment : orgDepartments) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", orgDepartment.getDeptNum());
			map.put("name", orgDepartment.getDeptName());
			// Nodes nest by parent department number; the root's id "0" is the same parent value
			// that getParentDept treats as the top level.
			map.put("pid", orgDepartment.getParentDeptNum());
			List<DetRuleDept> detRuleDepts = getDeptByRuleId(ruleNum);
			for (DetRuleDept detRuleDept : detRuleDepts) {
				if (detRuleDept.getDeptNum().equals(orgDepartment.getDeptNum())) {
					map.put("checked", true);
				}
			}
			root.add(map);
		}
		Map<String, Object> rootMap = new HashMap<String, Object>();
		rootMap.put("id", "0");
		rootMap.put("name", "部门导航");
		rootMap.put("pid", "-1");
		root.add(rootMap);
		return root;
	}

	/**
	 * 批量删除规则及维护的角色和部门关系
	 * @param ruleNums
	 */
	public void delete(List<String> ruleNums) {
		// For each key, the role and department links are deleted before the rule row, so no link
		// row is left pointing at a removed rule.
		for (String ruleNum : ruleNums) {
			gdao.deleteByHql(new StringBuilder("delete from DetRuleRole").append(" where ruleNum=?").toString(),
					ruleNum);
			gdao.deleteByHql(new StringBuilder("delete from DetRuleDept").append(" where ruleNum=?").toString(),
					ruleNum);
			// hql删除
			gdao.deleteByHql(new StringBuilder("delete from DetRuleDefinition").append(" where ruleNum=?").toString(),
					ruleNum);

		}

	}

	/**
	 * 根据规则id查询维护的角色关系
	 * @param ruleNum
	 * @return
	 */
	public List<DetRuleRole> getRolesByRuleId(String ruleNum) {
		List<DetRuleRole> detRuleRoles = gdao.queryHQL("from DetRuleRole where ruleNum=?", ruleNum);

		return detRuleRoles;

	}

	/**
	 * 根据规则id查询维护的部门关系
	 * @param ruleNum
	 * @return
	 */
	public List<DetRuleDept> getDeptByRuleId(String ruleNum) {
		List<DetRuleDept> detRuleDepts = gdao.queryHQL("from DetRuleDept where ruleNum=?", ruleNum);
		return detRuleDepts;

	}

	/**
	 * 验证某人的角色是否在规则公共角色中
	 * @param empNum
	 * @param ruleNum
	 * @return
	 */
	public boolean roleInRule(String empNum, String ruleNum) {
		// A rule with no linked roles returns false before the employee's roles are looked up;
		// otherwise the first matching role number returns true.
		List<DetRuleRole> detRuleRoles = getRolesByRuleId(ruleNum);
		if (detRuleRoles.isEmpty())
			return false;
		List<OrgRole> orgRoles = orgRoleService.getUserRoles(empNum);
		for (DetRuleRole detRuleRole : detRuleRoles) {
			for (OrgRole orgRole : orgRoles) {
				if (orgRole.getRoleNum().equals(detRuleRole.getRoleNum())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 验证某人的部门是否在规则的公共部门之中
	 * @param deptNum
	 * @param ruleNum
	 * @return
	 */
	public boolean deptInRule(String deptNum, String ruleNum) {
		// An unknown department gives false. Only an exact match on the department number counts;
		// a rule linked to a parent department does not cover its children here.
		OrgDepartment orgDepartment = orgDepartmentService.getOrgDepartmentById(deptNum);
		if (orgDepartment == null)
			return false;
		List<DetRuleDept> detRuleDepts = getDeptByRuleId(ruleNum);
		if (detRuleDepts.isEmpty())
			return false;

		for (DetRuleDept detRuleDept : detRuleDepts) {
			if (detRuleDept.getDeptNum().equals(orgDepartment.getDeptNum())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 验证人的部门和角色是否满足公共的部门、角色
	 * @param deptNum
	 * @param ruleNum
	 * @param empNum
	 * @return
	 */
	public boolean userInRule(String deptNum, String ruleNum, String empNum) {

		// Either condition is enough: the department check runs only when no role matches.
		boolean role = roleInRule(empNum, ruleNum);
		if (role)
			return true;
		return deptInRule(deptNum, ruleNum);

	}

	/**
	 * 根据名称查询规则，返回第一个
	 * @param ruleName
	 * @return
	 */
	public DetRuleDefinition getRuleByName(String ruleName) {
		// If several rules share the name, the first row returned wins; createOrUpdate's name
		// checks normally prevent duplicates.
		List<DetRuleDefinition> detRuleDefinitions = gdao.queryHQL("from DetRuleDefinition where ruleName=?", ruleName);
		if (detRuleDefinitions.isEmpty())
			return null;
		return detRuleDefinitions.get(0);
	}

}
