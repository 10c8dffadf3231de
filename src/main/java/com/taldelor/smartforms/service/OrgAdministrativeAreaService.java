/*
 * Manages administrative-area records through the inherited gdao. It lists areas as JSON with
 * creator and tenant names added, builds tree nodes one level at a time, and saves or updates
 * areas. Areas form a tree linked by parentId, with "0" as the top level. addAdminArea chooses
 * between insert and update by whether adminAreaNum is set. An update that sets states to true
 * pushes true down to every descendant through updateSub.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.FmwMenuItem;
import com.taldelor.smartforms.entity.OrgAdministrativeArea;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.TenentConfiguration;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class OrgAdministrativeAreaService extends BaseDataService {

    /**
     * Returns every area ordered by updateTime. Each area is round-tripped through JSON into a
     * mutable JSONObject so display keys can be added. createUsers holds the creator's nickname
     * and tenentName holds the tenant's name; each is added only when its id is set and the record
     * is found.
     */
    public List<JSONObject> shows() {
        List<JSONObject> results = new ArrayList<JSONObject>();
        List<OrgAdministrativeArea> orgAdministrativeAreas = gdao.findAllByOrder(OrgAdministrativeArea.class, "updateTime");
        for (OrgAdministrativeArea orgAdministrativeArea : orgAdministrativeAreas) {
            String creator = orgAdministrativeArea.getCreateUser();
            JSONObject object = JSON.parseObject(JSON.toJSONString(orgAdministrativeArea));

            if(!StringUtils.isBlank(creator)){
                OrgEmployee orgEmployee = gdao.findById(OrgEmployee.class, creator);
                if(orgEmployee!=null){
                    String name = orgEmployee.getNickName();
                    object.put("createUsers", name);
                }
            }
            if(orgAdministrativeArea.getTenentId()!=null){
                TenentConfiguration tenent = gdao.findById(TenentConfiguration.class,orgAdministrativeArea.getTenentId());
                if(tenent!=null){
                    object.put("tenentName",tenent.getTenentName());
                }
            }
            results.add(object);
        }
        return results;
    }

    /**
     * Builds one tree level: the direct children of parentItemId, keyed by adminAreaNum. A node
     * gets state "closed" when it has children of its own, so a tree widget can expand it and
     * request the next level. A leaf gets "". This costs one extra query per child.
     */
    public List<Map<String, Object>> getParentMenuItemTree(String parentItemId, String type) {
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
        String hql = "from OrgAdministrativeArea where parentId=?";
        List<OrgAdministrativeArea> orgAdministrativeAreas = gdao.queryHQL(hql, parentItemId);

        for (OrgAdministrativeArea orgAdministrativeArea : orgAdministrativeAreas) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", orgAdministrativeArea.getAdminAreaNum());
            map.put("text", orgAdministrativeArea.getAreaFullName());
            map.put("url", "children");
            List<FmwMenuItem> obj = gdao.queryHQL("from OrgAdministrativeArea where parentId=?",
                    orgAdministrativeArea.getAdminAreaNum());
            if (obj.size() == 0) {
                map.put("state", "");
            } else {
                map.put("state", "closed");
            }
            results.add(map);
        }

        // For the top level "0", the children are wrapped under a single synthetic node with id
        // "0", whose label depends on whether type is blank.
        if ("0".equals(parentItemId)) {
            Map<String, Object> rootMap = new HashMap<String, Object>();
            rootMap.put("id", "0");
            if (StringUtils.isBlank(type)) {
                rootMap.put("text", "全部人员");
            } else {
                rootMap.put("text", "行政区域导航");
            }
            rootMap.put("children", results);
            root.add(rootMap);
            return root;
        }

        return results;
    }

    /**
     * An empty adminAreaNum means a new record; a present one is routed to updateDepartment, which
     * skips the duplicate check below.
     */
    public void addAdminArea(OrgAdministrativeArea orgAdministrativeArea) throws Exception {
        if (StringUtils.isBlank(orgAdministrativeArea.getAreaName())) {
            throw new Exception("区域名称不能为空");
        }

        // A missing parent places the area at the top level.
        if (StringUtils.isBlank(orgAdministrativeArea.getParentId())) {
            orgAdministrativeArea.setParentId("0");
        }

        if (StringUtils.isBlank(orgAdministrativeArea.getAdminAreaNum())) {
            // Rejects an insert when any existing area shares either the full name or the code.
            List<OrgAdministrativeArea> nameExist = gdao.queryHQL(
                    "from OrgAdministrativeArea where areaFullName=? or areaCode=?",
                    orgAdministrativeArea.getAreaFullName(), orgAdministrativeArea.getAreaCode());
            if (nameExist.size() != 0) {
                throw new Exception("区域名称或编码已经存在无法重复添加");
            }
                // Ids take the form "district:" followed by a random UUID, and both timestamps are
                // taken from the current clock.
                orgAdministrativeArea.setAdminAreaNum("district:" + UUID.randomUUID().toString());
                orgAdministrativeArea.setCreateTime(new Timestamp(System.currentTimeMillis()));
                orgAdministrativeArea.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                gdao.save(orgAdministrativeArea);
        } else {
                updateDepartment(orgAdministrativeArea);
        }

    }

    /**
     * Copies the editable fields onto the stored record found by adminAreaNum and saves it,
     * keeping the stored createTime. When no record has that id, nothing is written and no error
     * is raised.
     */
    public void updateDepartment(OrgAdministrativeArea orgAdministrativeArea) throws Exception {
        OrgAdministrativeArea adminArea =  gdao.findById(OrgAdministrativeArea.class,orgAdministrativeArea.getAdminAreaNum());
        if (adminArea != null) {
            adminArea.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            adminArea.setUpdateBy(orgAdministrativeArea.getUpdateBy());
            adminArea.setAreaFullName(orgAdministrativeArea.getAreaFullName());
            adminArea.setAreaCode(orgAdministrativeArea.getAreaCode());
            adminArea.setAreaName(orgAdministrativeArea.getAreaName());
            adminArea.setNote(orgAdministrativeArea.getNote());
            adminArea.setParentId(orgAdministrativeArea.getParentId());
            adminArea.setCreateUser(orgAdministrativeArea.getCreateUser());
            adminArea.setStates(orgAdministrativeArea.getStates());
            adminArea.setTenentId(orgAdministrativeArea.getTenentId());
            gdao.update(adminArea);
            // Setting states to true cascades to all descendants, while setting it to false leaves
            // them unchanged.
            if(orgAdministrativeArea.getStates()){
                List<OrgAdministrativeArea> areas  = updateSub(orgAdministrativeArea.getAdminAreaNum());
                update(areas);
            }

        }
    }


    /**
     * Collects all descendants of areaId depth-first, each with states set to true in memory only;
     * the caller persists them. Example: for A with child B and grandchild C, the list is [B, C].
     */
    public List<OrgAdministrativeArea>  updateSub(String areaId){
        List<OrgAdministrativeArea>  result = new ArrayList<OrgAdministrativeArea>();
        List<OrgAdministrativeArea> list = getSubAreaInfo(areaId);
        for(int i=0;i<list.size();i++){
            OrgAdministrativeArea area = list.get(i);
            area.setStates(true);
            result.add(area);
            List<OrgAdministrativeArea> temps = getSubAreaInfo(area.getAdminAreaNum());
            if(temps.size()>0){
                List<OrgAdministrativeArea> res = updateSub(area.getAdminAreaNum());
                result.addAll(res);
            }
        }
        return result;
    }

    public OrgAdministrativeArea findById(String id){
        OrgAdministrativeArea adminArea = gdao.findById(OrgAdministrativeArea.class,id);
        return adminArea;
    }

    public List<OrgAdministrativeArea> getSubAreaInfo(String id){
        List<OrgAdministrativeArea> areas = gdao.queryHQL("from OrgAdministrativeArea where parentId=? ",id);
        return areas;
    }

    /**
     * Unlike updateSub, only the direct children are set to true here, and they are saved at once.
     */
    public void updateByParentId(String id){
        List<OrgAdministrativeArea> areas = getSubAreaInfo(id);
        for (OrgAdministrativeArea area : areas) {
            area.setStates(true);
        }
        gdao.update(areas);
    }

    /**
     * Persists a batch such as the list produced by updateSub.
     */
    public void update(List<OrgAdministrativeArea> areas){
        gdao.update(areas);
    }

    public void del(OrgAdministrativeArea areas){
        gdao.delete(areas);
    }



}
