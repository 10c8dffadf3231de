/*
 * Builds a menu tree for one employee, with checks on assigned items, and replaces that employee's
 * menu assignments. findMenuByUserId lists every menu item and checks the ones linked to the
 * employee through OrgEmployeeMenuItem rows; addUserMenu rewrites those rows from a list of item
 * ids.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.FmwMenuItem;
import com.taldelor.smartforms.entity.OrgEmployeeMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
/**
 * 员工菜单管理
 *
 */
public class OrgEmployeeMenuItemServcie extends BaseDataService {


    public List<Map<String,Object>> findMenuByUserId(String userId){
        List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
        List<FmwMenuItem> datas = gdao.findAll(FmwMenuItem.class);
        for (FmwMenuItem menuItem:datas){
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("id",menuItem.getItemId());
            map.put("pId",menuItem.getParentItemId());
            map.put("name",menuItem.getItemName());
            // Runs one query per menu item, so N items cost N extra queries; only whether any row
            // exists matters.
            List<OrgEmployeeMenuItem> orgEmployeeMenuItems = gdao.queryHQL("from OrgEmployeeMenuItem where empNum=? and itemId=? ",userId,menuItem.getItemId());
            if (!orgEmployeeMenuItems.isEmpty()){
                // Unassigned items get no "checked" key at all rather than false.
                map.put("checked",true);
            }
            results.add(map);
        }
        // A fixed root entry with id 0 and pId -1 is appended after all real items.
        Map<String,Object> root = new HashMap<String,Object>();
        root.put("id",0);
        root.put("pId",-1);
        root.put("name","菜单管理");
        results.add(root);

        return results;
    }

    public void addUserMenu(List<String> menuItemIds,String userId){
        // Removing every existing row first makes this call a full replacement, not a merge.
        gdao.delete(gdao.queryHQL("from OrgEmployeeMenuItem where empNum=?",userId));
        for(String menuItemId:menuItemIds){
            List<OrgEmployeeMenuItem> orgEmployeeMenuItems = gdao.queryHQL("from OrgEmployeeMenuItem where empNum=? and itemId=? ",userId,menuItemId);
            // Saves only when no row for this employee and item is found.
            if (orgEmployeeMenuItems.isEmpty()){
                OrgEmployeeMenuItem orgEmployeeMenuItem = new OrgEmployeeMenuItem();
                orgEmployeeMenuItem.setEmpNum(userId);
                orgEmployeeMenuItem.setItemId(menuItemId);
                // The key is a fixed prefix plus a random UUID, so it does not depend on the
                // employee or the item.
                orgEmployeeMenuItem.setEmpNumItemId("empItemId:"+UUID.randomUUID().toString());
                gdao.save(orgEmployeeMenuItem);
            }
        }
    }

}
