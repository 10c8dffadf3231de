/*
 * Builds the menu tree for a role and replaces that role's menu assignments. findMenuByRole
 * returns a flat list of nodes with "id", "pId", "name" and "checked" and adds a root node
 * labelled as menu management. addRoleMenu deletes all of a role's OrgRoleMenuItem rows before
 * saving the new selection.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.FmwMenuItem;
import com.taldelor.smartforms.entity.OrgRoleMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class OrgRoleMenuItemServcie extends BaseDataService{

	
	public List<Map<String,Object>> findMenuByRole(String roleId){
		List<Map<String,Object>> results=new ArrayList<Map<String,Object>>();
		List<FmwMenuItem> datas=gdao.findAll(FmwMenuItem.class);
		for(FmwMenuItem menuItem:datas){
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("id", menuItem.getItemId());
			map.put("pId", menuItem.getParentItemId());
			map.put("name", menuItem.getItemName());
			// One query per menu item marks a node as checked when the role already has that item;
			// unassigned nodes carry no "checked" key.
			List<OrgRoleMenuItem> orgRoleMenuItems=gdao.queryHQL("from OrgRoleMenuItem where roleNum=? and itemId=? ",roleId,menuItem.getItemId());
			if(!orgRoleMenuItems.isEmpty()){
				map.put("checked", true);
			}
			results.add(map);
		}
		Map<String,Object> root=new HashMap<String,Object>();
		// The added root node has id 0 and parent -1 and is appended after all menu items.
		root.put("id",0);
		root.put("pId",-1);
		root.put("name", "菜单管理");
		results.add(root);
		return results;
	}
	
	public void addRoleMenu(List<String> menuItemIds, String roleId) {
		
		// Clearing the role's rows first makes the call a full replacement: items missing from
		// menuItemIds lose their assignment.
		gdao.delete(gdao.queryHQL("from OrgRoleMenuItem where roleNum=?",roleId));
		
		for(String menuItemId:menuItemIds){
			// A row is saved only when no row for this role and item is found.
			List<OrgRoleMenuItem> orgRoleMenuItems=gdao.queryHQL("from OrgRoleMenuItem where roleNum=? and itemId=? ",roleId,menuItemId);
			if(orgRoleMenuItems.isEmpty()){
				OrgRoleMenuItem orgRoleMenuItem=new OrgRoleMenuItem();
				orgRoleMenuItem.setItemId(menuItemId);
				orgRoleMenuItem.setRoleNum(roleId);
				orgRoleMenuItem.setRoleItemId("roleItemId:"+UUID.randomUUID().toString());
				gdao.save(orgRoleMenuItem);
			}
		}
	}
}
