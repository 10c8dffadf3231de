/*
 * Builds menu trees for an easyui front end and for an admin view, saves and deletes menu item
 * records, and reports which employees and roles are granted given menus. An employee sees an item
 * of type "1" if it is granted directly through OrgEmployeeMenuItem or through a role the employee
 * belongs to through OrgRoleMenuItem and OrgRoleMember. getUserMenuItem resolves these grants for
 * one parent and feeds sysMenuItem and the recursive adminMenuItem. userAuthorityAdminMenu stores
 * a URL-to-flag map in the Shiro session. getMenuAuthInfo gathers per-menu employee and role rows
 * and folds repeated rows by id.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.FmwMenuItem;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgEmployeeMenuItem;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.OrgRoleMenuItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.hibernate.Query;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MenuItemService extends BaseDataService {

	/**
	 * 根据员工号和父节点查找所有的子菜单
	 * 
	 * @param parentItemId
	 *            父菜单项
	 * @param employeeId
	 *            员工Id
	 * @return
	 */
	public List<FmwMenuItem> getUserMenuItem(String parentItemId, String employeeId) {
		String hql = "from FmwMenuItem where parentItemId=? and itemType=?  and  itemId in ";
		String roleHql = " (select itemId from OrgRoleMenuItem where roleNum in(select roleNum from OrgRoleMember where empNum=?))";
		String employHql = "(select itemId from OrgEmployeeMenuItem where empNum=?) ";

		// Parameters bind in order: parentItemId, item type "1", then employeeId for the single
		// empNum placeholder in the appended subquery.
		List<FmwMenuItem> employMenuItems = gdao.queryHQL(hql + employHql, parentItemId, "1", employeeId);

		List<FmwMenuItem> roleMenuItems = gdao.queryHQL(hql + roleHql, parentItemId, "1", employeeId);

		List<FmwMenuItem> fmwMenuItems = new ArrayList<FmwMenuItem>();

		if (!roleMenuItems.isEmpty()) {
			fmwMenuItems.addAll(roleMenuItems);
		}
		if (!employMenuItems.isEmpty()) {
			fmwMenuItems.addAll(employMenuItems);
		}
		// Removes an item granted both directly and by role, using FmwMenuItem's equals/hashCode.
		// The set also discards ordering, which is why callers sort afterwards.
		HashSet<FmwMenuItem> tmp = new HashSet<FmwMenuItem>(fmwMenuItems);
		
		fmwMenuItems.clear();
		fmwMenuItems.addAll(tmp);
		return fmwMenuItems;
	}

	/**
	 * 根据父节点和员工号查询所有的子菜单项, 生成easyui需要树json
	 * 
	 * 
	 * @param parentItemId
	 * @return json
	 */
	public List<Map<String, Object>> sysMenuItem(String parentItemId, String employeeId) {
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		List<FmwMenuItem> fmwMenuItems = getUserMenuItem(parentItemId, employeeId);
		
		// 根据sortNum降序排序, itemId降序
		Collections.sort(fmwMenuItems, new Comparator<FmwMenuItem>() {
			@Override
			public int compare(FmwMenuItem mitem1, FmwMenuItem mitem2) {
				// 根据序号降序比较
				int diff = new Integer(mitem2.getSortNum()).compareTo(new Integer(mitem1.getSortNum()));
				if (diff == 0) {
					// 序号相等则继续根据ID降序继续比较
					return mitem2.getItemId().compareTo(mitem1.getItemId());
				}
				return diff;
			}
		});

		for (FmwMenuItem fmwMenuItem : fmwMenuItems) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", fmwMenuItem.getItemId());
			map.put("text", fmwMenuItem.getItemName());
			map.put("animate", true);

			// Runs the two grant queries again for each item, only to decide whether the node has
			// visible children. An item with none becomes a leaf with an empty state, otherwise it
			// is marked "closed".
			List<FmwMenuItem> obj = getUserMenuItem(fmwMenuItem.getItemId(), employeeId);
			if (obj.size() == 0) {
				map.put("state", "");
				map.put("isLeaf", true);
			} else {
				map.put("state", "closed");
				map.put("isLeaf", false);
			}
			map.put("url", fmwMenuItem.getItemUrl());
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("target", fmwMenuItem.getItemTarget());
			map.put("attributes", attributes);
			map.put("iconCls", fmwMenuItem.getItemIcon());
			results.add(map);
		}
		return results;
	}

	/**
	 * 根据角色白名单加载所有菜单项
	 */
	public void userAuthorityAdminMenu(String employeeId) {
		// There is no parent filter here, so this covers every type "1" item granted to the
		// employee at any depth.
		String hql = "from FmwMenuItem where   itemType='1' and itemId in ";
		String roleHql = " (select itemId from OrgRoleMenuItem where roleNum in(select roleNum from OrgRoleMember where empNum=?))";
		String employHql = "(select itemId from OrgEmployeeMenuItem where empNum=?) ";

		List<FmwMenuItem> employMenuItems = gdao.queryHQL(hql + employHql, employeeId);

		List<FmwMenuItem> roleMenuItems = gdao.queryHQL(hql + roleHql, employeeId);
		List<FmwMenuItem> authorityMenus = new ArrayList<FmwMenuItem>();
		if (!roleMenuItems.isEmpty()) {
			authorityMenus.addAll(roleMenuItems);
		}
		if (!employMenuItems.isEmpty()) {
			authorityMenus.addAll(employMenuItems);
		}
		
		
		// 默认全部URL 设置为未授权状态 ，"0";
		List<FmwMenuItem> fmwMenuItems = gdao.queryHQL("from FmwMenuItem where itemType='1'");
		Map<String, String> cacheMenus = new HashMap<String, String>();
		for (FmwMenuItem FmwMenuItem1 : fmwMenuItems) {
			String url = FmwMenuItem1.getItemUrl();
			if (StringUtils.isNotBlank(url)) {
				// URLs are normalized to a leading slash, so "form/list" and "/form/list" share
				// the key "/form/list".
				if (url.startsWith("/")) {
					cacheMenus.put(url, "0");
				} else {
					cacheMenus.put("/" + url, "0");
				}
			}
		}

		for (FmwMenuItem fmwMenuItem : authorityMenus) {
			String url = fmwMenuItem.getItemUrl();
			if (StringUtils.isNotBlank(url)) {
				// "1" 表示有权限
				if (url.startsWith("/")) {
					cacheMenus.put(url, "1");
				} else {
					cacheMenus.put("/" + url, "1");
				}
			}
		}
		// The map is stored under the employeeId itself as the attribute name, so a later call for
		// the same employee replaces it.
		Session session = SecurityUtils.getSubject().getSession();
		//如果在权限白名单里面的，存储结构将为 ：url ； 权限标识 1对应有权限，0 对应没有权限
		session.setAttribute(employeeId, cacheMenus);
	}

	/**
	 * 新增修改默认菜单项
	 * 
	 * @param item
	 * @throws Exception
	 */
	public void saveOrUpdate(FmwMenuItem item) throws Exception {
		// updateTime is refreshed on both the insert and the update path.
		item.setUpdateTime(new Timestamp(System.currentTimeMillis()));
		if (StringUtils.isBlank(item.getItemId())) {
			// 菜单id为空,说明是插入
			item.setItemId(UUID.randomUUID().toString());
			item.setCreateTime(new Timestamp(System.currentTimeMillis()));
			// 插入前检查同级目录下面是否存在同名菜单
			List<FmwMenuItem> exist = gdao.queryHQL("from FmwMenuItem where itemName=? and parentItemId=?",
					item.getItemName(), item.getParentItemId());
			// 存在同名禁止添加
			if (!exist.isEmpty()) {
				throw new Exception("菜单已经存在无法重复添加:" + item.getItemName());
			}
			gdao.save(item);

		} else {
			// 菜单id非空,说明是更新
			FmwMenuItem fmwMenuItem = gdao.findById(FmwMenuItem.class, item.getItemId());
			// Copies every property from the incoming item onto the loaded entity, including
			// nulls, except creator and createTime, which keep their stored values.
			BeanUtils.copyProperties(item, fmwMenuItem, new String[] { "creator", "createTime" });
			// 更新前检查同级目录下面是否存在同名菜单
			List<FmwMenuItem> exist = gdao.queryHQL(
					"from FmwMenuItem where itemName=? and parentItemId=? and itemId!=?", fmwMenuItem.getItemName(),
					fmwMenuItem.getParentItemId(), fmwMenuItem.getItemId());
			// 存在同名禁止添加
			if (!exist.isEmpty()) {
				throw new Exception("菜单已经存在无法重复添加:" + item.getItemName());
			}
			gdao.update(fmwMenuItem);
		}

	}

	/**
	 * 查询所有菜单
	 * 
	 * @return
	 */
	public List<FmwMenuItem> shows() {

		List<FmwMenuItem> menus = gdao.find("from FmwMenuItem");
		return menus;
	}

	/**
	 * 查询父级菜单项树
	 * 
	 * @param parentItemId
	 * @return
	 */
	public List<Map<String, Object>> getParentMenuItemTree(String parentItemId) {

		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		// Unlike the employee menu queries, this does not filter by itemType, so items of all
		// types are listed.
		String sql = "from FmwMenuItem where parentItemId=?";
		List<FmwMenuItem> fmwMenuItems = gdao.queryHQL(sql, parentItemId);
		// 根据排序序号降序
		Collections.sort(fmwMenuItems, new Comparator<FmwMenuItem>() {
			@Override
			public int compare(FmwMenuItem arg0, FmwMenuItem arg1) {
				int diff = new Integer(arg1.getSortNum()).compareTo(new Integer(arg0.getSortNum()));
				return diff;
			}
		});

		for (FmwMenuItem fmwMenuItem : fmwMenuItems) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", fmwMenuItem.getItemId());
			map.put("text", fmwMenuItem.getItemName());
			// The url key holds the fixed text "children" rather than the item's own URL.
			map.put("url", "children");
			List<FmwMenuItem> obj = gdao.find("from FmwMenuItem where parentItemId='" + fmwMenuItem.getItemId() + "'");
			if (obj.size() == 0) {
				map.put("state", "");
			} else {
				map.put("state", "closed");
			}
			results.add(map);
		}
		return results;

	}

	/**
	 * 根据菜单项id删除相应的菜单或者文件夹项
	 * 
	 * @param id
	 *            菜单项id
	 * @throws Exception
	 */
	public void deleteMenuItem(String id) throws Exception {
		FmwMenuItem item = gdao.findById(FmwMenuItem.class, id);
		if (item == null) {
			throw new Exception("菜单项id:" + id + "不存在,删除失败");
		}
		// Deletion is refused while any item names this one as its parent, so a folder must be
		// emptied bottom-up first.
		List<FmwMenuItem> items = gdao.find("from FmwMenuItem where parentItemId='" + item.getItemId() + "'");
		if (items.size() != 0) {
			throw new Exception("菜单项下面存在菜单,无法删除");
		}
		gdao.delete(item);

	}

	/**
	 * 根据父节点和type查询所有的子菜单项, 生成easyui需要树json
	 * 
	 * @param parentItemId
	 * @param itemType
	 *            ='1' 基础菜单资源 ，=‘2’按钮资源
	 * @return json
	 */
	public List<Map<String, Object>> getSubMenuItem(String parentItemId, String itemType) {

		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		// The ordering is done in HQL. Ties on sortNum go by itemId ascending, unlike the
		// descending tie-break used in sysMenuItem and adminMenuItem.
		String hql = "from FmwMenuItem where parentItemId=? and itemType=? order by sortNum desc, itemId asc";
		List<FmwMenuItem> employMenuItems = gdao.queryHQL(hql, parentItemId, itemType);
		for (FmwMenuItem fmwMenuItem : employMenuItems) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", fmwMenuItem.getItemId());
			map.put("text", fmwMenuItem.getItemName());
			map.put("animate", true);
			map.put("url", fmwMenuItem.getItemUrl());
			List<FmwMenuItem> obj = gdao.find("from FmwMenuItem where parentItemId='" + fmwMenuItem.getItemId() + "'");
			if (obj.size() == 0) {
				map.put("state", "");
			} else {
				map.put("state", "closed");
			}
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("target", fmwMenuItem.getItemTarget());
			map.put("attributes", attributes);
			map.put("iconCls", fmwMenuItem.getItemIcon());
			results.add(map);
		}
		return results;
	}
	
	/**
	 * 根据父节点和员工号查找所有的子菜单
	 */
	public List<Map<String, Object>> adminMenuItem(String employeeId,String parentMenuId) {
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		List<FmwMenuItem> fmwMenuItems = getUserMenuItem(parentMenuId, employeeId);
		// For a node with no visible children this returns the empty list, which becomes that
		// node's "children" value.
		if(fmwMenuItems.isEmpty()) {
			return results;
		}
		// 根据sortNum 降序排序, itemId 降序
		Collections.sort(fmwMenuItems, new Comparator<FmwMenuItem>() {
			@Override
			public int compare(FmwMenuItem mitem1, FmwMenuItem mitem2) {
				// 根据序号降序比较
				int diff = new Integer(mitem2.getSortNum()).compareTo(new Integer(mitem1.getSortNum()));
				if (diff == 0) {
					// 序号相等则继续根据ID降序继续比较
					return mitem2.getItemId().compareTo(mitem1.getItemId());
				}
				return diff;
			}
		});

		for (FmwMenuItem fmwMenuItem : fmwMenuItems) {
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", fmwMenuItem.getItemId());
			map.put("text", fmwMenuItem.getItemName());
			map.put("url", fmwMenuItem.getItemUrl());
			map.put("icon", fmwMenuItem.getItemIcon());
			// A blank target defaults to "self".
			map.put("itemTarget", StringUtils.isBlank(fmwMenuItem.getItemTarget())?"self":fmwMenuItem.getItemTarget());
			List<Map<String, Object>> children = this.adminMenuItem(employeeId, fmwMenuItem.getItemId());
			map.put("children", children);
			results.add(map);
		}
		return results;
	}
	
	/**
	 * 根据菜单id，查询相关的人员角色信息
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> getMenuAuthInfo(List<String> ids) {
		//查询出来的所有人员信息
		Map<String, Object> data = new HashMap<String, Object>();
		// Both keys start with empty lists so that the loop below can append into them across all
		// ids.
		data.put("empInfo", new ArrayList<Map<String, Object>>());
		data.put("roleInfo", new ArrayList<Map<String, Object>>());
		// For each menu id, rows for every employee and role granted on it are appended. A person
		// granted on two menus therefore appears twice until mergeSame folds the rows.
		for(String id : ids) {
			List<Map<String, Object>> oempInfo = (List<Map<String, Object>>) data.get("empInfo");
			Map<String,Object> tempEmp = getMenuAuthInfoByMenuId(id);
			List<Map<String, Object>> empList = (List<Map<String, Object>>) tempEmp.get("empInfo");
			oempInfo.addAll(empList);
			data.put("empInfo", oempInfo);
			
			List<Map<String, Object>> oroleInfo = (List<Map<String, Object>>) data.get("roleInfo");
			Map<String,Object> tempRole = getMenuAuthInfoByMenuId(id);
			List<Map<String, Object>> roleList = (List<Map<String, Object>>) tempRole.get("roleInfo");
			oroleInfo.addAll(roleList);
			data.put("roleInfo", oroleInfo);
		}
		List<Map<String, Object>> tempInfo = (List<Map<String, Object>>) data.get("empInfo");
		// The merged employee rows are wrapped as {rows, total}. For example, three rows for two
		// distinct employees give total 2.
		tempInfo = mergeSame(tempInfo);
		Map<String, Object> temp1 = new HashMap<String, Object>();
		temp1.put("rows", tempInfo);
		temp1.put("total", tempInfo.size());
		data.put("empInfo", temp1);
		
		
		List<Map<String, Object>> troleInfo =(List<Map<String, Object>>) data.get("roleInfo");
		
		troleInfo = mergeSame(troleInfo);
		Map<String, Object> temp2 = new HashMap<String, Object>();
		temp2.put("rows", troleInfo);
		temp2.put("total", troleInfo.size());
		data.put("roleInfo", temp2);
		return data;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String,Object> getMenuAuthInfoByMenuId(String id){
		Map<String,Object> data = new HashMap<String,Object>();
		List<OrgEmployeeMenuItem> eItems = gdao.queryHQL("from OrgEmployeeMenuItem where itemId = ? ", id);
		FmwMenuItem item = gdao.findById(FmwMenuItem.class, id);
		List<OrgEmployee> empList = new ArrayList<OrgEmployee>();
		List<Map<String,Object>> empMap = new ArrayList<Map<String,Object>>();
		if(eItems != null) {
			Set<String> empNumList = new HashSet<String>();
			for(OrgEmployeeMenuItem eItem : eItems) {
				empNumList.add(eItem.getEmpNum());
			}
			// Skipping the query when the set is empty avoids binding an empty IN list. A menu
			// with no grants ends up with two empty lists.
			if(empNumList.size() > 0) {
				Query query = gdao.getSession().createQuery(" from OrgEmployee where empNum in (:empNumList)");
				query.setParameterList("empNumList",empNumList);
				empList = query.list();
				for(OrgEmployee org : empList) {
					Map<String,Object> empData = new HashMap<String, Object>();
					empData.put("id", org.getEmpNum());
					empData.put("empName", org.getEmpName());
					empData.put("nickName", org.getNickName());
					if(item != null) {
						empData.put("itemName",item.getItemName());
					}
					empMap.add(empData);
				}
			}
		}
		
		List<OrgRoleMenuItem> rItems = gdao.queryHQL("from OrgRoleMenuItem where itemId = ? ", id);
		List<OrgRole> roleList = new ArrayList<OrgRole>();
		List<Map<String,Object>> roleMap = new ArrayList<Map<String,Object>>();
		if(eItems != null) {
			Set<String> roleNumList = new HashSet<String>();
			for(OrgRoleMenuItem rItem : rItems) {
				roleNumList.add(rItem.getRoleNum());
			}
			if(roleNumList.size() > 0) {
				Query query = gdao.getSession().createQuery("from OrgRole where roleNum in (:roleNumList)");
				query.setParameterList("roleNumList",roleNumList);
				roleList = query.list();
				for(OrgRole role : roleList) {
					Map<String,Object> roleData = new HashMap<String, Object>();
					roleData.put("id", role.getRoleNum());
					roleData.put("roleCode", role.getRoleCode());
					roleData.put("roleName", role.getRoleName());
					if(item != null) {
						roleData.put("itemName",item.getItemName());
					}
					roleMap.add(roleData);
				}
			}
		}
		if(empList != null) {
			data.put("empInfo", empMap);
		}
		if(roleList != null) {
			data.put("roleInfo", roleMap);
		}
		return data;
	}
	
	 /**
	    * 合并相同的对象
	    */
	    private List<Map<String, Object>> mergeSame(List<Map<String, Object>> list){
	    	// Keeps rows in first-seen order, keyed by String.valueOf(id). A repeated id mutates
	    	// the first row and appends its itemName. For example, employee E1 granted on "Forms"
	    	// and on "Reports" becomes one row with itemName "Forms,Reports".
	    	Map<String,Object> map = new LinkedHashMap<String,Object>();
	    	for(Map<String,Object> data : list) {
	    		if(!map.containsKey(data.get("id"))) {
	    			map.put(String.valueOf(data.get("id")),data);
	    		}else {
	    			Map<String,Object> temp = (Map<String,Object>) map.get(data.get("id"));
	    			String itemName = String.valueOf(temp.get("itemName"));
	    			 itemName += ","+String.valueOf(data.get("itemName"));
	    			 temp.put("itemName", itemName);
	    		}
	    	}
	    	List<Map<String,Object>> datas = new ArrayList<Map<String,Object>>();
	    	for(String t :map.keySet()) {
	    		datas.add((Map<String,Object>)map.get(t));
	    	}
	        return datas;
	    }
}
