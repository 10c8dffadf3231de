/*
 * Keeps the administrators (employees and roles) of metadata records, stored as owner rows that
 * link an owner number to a metadata id and its category. create replaces a category's owners from
 * "name(id);" lists, and getOwnersData rebuilds lists in that same format. verification and
 * findByPage use the stored rows to answer whether, and over which metadata, a user holds rights,
 * directly or through role membership. Owner numbers starting with "emp" are looked up as
 * employees and all others as roles.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.entity.DatSystemMetaOwner;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.OrgRoleMember;
import com.taldelor.smartforms.exceptions.SmartformsException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatSystemMetaOwnerService extends BaseDataService {

	private static final long serialVersionUID = 9120526517631046538L;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(DatSystemMetaOwnerService.class);

	@Autowired
	private OrgEmployeeService orgEmployeeService;

	@Autowired
	private OrgRoleService orgRoleService;

	/**
	 * 重新设置数据分类下所有元数据的管理员（人员和角色）
	 * 
	 * @param currentUser
	 * @param empIds
	 * @param roleIds
	 * @param metaCataId
	 * @throws SmartformsException 
	 */
	public void create(String currentUser, String empIds, String roleIds,
			String metaCataId) throws SmartformsException {
		List<String> eIds = new ArrayList<String>();
		List<String> rIds = new ArrayList<String>();
		if (StringUtils.isNotBlank(empIds)) {
			String[] es = empIds.split(";");
			for (String eId : es) {
				// The id is the text after the first "(" up to the last character. For
				// "Ann(emp01)", indexOf gives 3 and the length is 10, so substring(4, 9) yields
				// "emp01". An entry with no "(" gives start 0, so only its last character is
				// dropped.
				String id = eId.substring(eId.indexOf("(") + 1,
						eId.length() - 1);
				eIds.add(id);
			}
		}
		if (StringUtils.isNotBlank(roleIds)) {
			String[] rs = roleIds.split(";");
			for (String rId : rs) {
				String id = rId.substring(rId.indexOf("(") + 1,
						rId.length() - 1);
				rIds.add(id);
			}
		}
		// When the category has no metadata, the exception below is thrown before any owner row is
		// deleted.
		List<DatSystemMeta> metas = gdao.queryHQL(
				"from DatSystemMeta where metaCataId=?", metaCataId);
		if (metas != null && metas.size() > 0) {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			List<DatSystemMetaOwner> owners = new ArrayList<DatSystemMetaOwner>();
			// All owner rows of the category are removed before new ones are built, so the call
			// replaces the current owners rather than adding to them.
			for (DatSystemMeta meta : metas) {
				gdao.deleteByHql(
						"delete DatSystemMetaOwner where cataId=?",
						metaCataId);
			}
			// Role ids come before employee ids. One owner row is built per metadata per id, so 3
			// metadata and 2 ids give 6 rows. Repeated ids are not merged.
			ArrayList<String> ids = new ArrayList<String>();
			ids.addAll(rIds);
			ids.addAll(eIds);
			for (DatSystemMeta meta : metas) {
				for (String id : ids) {
					DatSystemMetaOwner owner = new DatSystemMetaOwner();
					owner.setSmoId("sysmetaowner:" + UUID.randomUUID().toString());
					owner.setOwnerNum(id);
					owner.setMetaId(meta.getMetaId());
					owner.setCataId(meta.getMetaCataId());
					owner.setCreateTime(timestamp);
					owner.setUpdateTime(timestamp);
					owner.setCreator(currentUser);
					owner.setUpdateBy(currentUser);
					owners.add(owner);
				}
			}
			// The rows are saved in one call after every one has been built.
			gdao.save(owners);
		} else {
			throw new SmartformsException("不存在的分类");
		}
	}

	/**
	 * 通过数据分类ID查询已授权的信息
	 * 
	 * @param cataId
	 * @return
	 */
	public Map<String, Object> getOwnersData(String cataId) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		List<DatSystemMetaOwner> owners = gdao.queryHQL(
				"from DatSystemMetaOwner where cataId=?", cataId);
		// The builders stay null and the map stays empty when the category has no owners, so
		// callers get no keys at all in that case.
		StringBuilder userIds = null;
		StringBuilder roleIds = null;
		StringBuilder userNames = null;
		StringBuilder roleNames = null;
		if (owners != null && owners.size() > 0) {
			userIds = new StringBuilder();
			roleIds = new StringBuilder();
			userNames = new StringBuilder();
			roleNames = new StringBuilder();
			for (DatSystemMetaOwner o : owners) {
				if (o.getOwnerNum().startsWith("emp")) {
					OrgEmployee employee = orgEmployeeService.getUser(o
							.getOwnerNum());
					// An owner appears once per metadata of the category. An owner is therefore
					// skipped when its number or name is already found, by substring search, in
					// the text built so far.
					if (employee != null && userIds.indexOf(employee.getEmpNum()) == -1
							&& userNames.indexOf(employee.getNickName()) == -1) {
						// Writes "Nick(emp01);", the same form that create parses back into ids.
						userIds.append(employee.getNickName()).append("(")
								.append(employee.getEmpNum()).append(");");
						userNames.append(employee.getNickName()).append(";");
					}
				} else {
					OrgRole role = orgRoleService.getRoleById(o.getOwnerNum());
					if (role != null && roleIds.indexOf(role.getRoleNum()) == -1
							&& roleNames.indexOf(role.getRoleName()) == -1) {
						roleIds.append(role.getRoleName()).append("(")
								.append(role.getRoleNum()).append(");");
						roleNames.append(role.getRoleName()).append(";");
					}
				}
			}
			result.put("userIds", userIds.toString());
			result.put("userNames", userNames.toString());
			result.put("roleIds", roleIds.toString());
			result.put("roleNames", roleNames.toString());
		}
		return result;
	}

	/**
	 * 身份验证
	 * 
	 * @param metaType
	 * @param currentUser 
	 * @return
	 */
	public Map<String, Object> verification(String metaType, String currentUser) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		List<DatSystemMeta> metas = gdao.queryHQL(
				"from DatSystemMeta where metaType=?", metaType);
		if(metas != null && metas.size() > 0){
			// Only the first metadata of the given type is checked.
			DatSystemMeta meta = metas.get(0);
			List<DatSystemMetaOwner> owners = gdao.queryHQL("from DatSystemMetaOwner where metaId='" + meta.getMetaId() + "'");
			if(owners != null && owners.size() > 0){
				for(DatSystemMetaOwner o : owners){
					if (o.getOwnerNum().startsWith("emp")) {
						OrgEmployee employee = orgEmployeeService.getUser(o.getOwnerNum());
						if(employee != null){
							if(employee.getEmpNum().equals(currentUser)){
								// The key is only ever set to true. A missing "isPass" means the
								// user was not found among the owners.
								result.put("isPass", true);
							}
						}
					} else {
						// A non-employee owner number is used as a role number, and the role's
						// members are compared by employee number.
						List<OrgRoleMember> roleUsers = gdao.queryHQL("from OrgRoleMember where roleNum=?", o.getOwnerNum());
						for(OrgRoleMember rm : roleUsers){
							if(rm.getEmpNum().equals(currentUser)){
								result.put("isPass", true);
							}
						}
					} 
				}
			}
		}
		return result;
	}

	/**
	 * 查询出当前用户拥有管理权限的元数据
	 * 
	 * @param page
	 * @param rows
	 * @param metaName
	 * @param metaType
	 * @param currentUser
	 * @param currentUserName
	 * @return
	 */
	public Map<String, Object> findByPage(Integer page, Integer rows,
			String metaName, String metaType, String currentUser,
			String currentUserName) throws SmartformsException {
		// Selects metadata whose owner number equals the user or a role the user belongs to. The
		// count query below reuses this text from "from DatSystemMeta m," onward.
		String queryHql = "select new com.taldelor.smartforms.entity.DatSystemMeta(m) "
				+ "from DatSystemMeta m,"
				+ "DatSystemMetaOwner o "
				+ "where o.metaId=m.metaId "
				+ "and (o.ownerNum='" + currentUser + "'"
				+ " or o.ownerNum in (select roleNum from OrgRoleMember where empNum='"
				+ currentUser + "'))";
		// Parameters are added in the same order as the "?" placeholders appended to the query.
		List<Object> params = new ArrayList<Object>();
		if(StringUtils.isNotBlank(metaName)) {
			queryHql += " and m.metaName like ?";
			params.add("%" + metaName + "%");
		}
		if(StringUtils.isNotBlank(metaType)) {
			queryHql += " and m.metaType=?";
			params.add(metaType);
		}
		// The ordering is added only to the page query, not to the stored text used for counting.
		List<DatSystemMeta> systemMetas = gdao.findByPage(queryHql + " order by m.updateTime desc", page, rows, params.toArray());
		for(DatSystemMeta systemMeta : systemMetas){
			// The returned objects get nicknames in place of the creator and updater numbers. A
			// number stays as it is when no employee is found.
			OrgEmployee creator = orgEmployeeService.getUser(systemMeta.getCreator());
			OrgEmployee updateBy = orgEmployeeService.getUser(systemMeta.getUpdateBy());
			if(creator != null){
				systemMeta.setCreator(creator.getNickName());
			}
			if(updateBy != null){
				systemMeta.setUpdateBy(updateBy.getNickName());
			}
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		// The select-new head is cut off so the same filters and parameters give the total row
		// count.
		List<Number> counts = gdao.queryHQL("select count(*) "
				+ queryHql.substring(queryHql.indexOf("from DatSystemMeta m,")), params.toArray());
		result.put("total", counts == null || counts.isEmpty() || counts.get(0) == null ? 0 : counts.get(0).intValue());
		result.put("rows", systemMetas);
		return result;
	}
	
}
