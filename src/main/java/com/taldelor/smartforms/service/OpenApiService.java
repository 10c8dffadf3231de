/*
 * Lists, looks up, checks and stores registered open API definitions (RegOpenApi) through the
 * inherited gdao. shows pages through them with an optional free-text search and a type filter,
 * returning total and rows in a map. isExist and getRegOpenApiByCode both query by reqCode: the
 * first reports whether the code is unused, and the second returns the first match.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.EsbAdapterInfo;
import com.taldelor.smartforms.entity.RegOpenApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("openApiService")
public class OpenApiService extends BaseDataService {

    public Map<String, Object> shows(Integer page, Integer rows, String search,
                                    String reqType) {
        List<EsbAdapterInfo> info = new ArrayList<EsbAdapterInfo>();
            List<Object> params = new ArrayList<Object>();
            String hql = "from RegOpenApi where 1=1 ";
            // An empty search skips the text filter. Otherwise the same %search% pattern is bound
            // four times, once per placeholder, so a match in any of reqPath, reqCode, reqMethod
            // or describe qualifies.
            if(!"".equals(search)){
                hql=hql+" and (reqPath like ?   or  reqCode  like ?  "+
                        "or  reqMethod  like ?  or describe like  ?)";
                String like = "%"+search+"%";
                params.add(like);
                params.add(like);
                params.add(like);
                params.add(like);
            }
            Long count = 0L;
            // A reqType of "0" means no type filter. Any other value adds the clause, and its
            // parameter goes after the search parameters to match placeholder order.
            if(!reqType.equals("0")){
                hql = hql + " and reqType= ? ";
                hql+="order by updateTime desc";
                params.add(reqType);
                info = gdao.findByPage(hql,page,rows,params.toArray());
                count = gdao.count(hql,params.toArray());
            }else {
                hql+="order by updateTime desc";
                info = gdao.findByPage(hql,page,rows,params.toArray());
                count = gdao.count(hql,params.toArray());
            }
            Map<String, Object> results = new HashMap<String,Object>();
            results.put("total", count);
            results.put("rows", info);
            return results;

    }

    public RegOpenApi findById(String id){
        return  gdao.findById(RegOpenApi.class,id);
    }

    public void delete(List<RegOpenApi> info){
        gdao.delete(info);
    }

    /**
     * Returns false when at least one record already has this reqCode and true when none does, so
     * true means the code is free to use.
     */
    public boolean isExist(String code){
        List<RegOpenApi> decExist = gdao.queryHQL(
                "from RegOpenApi " +
                        "where  reqCode=?  ",
                code);
        if(decExist.size()>0){
            return  false;
        }
        return true;
    }

    public RegOpenApi getRegOpenApiByCode(String code){
        List<RegOpenApi> decExist = gdao.queryHQL(
                "from RegOpenApi " +
                        "where  reqCode=?  ",
                code);
        // When several records share the code, the first one the query returns is used; no match
        // gives null.
        if(decExist.size()>0){
            return  decExist.get(0);
        }else return null;
    }


    public void save(RegOpenApi openApi){
        gdao.save(openApi);
    }

    public void update(RegOpenApi openApi){
        gdao.update(openApi);
    }


}
