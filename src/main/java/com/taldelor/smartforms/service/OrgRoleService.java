/*
 * Manages roles and their links to employees through the inherited gdao. Roles are saved with
 * checks that keep name and code unique, listed by page with a fuzzy filter, deleted only when no
 * OrgRoleMember rows point at them, and shaped into a root-plus-children tree for display. Export
 * writes roles as a JSON array into a ".role" file. Import reads such JSON from every entry of an
 * uploaded zip and upserts each role by roleCode, which is why both export paths refuse roles with
 * a blank code. A separate OrgRoleAuthority relation ties employees to roles and has its own
 * paging, add, delete and tree methods.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.OrgRoleAuthority;
import com.taldelor.smartforms.entity.OrgRoleMember;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class OrgRoleService extends BaseDataService implements IOrgRoleMemberService {

	@Autowired
	private DatAppAclService datAppAclService;

	@Override
	public boolean isMemberInRole(String roleName, String empNum) {
		return false;
	}

	@Override
	public List<OrgEmployee> getMembers(String roleName) {
		return null;
	}

	/**
	 * A blank roleNum means insert. The new "roleid:" plus UUID key is assigned before the name
	 * and code checks, so the caller's object keeps that key even when a check throws. A non-blank
	 * roleNum means update: uniqueness is checked only for a name or code that differs from the
	 * stored one, and the role's own row is excluded from the check.
	 */
	public void saveOrUpdate(OrgRole orgRole) throws Exception {
		if (StringUtils.isBlank(orgRole.getRoleNum())) {
			orgRole.setRoleNum(new StringBuilder("roleid:").append(UUID.randomUUID().toString()).toString());
			List<OrgRole> roleExist = gdao.queryHQL("from OrgRole where  roleName=?", orgRole.getRoleName());
			if (!roleExist.isEmpty()) {
				throw new Exception("名称已存在");
			}

			roleExist = gdao.queryHQL("from OrgRole where  roleCode=?", orgRole.getRoleCode());
			if (!roleExist.isEmpty()) {
				throw new Exception("角色编码已存在");
			}

			gdao.save(orgRole);
		} else {
			OrgRole role = gdao.findById(OrgRole.class, orgRole.getRoleNum());
			if (!role.getRoleName().equals(orgRole.getRoleName())) { // 修改了角色名称，角色名称需要唯一
				List<OrgRole> roleExist = gdao.queryHQL("from OrgRole where roleNum!=? and roleName=?",
						orgRole.getRoleNum(), orgRole.getRoleName());
				if (!roleExist.isEmpty()) {
					throw new Exception("名称已存在,修改失败");
				}
			}

			if (!role.getRoleCode().equals(orgRole.getRoleCode())) { // 修改了角色编码，角色编码需要唯一
				List<OrgRole> roleExist = gdao.queryHQL("from OrgRole where roleNum!=? and roleCode=?",
						orgRole.getRoleNum(), orgRole.getRoleCode());
				if (!roleExist.isEmpty()) {
					throw new Exception("角色编码已存在,修改失败");
				}
			}

			// Copying onto the loaded entity, rather than updating the argument, keeps the stored
			// createTime and creator. Every other property is overwritten from the argument, nulls
			// included.
			BeanUtils.copyProperties(orgRole, role, new String[] { "createTime", "creator" });
			gdao.update(role);
		}
	}

	/**
	 * A blank name lists every role, most recently updated first. Otherwise the name is lowercased
	 * and wrapped in %, so "Adm" becomes "%adm%", and it is matched case-insensitively against
	 * both roleCode and roleName. The count uses the same condition, so total reflects the
	 * filtered set and not just the current page.
	 */
	public Map<String, Object> shows(Integer page, Integer rows, String name) {
		List<OrgRole> orgRoles = new ArrayList<OrgRole>();
		Long count = 0L;
		if (StringUtils.isBlank(name)) {
			orgRoles = gdao.findByPage("from OrgRole order by updateTime desc ", page, rows);
			count = gdao.count("from OrgRole");
		} else {
			name = new StringBuilder("%").append(name.toLowerCase()).append("%").toString();
			String tmp = " lower(roleCode) like ? or lower(roleName) like ? ";

			orgRoles = gdao.findByPage(
					new StringBuilder("from OrgRole where  ").append(tmp).append(" order by updateTime desc")
							.toString(),
					page, rows, name, name);
			count = gdao.count(new StringBuilder("from OrgRole where ").append(tmp).toString(), name, name);
		}

		// 富装数据
		for (OrgRole orgRole : orgRoles) {
			// This makes one lookup per role on the page to fill the transient app title shown
			// with each row.
			orgRole.setAppTitle(datAppAclService.getRoleAppName(orgRole.getRoleNum()));
		}

		Map<String, Object> results = new HashMap<String, Object>();
		results.put("total", count);
		results.put("rows", orgRoles);
		return results;
	}

	/**
	 * Roles are gathered first and deleted in one call at the end. A role that still has members
	 * throws before anything is deleted, even if earlier ids in the list were clean. Ids that find
	 * no role are skipped.
	 */
	public void delete(List<String> roleIds) throws Exception {
		List<OrgRole> orgRoles = new ArrayList<OrgRole>();
		for (String id : roleIds) {
			OrgRole orgRole = gdao.findById(OrgRole.class, id);
			if (orgRole != null) {
				List<OrgRoleMember> orgRoleMembers = gdao.queryHQL("from OrgRoleMember where roleNum=?", id);
				if (!orgRoleMembers.isEmpty()) {
					throw new Exception(new StringBuilder("请先移除").append(orgRole.getRoleName()).append("角色下面的人员")
							.toString());
				}
				orgRoles.add(orgRole);
			}
		}
		gdao.delete(orgRoles);
	}

	/**
	 * Returns a one-element list whose node has id "0" and holds every role as a child, with id =
	 * roleNum and text = roleName.
	 */
	public List<Map<String, Object>> getOrgRoleTree() {
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
		List<OrgRole> orgRoles = gdao.queryHQL("from OrgRole");
		for (OrgRole orgRole : orgRoles) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", orgRole.getRoleNum());
			map.put("text", orgRole.getRoleName());
			map.put("url", "children");
			map.put("state", "");
			results.add(map);
		}
		Map<String, Object> rootMap = new HashMap<String, Object>();
		rootMap.put("id", "0");
		rootMap.put("text", "角色列表");
		rootMap.put("children", results);
		root.add(rootMap);
		return root;
	}

	/**
	 * Returns employees whose empNum has an OrgRoleMember row for roleId. A non-blank userName is
	 * wrapped in % without lowercasing and matched against empName or nickName. The count runs the
	 * same hql and arguments, so total follows the filter.
	 */
	public Map<String, Object> roleUsers(int page, int pageSize, String userName, String roleId) {
		List<OrgEmployee> datas = new ArrayList<OrgEmployee>();
		String hql = null;
		Long count = 0L;
		if (StringUtils.isBlank(userName)) {
			hql = " from OrgEmployee where empNum in(select empNum from OrgRoleMember where roleNum=? ) order by updateTime";
			datas = gdao.findByPage(hql, page, pageSize, roleId);
			count = gdao.count(hql, roleId);
		} else {
			userName = new StringBuilder("%").append(userName).append("%").toString();
			hql = " from OrgEmployee where empNum in(select empNum from OrgRoleMember where roleNum=? ) and (empName like ? or nickName like ?) order by updateTime";

			datas = gdao.findByPage(hql, page, pageSize, roleId, userName, userName);
			count = gdao.count(hql, roleId, userName, userName);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", count);
		map.put("rows", datas);
		return map;
	}

	/**
	 * Returns null instead of an empty list when the role has no members, so callers must check
	 * for null before iterating.
	 */
	public List<OrgEmployee> roleUsers(String roleId) {
		String hql = " from OrgEmployee where empNum in(select empNum from OrgRoleMember where roleNum=? ) order by updateTime";
		List<OrgEmployee> empList = gdao.queryHQL(hql, roleId);
		if (empList.isEmpty()) {

			return null;
		} else {
			return empList;
		}

	}

	public List<OrgRole> getUserRoles(String empNum) {
		String hql = "from OrgRole where roleNum in (select roleNum from OrgRoleMember where empNum=?)";
		List<OrgRole> orgRoles = gdao.queryHQL(hql, empNum);
		return orgRoles;
	}

	public List<OrgRole> getAllRole() {
		List<OrgRole> roles = gdao.queryHQL("from OrgRole");
		return roles;
	}

	public OrgRole getRoleById(String roleNum) {
		OrgRole orgRole = gdao.findById(OrgRole.class, roleNum);
		return orgRole;
	}

	/**
	 * A null or empty id list returns an empty list without querying. Otherwise all ids are bound
	 * as one named list parameter of a single IN query.
	 */
	public List<OrgRole> getRoleById(List<String> roleIds) {
		List<OrgRole> orgRoles = new ArrayList<OrgRole>();
		if (roleIds != null && !roleIds.isEmpty()) {
			String hql = "from  OrgRole where roleNum in (:roleNum)";
			Query query = gdao.getSession().createQuery(hql);
			query.setParameterList("roleNum", roleIds);
			orgRoles = query.list();
		}
		return orgRoles;
	}

	/**
	 * Nothing is written for an empty list. Otherwise every role goes as one JSON array into a new
	 * file under path, named by a random UUID plus ".role", so repeated exports never overwrite
	 * each other.
	 */
	public void writeRoleToFile(String path, List<OrgRole> roles) throws Exception {
		if (!roles.isEmpty()) {
			FileUtil fileUtil = new FileUtil();
			String basePath = new StringBuilder(String.valueOf(path)).append(File.separatorChar)
					.append(UUID.randomUUID().toString()).append(".role").toString();
			String rolesJson = JSON.toJSONString(roles);
			fileUtil.writeMessageToFile(basePath, rolesJson);
		}
	}

	/**
	 * Every role is checked before anything is written, so one blank code aborts the whole export.
	 * Codes are what updateByCode matches on when the file is imported.
	 */
	public void exportAllRole(String path) throws Exception {

		List<OrgRole> roles = getAllRole();
		if (!roles.isEmpty()) {
			for (OrgRole role : roles) {
				if (StringUtils.isBlank(role.getRoleCode())) {
					throw new Exception(new StringBuilder("角色名称为").append(role.getRoleName())
							.append(" 的编码为空导出终止，请先完善角色编码").toString());
				}
			}

			writeRoleToFile(path, roles);
		}
	}

	/**
	 * Each array element is turned into an id with toString. An unknown id or a blank code aborts
	 * before the file is written. An empty array writes nothing, because writeRoleToFile skips
	 * empty lists.
	 */
	public void exportRole(String path, JSONArray roleIdObj) throws Exception {
		List<OrgRole> roles = new ArrayList<OrgRole>();
		for (Object roleId : roleIdObj) {
			OrgRole role = gdao.findById(OrgRole.class, roleId.toString());
			if (role == null) {
				throw new Exception(
						new StringBuilder("角色ID：").append(roleId.toString()).append("查询不到角色信息，导出终止").toString());
			} else {
				if (StringUtils.isBlank(role.getRoleCode())) {
					throw new Exception(new StringBuilder("角色名称为：").append(role.getRoleName())
							.append(" 的编码为空导出终止，请先完善角色编码").toString());
				}
				roles.add(role);
			}
		}
		writeRoleToFile(path, roles);
	}

	/**
	 * Upserts by roleCode. An unseen code gets a fresh roleNum and is saved. A known code updates
	 * the first match with every property except roleNum, createTime and creator, so the imported
	 * roleNum never replaces the local key.
	 */
	public void updateByCode(OrgRole role) {

		List<OrgRole> roleExist = gdao.queryHQL("from OrgRole where  roleCode=?", role.getRoleCode());
		if (roleExist.isEmpty()) {
			role.setRoleNum(new StringBuilder("roleid:").append(UUID.randomUUID().toString()).toString());
			gdao.save(role);
		} else {
			OrgRole tmp = roleExist.get(0);
			BeanUtils.copyProperties(role, tmp, new String[] { "roleNum", "createTime", "creator" });
			gdao.update(tmp);
		}
	}

	/**
	 * For each zip entry, the lines are joined without separators, which JSON parsing tolerates.
	 * The text is parsed as an OrgRole array, and each role is stamped with the current time and
	 * creatorId before being passed to updateByCode. For roles that already exist, the stamped
	 * createTime and creator are dropped by that copy, so only the update fields take effect.
	 * Blank entries are skipped.
	 */
	public void importFile(MultipartFile file, HttpServletRequest request, String creatorId) throws Exception {
		if (!file.isEmpty()) {
			InputStream inputStream = file.getInputStream();
			ZipInputStream zin = new ZipInputStream(inputStream);// 输入源zip路径

			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				// The reader wraps zin and is never closed. Closing it would close the zip stream
				// and end the loop before later entries are read.
				BufferedReader in = new BufferedReader(new InputStreamReader(zin, "utf-8"));
				String s;
				StringBuffer fileContent = new StringBuffer("");
				while ((s = in.readLine()) != null) {
					fileContent.append(s);
				}
				String tmp = fileContent.toString();
				if (StringUtils.isNotBlank(tmp)) {
					List<OrgRole> roles = JSON.parseArray(tmp, OrgRole.class);
					for (OrgRole role : roles) {
						Timestamp ts = new Timestamp(System.currentTimeMillis());
						role.setCreateTime(ts);
						role.setCreator(creatorId);
						role.setUpdateBy(creatorId);
						role.setUpdateTime(ts);
						updateByCode(role);
					}
				}

			}
			zin.closeEntry();
			zin.close();

		}

	}

	/**
	 * Returns the first role with this code, or null when none matches.
	 */
	public OrgRole getByCode(String code) {

		List<OrgRole> roleExist = gdao.queryHQL("from OrgRole where  roleCode=?", code);
		if (roleExist.isEmpty()) {
			return null;
		} else {
			OrgRole tmp = roleExist.get(0);
			return tmp;
		}
	}

	/**
	 * params starts with only roleNum. A non-blank userName grows it to three values, matching the
	 * two placeholders that condition adds. The same hql and params drive both the page and the
	 * count.
	 */
	public Map<String, Object> roleAuthority(int page, int pageSize, String roleNum, String userName, String belong) {
		String condition = "";
		Object[] params = new Object[] { roleNum };
		if (StringUtils.isNotBlank(userName)) {
			condition = "and (empName like ? or nickName like ?)";
			String like = new StringBuilder("%").append(userName).append("%").toString();
			params = new Object[] { roleNum, like, like };
		}
		String hql = new StringBuilder(" from OrgEmployee where  empNum ").append(belong)
				.append("(select empNum   from OrgRoleAuthority where roleNum=?) ")
				.append(condition).append(" order by updateTime").toString();
		List<OrgEmployee> datas = gdao.findByPage(hql, page, pageSize, params);
		Long count = gdao.count(hql, params);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", count);
		map.put("rows", datas);
		return map;
	}

	/**
	 * Each empNum gets its own OrgRoleAuthority row with a "roleauth:" plus UUID key. The creator
	 * fills both the creator and updateBy fields, and each row gets its own timestamp.
	 */
	public void addAuthorityUsers(String roleNum, List<String> empNums, String creator) {
		for (String empNum : empNums) {
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			OrgRoleAuthority authority = new OrgRoleAuthority();
			authority.setAuthorityNum(new StringBuilder("roleauth:").append(UUID.randomUUID().toString()).toString());
			authority.setCreateTime(ts);
			authority.setCreator(creator);
			authority.setEmpNum(empNum);
			authority.setRoleNum(roleNum);
			authority.setUpdateBy(creator);
			authority.setUpdateTime(ts);
			gdao.save(authority);
		}
	}

	/**
	 * Loads the authority rows for this role whose empNum is in the list, then deletes them
	 * through gdao in one call.
	 */
	public void delAuthorityUsers(String roleNum, List<String> empNums) {
		String hql = "from OrgRoleAuthority where roleNum=:roleNum and empNum in (:empNum)";
		Query query = gdao.getSession().createQuery(hql);
		query.setParameter("roleNum", roleNum);
		query.setParameterList("empNum", empNums);
		List<OrgRoleAuthority> authoritys = query.list();
		gdao.delete(authoritys);
	}

	/**
	 * Builds the same tree shape as getOrgRoleTree. Here the children are only the roles that have
	 * an OrgRoleAuthority row for empNum.
	 */
	public List<Map<String, Object>> authorityRoleTree(String empNum) {
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
		List<OrgRole> orgRoles = gdao.queryHQL(
				"from OrgRole where roleNum in(select roleNum  from OrgRoleAuthority where empNum=?) ", empNum);
		for (OrgRole orgRole : orgRoles) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", orgRole.getRoleNum());
			map.put("text", orgRole.getRoleName());
			map.put("url", "children");
			map.put("state", "");
			results.add(map);
		}
		Map<String, Object> rootMap = new HashMap<String, Object>();
		rootMap.put("id", "0");
		rootMap.put("text", "角色列表");
		rootMap.put("children", results);
		root.add(rootMap);
		return root;
	}
}
