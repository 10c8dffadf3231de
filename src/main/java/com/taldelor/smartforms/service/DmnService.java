/*
 * Manages decision records and their access-control entries through the inherited gdao data-access
 * object, which runs HQL, paged queries, counts and raw JDBC SQL. Decision listings are fetched a
 * page at a time, detached from the session, stripped of their decision data and enriched with
 * application and form titles found by a JDBC join. ACL entries link a decision to a role,
 * department or employee with a level and three on/off permit flags. The role, department and
 * employee views all call getDatDmnAcl first and then replace its raw entity rows with JSON
 * objects built from the matching organisation record.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatDecision;
import com.taldelor.smartforms.entity.DatDecisionAcl;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service("dmnService")
public class DmnService extends BaseDataService {

    public void save(DatDecision decision) {
        gdao.save(decision);
    }

    public void update(DatDecision decision) {
        gdao.update(decision);
    }

    /**
     * Returns true when no decision has this name and false when at least one already does, so a
     * true result means the name is free to use.
     */
    public boolean isExist(String decisionName) {
        List<DatDecision> decExist = gdao.queryHQL("from DatDecision where  decisionName=?  ", decisionName);
        if (decExist.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns one page of decisions plus the full match count under the keys "total" and "rows".
     * The tag must not be null: an empty tag lists everything, while any other value adds a
     * substring match, so "hr" becomes the pattern "%hr%".
     */
    public Map<String, Object> shows(Integer page, Integer rows, String tag) {
        List<DatDecision> datDecision = new ArrayList<>();
        String hql = "from DatDecision ";
        List<Object> params = new ArrayList<>();
        if (!tag.equals("")) {
            hql += "where tag like ? ";
            params.add("%" + tag + "%");
        }
        hql += "order by updateTime desc";
        datDecision = gdao.findByPage(hql, page, rows, params.toArray());
        // The count runs on the same HQL and parameters as the page query, so "total" covers every
        // match and not only the rows on this page.
        Long count = gdao.count(hql, params.toArray());
        Map<String, Object> results = new HashMap<>();
        for (int i = 0; i < datDecision.size(); i++) {
            // Evicting the entity from the session detaches it first, so clearing decisionData and
            // overwriting the names below only change the returned object and are not flushed back
            // to the stored row.
            gdao.getSession().evict(datDecision.get(i));
            datDecision.get(i).setDecisionData(null);
            if (null != datDecision.get(i).getAppId()) {
                String sql = "  select app.APP_TITLE,app.APP_NAME  ,forms.FORM_NAME,forms.FORM_TITLE ,forms.form_id ," +
                        "app.app_id  from DET_FORM_DEFINE forms,DAT_APPLICATION app where " +
                        "app.app_id=?   and forms.form_name=? " +
                        "and forms.app_id=   app.app_id";
                List<Object> appParams = new ArrayList<>();
                appParams.add(datDecision.get(i).getAppId());
                appParams.add(datDecision.get(i).getFormName());
                List<Map<String, Object>> appinfo = gdao.executeJDBCSqlQuery(sql, appParams);
                if (appinfo.size() > 0) {
                    // A null APP_TITLE falls back to APP_NAME, so an application with name "crm"
                    // and no title is shown as "crm". Only the first joined row is used if several
                    // forms match.
                    datDecision.get(i).setAppName(appinfo.get(0).get("APP_TITLE") == null ?
                            appinfo.get(0).get("APP_NAME").toString() : appinfo.get(0).get("APP_TITLE").toString());
                    datDecision.get(i).setFormName(appinfo.get(0).get("FORM_NAME").toString());
                    datDecision.get(i).setFormTitle(appinfo.get(0).get("FORM_TITLE") == null ?
                            appinfo.get(0).get("FORM_NAME").toString() : appinfo.get(0).get("FORM_TITLE").toString());
                }
            }


        }

        results.put("total", count);
        results.put("rows", datDecision);
        return results;
    }

    /**
     * Lists the decisions an employee can reach through ACL entries, whether granted to the
     * employee number directly or to any of the given roles. With two roles the SQL gets three
     * placeholders: the employee number followed by both role numbers.
     */
    public Map<String, Object> empShows(Integer page, Integer rows, List<OrgRole> roles, String empNum) {
        String sql_ = "select  distinct decision_id  as decisionId   from dat_decision_acl where  " +
                "(ACL_OBJECT_TYPE='employee' and  ACL_OBJECT_ID=?)";
        List<Object> aclParams = new ArrayList<>();
        aclParams.add(empNum);
        for (int i = 0; i < roles.size(); i++) {
            sql_ += "or  (ACL_OBJECT_TYPE='role' and  ACL_OBJECT_ID=?)  ";
            aclParams.add(roles.get(i).getRoleNum());
        }
        List<Map<String, Object>> decisionIds = gdao.executeJDBCSqlQuery(sql_, aclParams);
        String decisionId = "";
        List<Object> idParams = new ArrayList<>();
        // Builds one "?" per distinct decision id, so ids A, B and C produce "?,?,?," here and
        // "?,?,?" once the trailing comma is cut below.
        for (int i = 0; i < decisionIds.size(); i++) {
            decisionId += "?,";
            idParams.add(String.valueOf(decisionIds.get(i).get("DECISIONID")));
        }
        List<DatDecision> datDecision = new ArrayList<>();
        Long count = 0L;
        Map<String, Object> results = new HashMap<>();
        // When no ACL row matches, no decision query runs and the result is total 0 with an empty
        // row list.
        if (!decisionId.equals("")) {
            decisionId = decisionId.substring(0, decisionId.length() - 1);
            // Unlike shows, this listing is sorted by updateTime in ascending order.
            datDecision = gdao.findByPage("from DatDecision  where decisionId  in (" + decisionId + ")  order by updateTime ", page, rows, idParams.toArray());
            count = gdao.count("from DatDecision  where decisionId  in (" + decisionId + ")  ", idParams.toArray());
            for (int i = 0; i < datDecision.size(); i++) {
                gdao.getSession().evict(datDecision.get(i));
                datDecision.get(i).setDecisionData(null);
                if (null != datDecision.get(i).getAppId() && datDecision.get(i).getAppId() != "") {
                    String sql = "  select app.APP_TITLE,app.APP_NAME  ,forms.FORM_NAME,forms.FORM_TITLE ,forms.form_id  from DET_FORM_DEFINE forms," +
                            "DAT_APPLICATION app where " +
                            "app.app_id=?   and forms.form_name=? " +
                            "and forms.app_id=   app.app_id";
                    List<Object> appParams = new ArrayList<>();
                    appParams.add(datDecision.get(i).getAppId());
                    appParams.add(datDecision.get(i).getFormName());
                    List<Map<String, Object>> appinfo = gdao.executeJDBCSqlQuery(sql, appParams);
                    if (appinfo.size() > 0) {
                        datDecision.get(i).setAppName(appinfo.get(0).get("APP_TITLE") == null ?
                                appinfo.get(0).get("APP_NAME").toString() : appinfo.get(0).get("APP_TITLE").toString());
                        // Here formName receives the form title, or the form name when the title
                        // is null, and formTitle is left unchanged.
                        datDecision.get(i).setFormName(appinfo.get(0).get("FORM_TITLE") == null ?
                                appinfo.get(0).get("FORM_NAME").toString() : appinfo.get(0).get("FORM_TITLE").toString());
                    }
                }
            }
        }
        results.put("total", count);
        results.put("rows", datDecision);
        return results;
    }

    /**
     * Ids with no stored decision are skipped quietly, and all records that were found are removed
     * in one delete call.
     */
    public void delete(List<String> decisionIds) {
        List<DatDecision> datDecisions = new ArrayList<>();
        for (String id : decisionIds) {
            DatDecision datDecision = gdao.findById(DatDecision.class, id);
            if (null != datDecision) {
                datDecisions.add(datDecision);
            }
        }
        gdao.delete(datDecisions);
    }

    public DatDecision findById(String id) {
        DatDecision datDecision = gdao.findById(DatDecision.class, id);
        return datDecision;
    }

    /**
     * XMLSerialize turns the XML column DECISION_DATA into a CLOB named DECISION_DATAS so JDBC can
     * read it as text. The id must exist, because an empty result makes get(0) throw.
     */
    public Map<String, Object> findByDmnId(String id) {
        String sql = "select DECISION_ID, DECISION_NAME,DECISION_DEC,TAG," +
                "XMLSerialize(DOCUMENT DECISION_DATA AS clob) DECISION_DATAS  from  DAT_DECISION where DECISION_ID =?";

        List<Object> params = new ArrayList<>();
        params.add(id);
        List<Map<String, Object>> datDecisions = gdao.executeJDBCSqlQuery(sql, params);
        return datDecisions.get(0);
    }

    /**
     * Reuses the ACL page for type "role" and swaps its entity rows for JSON objects. "total"
     * still counts every ACL row, including entries whose role can no longer be found and so are
     * skipped. The decision permit flags are exposed under the keys createDocPermit,
     * deleteDocPermit and updateDocPermit.
     */
    public Map<String, Object> getRoles(Integer page, Integer rows, String decisionId){
        Map<String,Object> datAcls = getDatDmnAcl(page, rows, "role", decisionId);
        List<DatDecisionAcl> datas = (List<DatDecisionAcl>) datAcls.get("rows");
        JSONArray users = new JSONArray();
        if(!datas.isEmpty()) {
            for (DatDecisionAcl datAppAcl : datas) {
                OrgRole orgRole = gdao.findById(OrgRole.class, datAppAcl.getAclObjectId());
                if (orgRole != null) {
                    JSONObject object = new JSONObject();
                    object.put("roleNum", orgRole.getRoleNum());
                    object.put("roleName", orgRole.getRoleName());
                    object.put("decisionId", datAppAcl.getDecisionId());
                    object.put("createDocPermit", datAppAcl.getCreateDmnPermit());
                    object.put("deleteDocPermit", datAppAcl.getDelDmnPermit());
                    object.put("updateDocPermit", datAppAcl.getUpdateDmnPermit());
                    object.put("aclLevel", datAppAcl.getAclLevel());
                    object.put("aclId",datAppAcl.getAclId());
                    users.add(object);
                }
            }
        }
        datAcls.put("rows",users);
        return datAcls;
    }

    /**
     * Saves one new ACL entry for each object id, and every entry gets its own random
     * "aclid:"-prefixed id. Each flag starts as "off" and is switched to "on" only by an exact
     * match in docPermit. For example, ["create","update"] gives create on, delete off and update
     * on, and any unknown strings are ignored.
     */
    public void addAcl(String decisionId, String aclLevel, String type, List<String> docPermit, List<String> objIds, String username) {
        for (String objId : objIds) {
            DatDecisionAcl appacl = new DatDecisionAcl();
            appacl.setAclId("aclid:" + UUID.randomUUID().toString());
            appacl.setDecisionId(decisionId);
            appacl.setAclLevel(aclLevel);
            appacl.setCreateDmnPermit("off");
            appacl.setDelDmnPermit("off");
            appacl.setUpdateDmnPermit("off");
            for (String permit : docPermit) {
                if ("create".equals(permit)) {
                    appacl.setCreateDmnPermit("on");
                }
                if ("delete".equals(permit)) {
                    appacl.setDelDmnPermit("on");
                }
                if ("update".equals(permit)) {
                    appacl.setUpdateDmnPermit("on");
                }
            }
            appacl.setAclObjectType(type);
            // The same timestamp is used for both the creation and update fields, so a new entry
            // has matching create and update times.
            Timestamp date = new Timestamp(System.currentTimeMillis());
            appacl.setAclObjectId(objId);
            appacl.setCreateTime(date);
            appacl.setCreator(username);
            appacl.setUpdateTime(date);
            appacl.setUpdateBy(username);
            gdao.save(appacl);
        }
    }

    /**
     * Handles department-type ACL entries the same way as getRoles. Entries whose department is
     * missing are skipped.
     */
    public Map<String, Object> departments(int page, int pageSize, String decisionId) {
        Map<String,Object> datAcls = getDatDmnAcl(page, pageSize, "department", decisionId);
        List<DatDecisionAcl> datas = (List<DatDecisionAcl>) datAcls.get("rows");
        JSONArray users = new JSONArray();
        if(!datas.isEmpty()){
            for (DatDecisionAcl datAppAcl : datas) {
                OrgDepartment orgDepartment = gdao.findById(OrgDepartment.class,datAppAcl.getAclObjectId());
                if(orgDepartment!=null){
                    JSONObject object = new JSONObject();
                    object.put("deptNum",orgDepartment.getDeptNum());
                    object.put("deptName",orgDepartment.getDeptName());
                    // The key "parentDeptNum" actually carries the parent department's name, or an
                    // empty string when no parent record is found for getParentDeptNum.
                    OrgDepartment parentDept = gdao.findById(OrgDepartment.class,orgDepartment.getParentDeptNum());
                    if(parentDept!=null){
                        object.put("parentDeptNum",parentDept.getDeptName());
                    }else{
                        object.put("parentDeptNum","");
                    }
                    // decisionId comes from the argument rather than the ACL entry. This matches
                    // the entry anyway, because getDatDmnAcl filtered on that same id.
                    object.put("decisionId",decisionId);
                    object.put("createDocPermit",datAppAcl.getCreateDmnPermit());
                    object.put("deleteDocPermit",datAppAcl.getDelDmnPermit());
                    object.put("updateDocPermit", datAppAcl.getUpdateDmnPermit());
                    object.put("aclLevel",datAppAcl.getAclLevel());
                    object.put("aclId", datAppAcl.getAclId());
                    users.add(object);
                }
            }
        }
        datAcls.put("rows", users);
        return datAcls;
    }

    /**
     * Handles employee-type ACL entries, adding the employee number, name and nickname next to the
     * permit flags. Entries whose employee record is missing are dropped from the rows but still
     * counted in the total.
     */
    public Map<String, Object> users(int page, int pageSize, String decisionId) {

        Map<String,Object> datAcls = getDatDmnAcl(page, pageSize, "employee", decisionId);
        List<DatDecisionAcl> datas = (List<DatDecisionAcl>) datAcls.get("rows");
        JSONArray users = new JSONArray();
        if(!datas.isEmpty()){
            for (DatDecisionAcl datAppAcl : datas) {
                OrgEmployee orgEmployee = gdao.findById(OrgEmployee.class,datAppAcl.getAclObjectId());
                if(orgEmployee!=null){
                    JSONObject object = new JSONObject();
                    object.put("empNum",orgEmployee.getEmpNum());
                    object.put("empName",orgEmployee.getEmpName());
                    object.put("nickName",orgEmployee.getNickName());
                    object.put("decisionId",decisionId);
                    object.put("createDocPermit",datAppAcl.getCreateDmnPermit());
                    object.put("deleteDocPermit",datAppAcl.getDelDmnPermit());
                    object.put("updateDocPermit", datAppAcl.getUpdateDmnPermit());
                    object.put("aclLevel",datAppAcl.getAclLevel());
                    object.put("aclId", datAppAcl.getAclId());
                    users.add(object);
                }
            }
        }
        datAcls.put("rows", users);
        return datAcls;
    }


    /**
     * Removes the ACL entries of one object type on one decision for each listed object id, in
     * list order. Entries for ids processed before an exception are already passed to gdao.delete
     * when it is thrown.
     */
    public void delete( String aclObjectType,String decisionId, List<String> objIds) throws Exception {
        for (String objId : objIds) {
            String hql = "from DatDecisionAcl where aclObjectType=? and decisionId=? and aclObjectId=?";
            List<DatDecisionAcl> datAppAcls = gdao.queryHQL(hql, aclObjectType, decisionId, objId);
            if (!datAppAcls.isEmpty()){
                DatDecisionAcl datAppAcl = datAppAcls.get(0);
                // When the first matching entry has the manager level, the delete goes ahead only
                // if another manager entry exists on the decision. Otherwise it throws an
                // exception whose message says the decision table must keep at least one manager.
                if (datAppAcl.getAclLevel().equals("manager")){
                    List<DatDecisionAcl> otherManagers = gdao.queryHQL("from DatDecisionAcl where aclId!=? and aclLevel=? and decisionId=?",datAppAcl.getAclId(),"manager",decisionId);
                    if (otherManagers.isEmpty()) {
                        throw new Exception("决策表至少保留一个管理员");
                    }
                }
                gdao.delete(datAppAcls);
            }
        }
    }


    /**
     * Pages through the entities of a given class that have no ACL entry of the given type on the
     * decision. For OrgEmployee with "empNum" and "aclObjectId", the query reads "from OrgEmployee
     * where empNum not in (select aclObjectId from DatDecisionAcl where aclObjectType=? and
     * decisionId=?)".
     */
    public <T> Map<String, Object> notBelongAcl(Class<T> entity, int page, int pageSize, String aclObjectType, String decisionId, String entityProperty, String appAclPorperty,String name) {
        Map<String, Object> map = new HashMap<String, Object>();
        // The class name and both property names are joined into the HQL text directly, so they
        // must be valid entity and property names. Only the type and decision id are bound as
        // parameters.
        String hql = "from " + entity.getSimpleName() + " where "
                + entityProperty + " not in "
                + "(select " + appAclPorperty
                + " from DatDecisionAcl where aclObjectType=? and decisionId=?)";
        List<Object> params = new ArrayList<>();
        params.add(aclObjectType);
        params.add(decisionId);
        // A non-blank name is lower-cased and matched as a substring against lower-cased columns:
        // employee name or nickname for "empNum", role name for "roleNum" and department name for
        // "deptNum". For any other property the name is ignored.
        if (StringUtils.isNotBlank(name)){
            name=name.toLowerCase();
            if ("empNum".equals(entityProperty)){
                hql+=" and (lower(empName) like ? or lower(nickName) like ?)";
                params.add("%" + name + "%");
                params.add("%" + name + "%");
            }else if ("roleNum".equals(entityProperty)){
                hql+=" and lower(roleName) like ?";
                params.add("%" + name + "%");
            }else if ("deptNum".equals(entityProperty)){
                hql+=" and lower(deptName) like ?";
                params.add("%" + name + "%");
            }
        }
        List<T> datas = gdao.findByPage(hql, page, pageSize, params.toArray());
        Long count = gdao.count(hql, params.toArray());
        map.put("total", count);
        map.put("rows", datas);
        return map;
    }

    /**
     * Shared by getRoles, departments and users. It returns raw DatDecisionAcl entities under
     * "rows" and the full count for the same type and decision under "total", and the callers
     * replace "rows" in place.
     */
    public Map<String, Object> getDatDmnAcl(int nowPage, int size, String aclObjectType, String decisionId){
        Map<String, Object> map = new HashMap<String, Object>();
        String hql = "from DatDecisionAcl where aclObjectType=? and decisionId=?";
        List<DatDecisionAcl> datas = gdao.findByPage(hql, nowPage, size, aclObjectType, decisionId);
        Long count = gdao.count(hql, aclObjectType, decisionId);
        map.put("total", count);
        map.put("rows", datas);
        return map;
    }

}
