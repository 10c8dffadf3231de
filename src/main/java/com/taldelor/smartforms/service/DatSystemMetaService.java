/*
 * Manages system metadata records grouped into categories, and the owner rows that give employees
 * or roles access to a category's records, persisting through the inherited gdao. Listing methods
 * query records and then replace the stored creator and updater identifiers on the returned
 * objects with employee nick names looked up through orgEmployeeService. Create and update require
 * a name unique within its category and an existing category. createOrUpdateOwner writes owner
 * rows per record, getOwnersData turns them back into display strings, and verification and
 * ownerFindByPage combine them with role membership to decide what the current user may see. Excel
 * helpers map spreadsheet rows to records and records to rows.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.entity.DatSystemMetaCata;
import com.taldelor.smartforms.entity.DatSystemMetaOwner;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.OrgRoleMember;
import com.taldelor.smartforms.exceptions.SmartformsException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatSystemMetaService extends BaseDataService{
	private static final long serialVersionUID = 353269057691531659L;

	private static final Logger LOGGER = LoggerFactory.getLogger(DatSystemMetaService.class);
	/**
	 * Resolves stored employee identifiers to employees, both for nick-name display and for owner
	 * checks against the current user.
	 */
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	/**
	 * Used only by getOwnersData, to turn role owner numbers into role names.
	 */
	@Autowired
	private OrgRoleService orgRoleService;
	/**
	 * 
	 * @param page
	 * @param rows
	 * @return
	 * @throws SmartformsException
	 */
	public Map<String, Object> findByPage(Integer page, Integer rows,String metaName,String metaCataId,String currentUser) throws SmartformsException {
		// Applies the optional name and category filters to one where clause that feeds both the
		// page query and the count, so "total" counts every match while "rows" holds one page. Any
		// failure is logged and rethrown wrapped in SmartformsException.
		try {
			// The constant "1=1" condition lets each optional filter be appended as " and ..."
			// without tracking whether it is the first condition.
			String queryHql = "from DatSystemMeta where 1=1 ";

			List<DatSystemMeta> systemMetas;			
			Long totalNum = 0L;
			
			if(StringUtils.isNotBlank(metaName)) {
				// The name is matched as a substring, e.g. "host" also finds "dbhost".
				queryHql += "  and metaName like '%"+quoteLiteral(metaName)+"%'";
			}
			
			if(StringUtils.isNotBlank(metaCataId)){
				queryHql += "  and metaCataId='"+quoteLiteral(metaCataId)+"'";
			}

			// Ordering is added only to the page query, newest update first; the count uses the
			// bare clause.
			systemMetas = gdao.findByPage(queryHql + " order by updateTime desc", page, rows);
			totalNum = gdao.count(queryHql);
			
			ArrayList<DatSystemMeta> metas = new ArrayList<DatSystemMeta>();
			
			for(DatSystemMeta datSystemMeta:systemMetas) {
				metas.add(datSystemMeta);
			}
			
			for(DatSystemMeta systemMeta:metas) {
				//用户有可能不存在或者注销了
				OrgEmployee creator = orgEmployeeService.getUser(systemMeta.getCreator());
				OrgEmployee updateBy = orgEmployeeService.getUser(systemMeta.getUpdateBy());
				if(creator!=null) {
					// When no employee is found, the raw identifier stays in place.
					systemMeta.setCreator(creator.getNickName());
				}
				if(updateBy!=null) {
					systemMeta.setUpdateBy(updateBy.getNickName());
				}
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("total", totalNum);
			map.put("rows", metas);
			return map;
		} catch (Exception e) {
			LOGGER.error("系统元数据获取分页信息时出现错误:",e);
			throw new SmartformsException(e);
		}
	}
	
	/**
	 * Doubles every single quote so the value stays inside a quoted literal, e.g. a'b becomes
	 * a''b.
	 */
	private static String quoteLiteral(String value) {
		return value.replace("'", "''");
	}
	
	/**
	 * 
	 * @param systemMeta
	 * @return
	 * @throws SmartformsException
	 */
	public DatSystemMeta create(DatSystemMeta systemMeta) throws SmartformsException {
		
		// Any id supplied by the caller is overwritten with "sysmeta:" plus a random UUID.
		systemMeta.setMetaId(new StringBuilder("sysmeta:").append(UUID.randomUUID().toString()).toString());

		//元数据名字prefix：请修改名字：
		if(!StringUtils.isNotBlank(systemMeta.getMetaName())) {
			// A blank name is replaced by a placeholder prefix plus a random UUID, which also lets
			// it pass the duplicate check below.
			systemMeta.setMetaName(new StringBuilder("请修改名字：").append(UUID.randomUUID().toString()).toString());
		}
		// Names only need to be unique within one category; the same name may exist in another
		// category.
		List<DatSystemMeta> systemMetas = gdao.queryHQL("from DatSystemMeta where metaName=? and metaCataId=?",systemMeta.getMetaName(),systemMeta.getMetaCataId());
		if(!systemMetas.isEmpty()) {
			throw new SmartformsException("存在同名系统元数据");
		}
		// The category is checked after the name check, and nothing is saved if either check
		// fails.
		DatSystemMetaCata cata = gdao.findById(DatSystemMetaCata.class, systemMeta.getMetaCataId());
		if(cata==null) {
			throw new SmartformsException("不存在的系统元数据分类");
		}
		gdao.save(systemMeta);
		return systemMeta;
	}

	/**
	 * 
	 * @param systemMeta
	 * @return
	 * @throws SmartformsException
	 */
	public DatSystemMeta update(DatSystemMeta systemMeta) throws SmartformsException {
		// The persisted record is loaded by id; an unknown id is rejected before any change.
		DatSystemMeta meta = gdao.findById(DatSystemMeta.class, systemMeta.getMetaId());
		if(meta==null) {
			throw new SmartformsException("错误的更新对象");
		}
		
		// Excluding the record's own id lets an update keep its current name.
		List<DatSystemMeta> systemMetas = gdao.queryHQL("from DatSystemMeta where metaName=? and metaCataId=? and metaId!=?",systemMeta.getMetaName(),systemMeta.getMetaCataId(),systemMeta.getMetaId());
		if(!systemMetas.isEmpty()) {
			throw new SmartformsException("存在同名的系统元数据信息");
		}
		// Spring's copyProperties copies every other property, including null values, from the
		// incoming object onto the loaded one; createTime and creator keep their stored values.
		BeanUtils.copyProperties(systemMeta, meta,new String[] {"createTime","creator"});
		DatSystemMetaCata metaCata = gdao.findById(DatSystemMetaCata.class, systemMeta.getMetaCataId());
		// On this failure gdao.update is not reached.
		if(metaCata==null) {
			throw new SmartformsException("不存在的系统元数据分类");
		}
		gdao.update(meta);
		return meta;
	}

	/**
	 * 
	 * @param metaIds
	 * @throws SmartformsException
	 */
	public void delete(List<String> metaIds) throws SmartformsException {
		try {
			// Ids with no record are skipped; for each found record its owner rows are deleted by
			// metaId after the record itself.
			for (String metaId : metaIds) {
				DatSystemMeta meta = gdao.findById(DatSystemMeta.class, metaId);
				if (meta != null) {
					gdao.delete(meta);
					gdao.deleteByHql("delete DatSystemMetaOwner where metaId=?", metaId);
				}
			}
		} catch (Exception e) {
			throw new SmartformsException(e);
		}
	}
	
	/**
	 * 
	 * @param excelData
	 * @param importMetaCataId
	 * @return
	 * @throws SmartformsException
	 * @throws ParseException 
	 */
	public List<DatSystemMeta> excelImport(List<List<Object>> excelData,String importMetaCataId) throws ParseException, SmartformsException {

		// Column 1 is the name, column 2 the value and column 8 the description, matching the
		// excelExportData layout; the category comes from the parameter, not the sheet. Records
		// are only built and returned, not saved. A row with fewer than nine cells or a null cell
		// in those columns throws.
		ArrayList<DatSystemMeta> metas = new ArrayList<DatSystemMeta>();
		for (List<Object> row : excelData) {
			DatSystemMeta meta = new DatSystemMeta();
			meta.setMetaName(row.get(1).toString());
			meta.setMetaValue(row.get(2).toString());
			meta.setMetaCataId(importMetaCataId);
			meta.setDescription(row.get(8).toString());
			metas.add(meta);
		}
		return metas;
	}
	
	/**
	 * Each row is id, name, value, category id, create time, creator, update time, updater,
	 * description, extMeta, indexes 0 to 9.
	 */
	public List<List<String>> excelExportData(List<String> metaIds,String metaCataId) {
		List<List<String>> result = new ArrayList<List<String>>();
		
		String pattern = "yyyy-MM-dd HH:mm:ss";

		// A new formatter per call keeps the formatter unshared between calls.
		SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
		
		// A null or empty id list yields an empty result.
		if(metaIds==null||metaIds.size()<1) {
			return result;
		}
		
		
		for(String metaId:metaIds) {

			DatSystemMeta meta = gdao.findById(DatSystemMeta.class, metaId);
			// Ids with no record produce no row.
			if(meta!=null) {
				List<String> row = new ArrayList<String>();
				row.add(meta.getMetaId());
				row.add(meta.getMetaName());
				row.add(meta.getMetaValue());
				row.add(meta.getMetaCataId());
				// The record must have create and update times, since formatting a null date
				// throws.
				String createTime = df.format(meta.getCreateTime());
				row.add(createTime);
				row.add(meta.getCreator());

				String updateTime = df.format(meta.getUpdateTime());
				row.add(updateTime);
				row.add(meta.getUpdateBy());
				row.add(meta.getDescription());
				row.add(meta.getExtMeta());
				result.add(row);
			}
		}
		
		return result;
	}

	/**
	 * 根据 树结点显示内容
	 * @param metaCataId
	 * @return
	 */
	public List<DatSystemMeta> getByCataId(String metaCataId) {
		// Records come back newest first.
		String hql = "from DatSystemMeta where metaCataId=? order by createTime desc";
		final List<DatSystemMeta> datSystemMetas = gdao.queryHQL(hql,metaCataId);
		return datSystemMetas;
	}
	
	/**
	 * @param currentUser
	 * @param empIds
	 * @param roleIds
	 * @param metaCataId
	 * @throws SmartformsException 
	 */
	public void createOrUpdateOwner(String currentUser,String empIds, String roleIds, String metaCataId) throws SmartformsException {
		
		// Both id strings have the form "Name(id);Name(id)", the same form getOwnersData produces.
		List<String> eIds = new ArrayList<String>();
		List<String> rIds = new ArrayList<String>();
		if(StringUtils.isNotBlank(empIds)) {

			String [] es = empIds.split(";");
			for(String eId :es) {
				// Takes the text between the first "(" and the last character, e.g.
				// "Alice(empid:7)" gives "empid:7"; without "(" the start index becomes 0 and only
				// the last character is dropped, so "abc" gives "ab".
				String id = eId.substring(eId.indexOf("(")+1, eId.length()-1);
				eIds.add(id);
			}
		}
		if(StringUtils.isNotBlank(roleIds)) {
			String [] rs = roleIds.split(";");
			for( String rId : rs) {
				String id = rId.substring(rId.indexOf("(")+1, rId.length()-1);
				rIds.add(id);
			}
		}
		// Existence of the category is judged by its records: a category with no records is
		// rejected.
		List<DatSystemMeta> metas = gdao.queryHQL("from DatSystemMeta where metaCataId=?", metaCataId);
		if( metas!=null && metas.size()>0 ) {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			List<DatSystemMetaOwner> owners = new ArrayList<DatSystemMetaOwner>();
			for(DatSystemMeta meta : metas) {
				// Removes every owner row of the category, so owners absent from the new lists
				// lose access.
				gdao.deleteByHql("delete DatSystemMetaOwner where cataId=?", metaCataId);
			}
			ArrayList<String> ids = new ArrayList<String>();
			// Role ids come before employee ids; duplicates are not removed, so an id given twice
			// yields two rows per record.
			ids.addAll(rIds);
			ids.addAll(eIds);
			// One owner row per record and owner, e.g. 3 records and 2 owners give 6 rows, all
			// with the same timestamp and user.
			for(DatSystemMeta meta : metas) {
				for(String id : ids) {
					DatSystemMetaOwner owner = new DatSystemMetaOwner();
					owner.setSmoId(new StringBuilder("sysmetaowner:").append(UUID.randomUUID().toString()).toString());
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
			gdao.save(owners);
		}else {
			throw new SmartformsException("不存在的分类");
		}
	}
	
	/**
	 * Builds "Name(number);" strings and plain "Name;" lists for employees and roles; the four
	 * keys are present only when the category has owner rows.
	 */
	public Map<String, Object> getOwnersData(String cataId) {
		

		Map <String,Object> result = new HashMap<String, Object>();
		List<DatSystemMetaOwner> owners = gdao.queryHQL("from DatSystemMetaOwner where cataId=?", cataId);
		StringBuilder userIds = null;
		StringBuilder roleIds = null;
		StringBuilder userNames = null;
		StringBuilder roleNames = null;
		if( owners != null && owners.size() > 0 ) {
			userIds = new StringBuilder();
			roleIds = new StringBuilder();
			userNames = new StringBuilder();
			roleNames = new StringBuilder();
			for(DatSystemMetaOwner o : owners) {
				// Owner numbers starting with "emp" are treated as employees, all others as roles.
				if( o.getOwnerNum().startsWith("emp") ) {
					OrgEmployee employee = orgEmployeeService.getUser(o.getOwnerNum());
					// Each owner is stored once per record, so this skips an employee whose number
					// or nick name already appears anywhere in the text built so far; e.g. two
					// records and one employee give two rows but one entry.
					if( employee != null && userIds.indexOf(employee.getEmpNum())==-1 &&  userNames.indexOf(employee.getNickName())==-1 ) {
						userIds.append(new StringBuilder(String.valueOf(employee.getNickName())).append("(").append(employee.getEmpNum()).append(");").toString());
						userNames.append(new StringBuilder(String.valueOf(employee.getNickName())).append(";").toString());
					}
				}else {
					OrgRole role = orgRoleService.getRoleById(o.getOwnerNum());
					// Same de-duplication for roles, by role number and role name.
					if(role != null && roleIds.indexOf(role.getRoleNum())==-1 && roleNames.indexOf(role.getRoleName())==-1) {
						roleIds.append(new StringBuilder(String.valueOf(role.getRoleName())).append("(").append(role.getRoleNum()).append(");").toString());
						roleNames.append(new StringBuilder(String.valueOf(role.getRoleName())).append(";").toString());
					}
				}
			}
			result.put("userIds", userIds.toString());
			result.put("userNames", userNames.toString());
			result.put("roleIds", roleIds.toString());
			result.put("roleNames", roleNames.toString());
			return result;
		}else {
			//返回一个result;避免了前端直接查询为空的情况
			return result;
		}
	}
	
	/**
	 * @param metaCataId
	 * @param currentUser
	 * @return
	 */
	public boolean verification(String metaCataId, String currentUser) {
		
		// Returns true if the current user created the category, is an owner employee, or is a
		// member of an owner role; a blank id or an unknown category with no owners gives false.
		if( StringUtils.isNotBlank(metaCataId)  ) {
			DatSystemMetaCata cata =  gdao.findById(DatSystemMetaCata.class, metaCataId);
			if(cata!=null && cata.getCreator().equals(currentUser) ) {
				return true;
			}
			//查询出当前分类相关的owners 然后根据其中的empNum去查询
			List<DatSystemMetaOwner> owners = gdao.queryHQL("from DatSystemMetaOwner where cataId=?", metaCataId);
			if(owners!=null && owners.size()>0) {
				for( DatSystemMetaOwner o : owners ) {
					if( o.getOwnerNum().startsWith("emp") ) {
						//实时查询 可能该用户被删除
						OrgEmployee employee = orgEmployeeService.getUser(o.getOwnerNum());
						// The current user is compared with the employee number, not the nick
						// name.
						if(employee!=null && employee.getEmpNum().equals(currentUser)){
							return true;
						}
					}else {
						// Role owners are checked through OrgRoleMember rows whose roleNum equals
						// the owner number.
						List<OrgRoleMember> roleUsers = gdao.queryHQL("from OrgRoleMember where roleNum=?", o.getOwnerNum());
						for(OrgRoleMember rm : roleUsers) {
							if(rm.getEmpNum().equals(currentUser)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * 
	 * @param page
	 * @param rows
	 * @return
	 * @throws SmartformsException
	 */
	@SuppressWarnings("unlikely-arg-type")
	public Map<String, Object> ownerFindByPage(Integer page, Integer rows,String metaName,String metaCataId,String currentUser) throws SmartformsException {
		// No paging is applied, so "total" is always the size of "rows".
		Map<String, Object> result = new HashMap<String, Object>();
		if( StringUtils.isNotBlank(metaCataId)) {
			//通过分类查询    查看分类是否是当前用户创建
			//如果不是用户所创   那么就 权限当中的用户

			DatSystemMetaCata cata = gdao.findById(DatSystemMetaCata.class, metaCataId);
			if(cata==null) {
				throw new SmartformsException("不存在的分类");
			}
			// The category's creator gets all its records, with the name filter bound as a
			// parameter.
			if( cata.getCreator().equals(currentUser) ) {
				List<String> params = new ArrayList<String>();
				StringBuilder hql = new StringBuilder();
				hql.append("from DatSystemMeta where metaCataId=? ");
				params.add(metaCataId);
				if( StringUtils.isNotBlank(metaName) ) {
					hql.append(" and metaName like ? ");
					params.add("%" + metaName + "%");
				}
				final List<DatSystemMeta> metas = gdao.queryHQL(hql.toString(), params.toArray());
				result.put("total",metas.size());
				result.put("rows", metas);
			}else {
				//如果可以查询owner表中的信息,可以通过到uer和role的对应的dao取查询
				//两个两个查询符合当前用户的分类  
				//emp和role两个存在重复的可能  考虑过滤
				List<DatSystemMetaOwner> allOwners = gdao.queryHQL("from DatSystemMetaOwner");
				List<String> metaCataIds = new ArrayList<String>();
				if(allOwners!=null && allOwners.size()>0) {
					
					for(DatSystemMetaOwner o : allOwners) {
						// In this method employee owners are recognised by the "empid:" prefix;
						// any other row is treated as a role.
						if( o.getOwnerNum().startsWith("empid:") ) {
							OrgEmployee employee = orgEmployeeService.getUser(o.getOwnerNum());
							//有可能用户是不存在或者离职的
							if( employee != null && employee.getEmpNum().equals(currentUser) && !metaCataIds.contains(o.getCataId()) && o.getCataId().equals(metaCataId)) {
								metaCataIds.add(o.getCataId());
							}
						}else {
							List<OrgRoleMember> roleUsers = gdao.queryHQL("from OrgRoleMember where roleNum=?", o.getOwnerNum());
							for(OrgRoleMember rm : roleUsers) {
								if(rm.getEmpNum().equals(currentUser) && !metaCataIds.contains(o.getCataId()) && o.getCataId().equals(metaCataId)) {
									metaCataIds.add(o.getCataId());
								}
							}
						}
					}
				}
				// With no matching grant, the result map is returned without "total" or "rows".
				if(!metaCataIds.isEmpty()) {
					//如果metaCatas不是空  那么久执行
					List<DatSystemMeta> metas = new ArrayList<DatSystemMeta>();
					for(String cId : metaCataIds) {
						List<String> params = new ArrayList<String>();
						StringBuilder hql = new StringBuilder();
						hql.append("from DatSystemMeta where metaCataId=?");
						params.add(cId);
						if(StringUtils.isNotBlank(metaName)) {
							hql.append(" and metaName like ?");
							params.add("%" + metaName + "%");
						}
						List<DatSystemMeta> ms = gdao.queryHQL(hql.toString(),params.toArray());
						if(ms!=null && !ms.isEmpty()) {
							metas.addAll(ms);
						}
					}
					result.put("total", metas.size());
					result.put("rows", metas);
				}
			}
		}else {

			// Without a category, the user sees records of every category they created plus every
			// category granted to them or to one of their roles.
			List<DatSystemMetaCata> metaCatas = gdao.findAll(DatSystemMetaCata.class);
			List<String> cataIds = new ArrayList<String>();
			if( metaCatas!=null && !metaCatas.isEmpty()) {
				for( DatSystemMetaCata c : metaCatas ) {
					// The contains checks keep each category id once, so no record is added twice.
					if(c.getCreator().equals(currentUser) && !cataIds.contains(c.getCataId())) {
						cataIds.add(c.getCataId());
					}
				}
			}
			List<DatSystemMetaOwner> allOwners = gdao.queryHQL("from DatSystemMetaOwner");
			if(allOwners!=null && allOwners.size()>0) {
				for(DatSystemMetaOwner o : allOwners) {
					if( o.getOwnerNum().startsWith("empid:") ) {
						OrgEmployee employee = orgEmployeeService.getUser(o.getOwnerNum());
						//有可能用户是不存在或者离职的
						if( employee != null && employee.getEmpNum().equals(currentUser) && !cataIds.contains(o.getCataId())) {
							cataIds.add(o.getCataId());
						}
					}else {
						List<OrgRoleMember> roleUsers = gdao.queryHQL("from OrgRoleMember where roleNum=?", o.getOwnerNum());
						for(OrgRoleMember rm : roleUsers) {
							if(rm.getEmpNum().equals(currentUser) && !cataIds.contains(o.getCataId())) {
								cataIds.add(o.getCataId());
							}
						}
					}
				}
			}
			// Records are gathered category by category, in the order the ids were collected.
			List<DatSystemMeta> metas = new ArrayList<DatSystemMeta>();
			if(!cataIds.isEmpty()) {
				//如果metaCatas不是空  那么久执行
				for(String cId : cataIds) {
					List<String> params = new ArrayList<String>();
					StringBuilder hql = new StringBuilder();
					hql.append("from DatSystemMeta where metaCataId=?");
					params.add(cId);
					if(StringUtils.isNotBlank(metaName)) {
						hql.append(" and metaName like ?");
						params.add("%" + metaName + "%");
					}
					List<DatSystemMeta> ms = gdao.queryHQL(hql.toString(),params.toArray());
					if(ms!=null && !ms.isEmpty()) {
						metas.addAll(ms);
					}
				}
			}
			result.put("total", metas.size());
			result.put("rows", metas);
		}

		//暂时不需要分页数据
		List<DatSystemMeta> metas = (List<DatSystemMeta>) result.get("rows");
		if(metas!=null && !metas.isEmpty()) {
			for( DatSystemMeta m : metas ) {
				// Same nick-name substitution as in findByPage.
				OrgEmployee creator = orgEmployeeService.getUser(m.getCreator());
				OrgEmployee updateBy = orgEmployeeService.getUser(m.getUpdateBy());
				if(creator!=null) {
					m.setCreator(creator.getNickName());
				}
				if(updateBy!=null) {
					m.setUpdateBy(updateBy.getNickName());
				}
			}
			return result;
		}else {
			return result;
		}
	}
	
	/**
	 * @param metaId
	 * @return
	 */
	public DatSystemMeta getMetaByMetaId(String metaId) {
		// Returns the first match, or null when none exists.
		String metaHQL = "from DatSystemMeta where metaId = ?";
		List<DatSystemMeta> metas = gdao.queryHQL(metaHQL, metaId);
		if(metas.isEmpty()) {
			return null;
		}else {
			return metas.get(0);
		}
	}
	/**
	 * 根据树名获取分类下的元数据
	 * @param nodeName
	 * @return
	 */
	public List<DatSystemMeta> getMetaByNodeName(String nodeName) {
		// When several categories share the name, the oldest one is used; no match gives an empty
		// list.
		String hql = "from DatSystemMetaCata where cataName=? order by createTime";
		final List<DatSystemMetaCata> metaCatas = gdao.queryHQL(hql,nodeName);
		List<DatSystemMeta> metas = new ArrayList<DatSystemMeta>();
		if(metaCatas!=null && !metaCatas.isEmpty()) {
			DatSystemMetaCata cata = metaCatas.get(0);
			String hql2 = "from DatSystemMeta where metaCataId= ? ";
			metas = gdao.queryHQL(hql2,cata.getCataId());
		}
		return metas;
	}
	/**
	 * 
	 * @param cataId
	 * @param metaName
	 * @return
	 */
	public DatSystemMeta getMetaByMetaNameAndCataId(String cataId,String metaName) {
		// Returns the first record with this name in the category, or null.
		String hql = "from DatSystemMeta where metaName=? and metaCataId=?";
		List<DatSystemMeta> systemMetas = gdao.queryHQL(hql, metaName,cataId);
		if(systemMetas.isEmpty()) {
			return null;
		}
		return systemMetas.get(0);
	}
}
