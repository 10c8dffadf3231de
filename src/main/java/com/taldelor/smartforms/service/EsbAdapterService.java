/*
 * Provides adapter records to callers: paged keyword search, lookup by primary key or by ESB id,
 * and save, update, delete and listing, each handed to the inherited gdao with HQL on
 * EsbAdapterInfo.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.EsbAdapterInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 适配器
 */
@Service("esbAdapterService")
public class EsbAdapterService extends BaseDataService {

    /**
     * Builds one HQL string that is used for both the page query and the count, so the total
     * always reflects the same filter as the rows. An empty search skips the where clause;
     * otherwise the term is wrapped as %term% and bound three times, once per matched column. For
     * example, search "pay" returns adapters whose name, explanation or ESB id contains pay,
     * newest updateTime first.
     */
    public Map<String, Object> shows(Integer page, Integer rows, String search) {
        List<EsbAdapterInfo> info = new ArrayList<>();
        String hql = "from EsbAdapterInfo ";
        List<Object> params = new ArrayList<>();
        if (!"".equals(search)) {
            hql += "where adapterName like ?   or  adapterExplain  like ?  " +
                    "or  adapterEsbId  like ? ";
            params.add("%" + search + "%");
            params.add("%" + search + "%");
            params.add("%" + search + "%");
        }
        hql += "order by updateTime desc";
        info = gdao.findByPage(hql, page, rows, params.toArray());
        Long count = gdao.count(hql, params.toArray());
        Map<String, Object> results = new HashMap<>();
        results.put("total", count);
        results.put("rows", info);
        return results;
    }

    /**
     * Returns true only when no adapter with this ESB id is stored, and false as soon as one match
     * exists.
     */
    public boolean isExist(String adapterEsbId) {
        List<EsbAdapterInfo> decExist = gdao.queryHQL("from EsbAdapterInfo where  adapterEsbId=?  ", adapterEsbId);
        if (decExist.size() > 0) {
            return false;
        }
        return true;
    }

    public void save(EsbAdapterInfo info) {
        gdao.save(info);
    }

    public EsbAdapterInfo findById(String adapterId) {
        return gdao.findById(EsbAdapterInfo.class, adapterId);
    }

    /**
     * Never returns null: with no match it returns a new empty EsbAdapterInfo, and with several
     * matches it returns the first one the query gives.
     */
    public EsbAdapterInfo findByAdapterEsbId(String adapterEsbId) {
        List<EsbAdapterInfo> decExist = new ArrayList<>();
        decExist = gdao.queryHQL("from EsbAdapterInfo where  adapterEsbId=?  ", adapterEsbId);
        if (decExist.size() > 0) {
            return decExist.get(0);
        }
        return new EsbAdapterInfo();
    }

    public void update(EsbAdapterInfo info) {
        gdao.update(info);
    }

    public void delete(List<EsbAdapterInfo> info) {
        gdao.delete(info);
    }

    public List<EsbAdapterInfo> findAll() {
        return gdao.findAll(EsbAdapterInfo.class);
    }
}
