/*
 * Stores Groovy script records, each identified by class name plus type, and keeps their compiled
 * form in step with edits. save prefixes the class name, assigns an id and rejects a duplicate,
 * while shows builds a filtered, paged HQL query and fills in display names through
 * OrgEmployeeService. update and importFile hand the stored script text to
 * GroovyEngineService.init after writing it. export writes each record as JSON to its own randomly
 * named file, and importFile reads such JSON back, inserting new records or merging into an
 * existing match.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetGroovyScript;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * 表单GROOVY服务服务
 *
 */
@Service
public class DetGroovyScriptService extends BaseDataService{

    private static final long serialVersionUID = 1L;

    @Autowired
    private OrgEmployeeService orgEmployeeService;

    public String save(DetGroovyScript detGroovy) throws Exception {
        // Ids take the form "groovy_script:" plus a random UUID, the same form importFile uses for
        // new records.
        String uid = new StringBuilder().append("groovy_script:").append(UUID.randomUUID().toString()).toString();
        Timestamp ts  = new Timestamp(new Date().getTime());
        detGroovy.setUpdateTime(ts);
        detGroovy.setGroovyId(uid);
        detGroovy.setCreateTime(ts);
        // The prefix is added before the duplicate query so the check compares the stored form,
        // e.g. "Order" becomes "GroovyScriptOrder".
        detGroovy.setClassName(new StringBuilder().append("GroovyScript").append(detGroovy.getClassName()).toString());
        // Duplicates are judged on class name together with type, so the same class name under
        // another type is accepted.
        List<DetGroovyScript> exist = gdao.queryHQL("from DetGroovyScript where className=? and groovyType=?",detGroovy.getClassName(),detGroovy.getGroovyType());
        if(!exist.isEmpty()){
            throw new Exception("类名称已存在无法重复添加");
        }
        // Unlike update and importFile, saving does not pass the script to
        // GroovyEngineService.init.
        gdao.save(detGroovy);
        return detGroovy.getGroovyId();
    }

    public Map<String, Object> shows(Integer page, Integer rows, String className, String type,String description){
        List<DetGroovyScript> detGroovyScripts = new ArrayList<>();
        Long count = 0L;
        // "1=1" lets every optional filter be appended as " and ...", and params grows in the same
        // order as the placeholders.
        String hql = "from DetGroovyScript where 1=1 ";
        List<Object> params = new ArrayList<>();
        if(StringUtils.isNotBlank(type)){
            hql = hql + " and groovyType=? ";
            params.add(type);
        }
        if(StringUtils.isNotBlank(className)){
            // Both sides are lower-cased, so matching is a case-insensitive substring test; the
            // input is trimmed after lowering, e.g. " Ord " binds "%ord%".
            className = className.toLowerCase();
            hql = hql + "  and lower(className) like ?";
            params.add("%"+className.trim()+"%");
        }
        if(StringUtils.isNotBlank(description)){
            description = description.toLowerCase();
            hql = hql + "  and lower(description) like ?";
            params.add("%"+description.trim()+"%");
        }
        hql += " order by updateTime desc";
        detGroovyScripts = gdao.findByPage(hql,page, rows, params.toArray());
        // The count reuses the same filtered HQL and parameters, so total reflects all matches,
        // not just this page.
        count = gdao.count(hql, params.toArray());

        // For each row, a blank creator or updater leaves the name unset, and an id with no
        // matching employee is shown as the raw id.
        for (DetGroovyScript detGroovyScript : detGroovyScripts) {
            String creator = detGroovyScript.getCreator();
            if(!StringUtils.isBlank(creator)){
                OrgEmployee emp = orgEmployeeService.getUser(creator);
                if(emp!=null){
                    detGroovyScript.setCreatorName(emp.getNickName());
                }else{
                    detGroovyScript.setCreatorName(creator);
                }
            }
            String updateBy = detGroovyScript.getUpdateBy();
            if(!StringUtils.isBlank(updateBy)){
                OrgEmployee emp = orgEmployeeService.getUser(updateBy);
                if(emp!=null){
                    detGroovyScript.setUpdateByName(emp.getNickName());
                }else{
                    detGroovyScript.setUpdateByName(updateBy);
                }
            }
        }

        Map<String, Object> results = new HashMap<>();
        results.put("total",count);
        results.put("rows",detGroovyScripts);
        return results;
    }

