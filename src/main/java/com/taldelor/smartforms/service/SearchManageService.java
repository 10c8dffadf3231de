/*
 * Manages search-type records (DatSearchSystem) and their links to forms (DatSearchForm) through
 * the inherited gdao. Search types are listed with paging and an optional description filter, and
 * are checked for duplicate index keys before saving. Deleting a search type also removes its
 * index and every linked form row. Link rows are keyed by the searchId and appId pair, which
 * isExistSearhForm, findByAppIdAndSearchId and delectByAppId all query on.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatSearchForm;
import com.taldelor.smartforms.entity.DatSearchSystem;
import com.taldelor.smartforms.utils.SearchIndexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 全局搜索管理
 */
@Service("searchManageService")
public class SearchManageService extends BaseDataService {

    /**
     * Returns a map with "total", the row count from the same HQL, and "rows", the requested page
     * with the newest updateTime first; an empty describe skips the filter.
     */
    public  Map<String,Object> shows(Integer page, Integer rows,String describe){

        List<DatSearchSystem> datSearchSystems = new ArrayList<DatSearchSystem>();
        String hql = "from DatSearchSystem ";
        if (!"".equals(describe)) {

            // 转义单引号，防止拼接到HQL字符串中造成注入
            hql += "where describe like '%" + String.valueOf(describe).replace("'", "''") + "%'";

        }
        hql += "order by updateTime desc";
        datSearchSystems = gdao.findByPage(hql, page, rows);


        Long count = gdao.count(hql);
        Map<String, Object> results = new HashMap<>();
        results.put("total", count);
        results.put("rows", datSearchSystems);
        return results;
    }

    /**
     * Returns true when no row has the given indexs value and false when one does, so a true
     * result means the key is still free.
     */
    public boolean isExist( String indexs) {

        List<DatSearchSystem> decExist = gdao.queryHQL("from DatSearchSystem where  indexs=?  ", indexs);
        if (decExist.size() > 0) {
            return false;
        } else {
            return true;
        }


    }
    public void save(DatSearchSystem search) {

        gdao.save(search);
    }

    public DatSearchSystem findById(String searchId) {
     DatSearchSystem datSearchSystem =  gdao.findById(DatSearchSystem.class,searchId);

        return datSearchSystem;
    }
    public void update(DatSearchSystem search) {

        gdao.update(search);
    }

    public void delete(List<String> searchIds){

        List<DatSearchSystem>  datSearchSystems=new ArrayList<>();
        String ids="";
        String indexs="";
        for(String id:searchIds){
            // Each id is quoted with any embedded single quotes doubled, so ids a and b build
            // 'a','b' once the trailing comma is trimmed; ids whose row is missing still go into
            // this list, so their link rows are deleted as well.
            ids+="'"+String.valueOf(id).replace("'", "''")+"',";// 拼接条件
            DatSearchSystem datSearchSystem =gdao.findById(DatSearchSystem.class,id);
            if(datSearchSystem!=null){
                indexs+=datSearchSystem.getIndexs()+",";
                datSearchSystems.add(datSearchSystem);
            }
        }
       gdao.delete(datSearchSystems);
        // By this point the rows are already deleted; if searchIds is empty this substring(0, -1)
        // throws StringIndexOutOfBoundsException, and if no id matched a row the next line throws,
        // so neither the index nor the link rows are removed.
        ids=ids.substring(0,ids.length()-1);//  删除掉最后一个 逗号
        indexs=indexs.substring(0,indexs.length()-1);
        //表数据删除后 再删除索引
        SearchIndexUtils.deleteIndex(indexs);
        // 删除选中的索引类型时 将之前维护过的引用关系删除
        String  delSql="delete  from dat_search_form  where  search_Id in ("+ids+")" ;
        gdao.executeJDBCSql(delSql);
    }

    /*========================================

                            *关联表单
    =========================================*/

    public boolean isExistSearhForm(String searchId,String appId){

       // False means a link for this searchId and appId already exists.
       List<DatSearchForm>  decExist =gdao.queryHQL("from DatSearchForm where  searchId=?  and appId=?",searchId,appId);
        if (decExist.size()>0){
            return false;
        }else{
            return true;
        }


    }
    public void saveSearchFrom(DatSearchForm DatSearchForm){

        gdao.save(DatSearchForm);

    }

    /**
     * Returns the first matching link, or null when there is none; any further duplicates are
     * ignored.
     */
    public DatSearchForm findByAppIdAndSearchId(String searchId,String appId){


        List<DatSearchForm>  decExist =gdao.queryHQL("from DatSearchForm where  searchId=?  and appId=?",searchId,appId);
        if (decExist.size()>0){
            return decExist.get(0);
        }else{
            return null;
        }

    }
    /**
     * Returns null rather than an empty list when the search type has no linked forms, so callers
     * must check for null.
     */
    public List<DatSearchForm> findBySearchId(String searchId){


        List<DatSearchForm>  decExist =gdao.queryHQL("from DatSearchForm where  searchId=?  ",searchId);
        if (decExist.size()>0){
            return decExist;
        }else{
            return null;
        }

    }

    public void delectByAppId(String appId,String searchId){
       // Removes every link row for the pair, not just the first.
       String  hql="delete  DatSearchForm where appId=? and searchId=?";
       gdao.deleteByHql(hql,appId,searchId);
    }

    public void updateSearchFrom(DatSearchForm DatSearchForm){

        gdao.update(DatSearchForm);

    }
}
