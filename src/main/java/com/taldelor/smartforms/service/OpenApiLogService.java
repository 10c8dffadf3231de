/*
 * Reads and writes API request and error log records through the inherited gdao. The two listing
 * methods build the same kind of filtered HQL query, one over request logs and one over error
 * logs. Each runs it once for a page of rows and once for the total, and returns both in a map
 * under "total" and "rows". The find methods load a single record of each kind by its id, and save
 * persists whatever log object it is given.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OpenApiErrLog;
import com.taldelor.smartforms.entity.OpenApiReqLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service("openApiLogService")
public class OpenApiLogService extends BaseDataService {

    public void save(Object log) {
        gdao.save(log);
    }

    /**
     * Each non-blank filter appends one clause with a positional ? and adds its parameter in the
     * same order, so clauses and params must stay in step. The leading 1=1 lets every clause start
     * with "and".
     */
    public Map<String, Object> logShows(Integer page, Integer rows, String reqPath,
                                        String clientIp, String serviceIp, String starTime, String endTime){

        List<OpenApiReqLog> info = new ArrayList<OpenApiReqLog>();
        List<Object> params = new ArrayList<Object>();
        String hql = "from OpenApiReqLog where 1=1 ";
        if(StringUtils.isNotBlank(reqPath)) {
            hql += "and reqPath like ? ";
            params.add("%" + reqPath + "%");
        }
        if(StringUtils.isNotBlank(clientIp)){
            hql += "and clientIp like ? ";
            params.add("%" + clientIp + "%");
        }
        // The date range applies only when both bounds are non-blank. Bounds are whole days: a
        // start of D becomes "D 00:00:00" and an end of E becomes "E 23:59:59", so both days are
        // included, parsed with the yyyy-mm-dd hh24:mi:ss pattern.
        if(StringUtils.isNotBlank(starTime) && StringUtils.isNotBlank(endTime)){
            hql += "and  createTime between  to_date(?" +
                        ",'yyyy-mm-dd hh24:mi:ss') " +
                    "and  to_date(?" +
                        ",'yyyy-mm-dd hh24:mi:ss') " ;
            params.add(starTime + " 00:00:00");
            params.add(endTime + " 23:59:59");
        }
        hql+="order by createTime desc";
        // The same hql and parameter array feed both the page query and the count, so "total"
        // reflects the full filter and not just the requested page.
        info = gdao.findByPage(hql,page,rows,params.toArray());
        Long count = gdao.count(hql,params.toArray());
        Map<String, Object> results = new HashMap<String,Object>();
        results.put("total", count);
        results.put("rows", info);
        return results;
    }

    public OpenApiReqLog findLogById(String logId) {
        OpenApiReqLog log = gdao.findById(OpenApiReqLog.class,logId);
        return log;
    }

    public OpenApiErrLog findErrLogById(String logId) {
        OpenApiErrLog log = gdao.findById(OpenApiErrLog.class,logId);
        return log;
    }




    /**
     * Follows the same filter and result-map steps as logShows, but queries OpenApiErrLog records.
     */
    public Map<String, Object> logErrShows(Integer page, Integer rows, String reqPath, String clientIp,
                                        String starTime, String endTime){

        List<OpenApiErrLog> info = new ArrayList<OpenApiErrLog>();
        List<Object> params = new ArrayList<Object>();
        String hql = "from OpenApiErrLog where 1=1 ";
        if(StringUtils.isNotBlank(reqPath)){
            hql += "and reqPath like ? ";
            params.add("%" + reqPath + "%");
        }
        if(StringUtils.isNotBlank(clientIp)){
            hql += "and clientIp like ? ";
            params.add("%" + clientIp + "%");
        }
        if(StringUtils.isNotBlank(starTime) && StringUtils.isNotBlank(endTime)){
            hql += "and  createTime between  to_date(?" +
                    ",'yyyy-mm-dd hh24:mi:ss') " +
                    "and  to_date(?" +
                    ",'yyyy-mm-dd hh24:mi:ss') " ;
            params.add(starTime + " 00:00:00");
            params.add(endTime + " 23:59:59");
        }
        Map<String, Object> results = new HashMap<String,Object>();
        hql+="order by createTime desc";
        info = gdao.findByPage(hql,page,rows,params.toArray());
        Long count = gdao.count(hql,params.toArray());
        results.put("total", count);
        results.put("rows", info);
        return results;
    }
}