    public DetGroovyScript detail(String groovyId) {
        DetGroovyScript detGroovyScript = gdao.findById(DetGroovyScript.class,groovyId);
        return detGroovyScript;
    }

    public DetGroovyScript update(String groovyId, String groovyScript) throws Exception {
        DetGroovyScript detGroovyScript = gdao.findById(DetGroovyScript.class,groovyId);
        // The record is written before the new text is recompiled; an unknown id throws instead of
        // returning null.
        if(detGroovyScript!=null){
            detGroovyScript.setGroovyScript(groovyScript);
            gdao.update(detGroovyScript);
            // 重新编译该groovy脚本
            GroovyEngineService.init(detGroovyScript.getGroovyScript());
            return detGroovyScript;
        }
        throw new Exception(new StringBuilder().append("无法查询到ID为:").append(groovyId).append(" 的脚本信息,更新失败").toString());
    }

    /**
     * Ids with no record are skipped silently.
     */
    public void delete(List<String> groovyIds) {
        for (String groovyId:groovyIds){
            DetGroovyScript detGroovyScript = gdao.findById(DetGroovyScript.class,groovyId);
            if(detGroovyScript!=null){
                gdao.delete(detGroovyScript);
            }
        }
    }

    public String getScriptByName(String className) {
        // The class name must match the stored, prefixed form exactly, and type is not considered,
        // so the first match of any type is returned; null when none exists.
        List<DetGroovyScript> detGroovyScripts = gdao.queryHQL("from DetGroovyScript where className=?",className);
        if(detGroovyScripts.isEmpty()){
            return null;
        }
        return detGroovyScripts.get(0).getGroovyScript();
    }

    public void export(String path,JSONArray groovyIds) throws Exception {
        FileUtil fileUtil = new FileUtil();
        for(Object groovyId : groovyIds){
            // Each array element is used through toString; a missing id stops the export, leaving
            // files already written for earlier ids in place.
            DetGroovyScript detGroovyScript = gdao.findById(DetGroovyScript.class,groovyId.toString());
            if(detGroovyScript == null){
                throw new Exception(new StringBuilder().append("脚本ID：").append(groovyId.toString()).append("查询不到脚本信息，导出终止").toString());
            }
            // The file name is a random UUID with a ".groovy" extension, while the content is the
            // whole record serialized as JSON rather than only the script.
            String basePath = path + File.separatorChar +
                    UUID.randomUUID().toString()+".groovy";

            String json = JSON.toJSONString(detGroovyScript);
            fileUtil.writeMessageToFile(basePath,json);
        }
    }

    public void importFile(List<String> contents,String userId) throws Exception {
        for(String content : contents){
            // Each string is expected to be a JSON record such as export produces; its class name
            // is used verbatim, with no prefix added.
            DetGroovyScript detGroovyScript = (DetGroovyScript)JSON.parseObject(content,DetGroovyScript.class);
            List<DetGroovyScript> exist = gdao.queryHQL("from DetGroovyScript where className=? and groovyType=?",detGroovyScript.getClassName(),detGroovyScript.getGroovyType());
            if(exist.isEmpty()){
                // A new record gets a fresh id, current timestamps and userId as creator and
                // updater, replacing any such values in the imported JSON.
                String uid = new StringBuilder().append("groovy_script:").append(UUID.randomUUID().toString()).toString();
                Timestamp ts  = new Timestamp(new Date().getTime());
                detGroovyScript.setUpdateTime(ts);
                detGroovyScript.setGroovyId(uid);
                detGroovyScript.setCreateTime(ts);
                detGroovyScript.setCreator(userId);
                detGroovyScript.setUpdateBy(userId);
                gdao.save(detGroovyScript);
                // 重新编译该groovy脚本
                GroovyEngineService.init(detGroovyScript.getGroovyScript());
            }else{
                // Only the first match is changed, and only its script text, description and
                // update time; its creator and updater stay as they were.
                DetGroovyScript script = exist.get(0);
                script.setGroovyScript(detGroovyScript.getGroovyScript());
                script.setDescription(detGroovyScript.getDescription());
                Timestamp ts  = new Timestamp(new Date().getTime());
                script.setUpdateTime(ts);
                gdao.update(script);
                // 重新编译该groovy脚本
                GroovyEngineService.init(script.getGroovyScript());
            }
        }
    }
}
