/*
 * Reads and writes ESB service records tied to adapters through the inherited gdao. The paged
 * listing runs a native SQL join of services with adapters to get the rows, and an HQL count over
 * services to get the total. It then runs one extra query per row to attach application and form
 * titles. The other methods save, update and delete services singly or in bulk, delete every
 * service of one adapter, or list service ids and codes for an adapter.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.EsbServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("esbServiceService")
public class EsbServiceService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(EsbServiceService.class);


    public void save(List<EsbServiceInfo> info) {
        gdao.save(info);
    }

    public Map<String, Object> getService(int page, int pageSize, String serviceName, String adapterId) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            List<Map<String, Object>> datas = new ArrayList<>();
            String hql = "select  s.SERVICE_ID," +
                    "s.FORM_NAME,s.APP_ID,s.ADAPTER_ID,s.SERVICECODE,s.SERVICENAME,s.SERVICEDEC,s.ISBASIC,s.TAG," +
                    "a.APDAPTER_NAME  " +
                    "from Esb_Service_Info  s,ESB_ADAPTER_INFO a   where 1=1 and s.ADAPTER_ID=a.APDAPTER_ESB_ID  ";

            // params is shared by the SQL page query and the HQL count, so each filter must append
            // its clause to both strings and its values once, in the same order as the
            // placeholders.
            List<Object> params = new ArrayList<>();
            String cousql = " from EsbServiceInfo  s   where 1=1 ";
            // A blank name skips this filter; otherwise the term, as %term%, is bound twice, once
            // for the service name and once for the tag.
            if (StringUtils.isNotBlank(serviceName)) {
                hql += "and (s.serviceName like ? or  s.tag  like ?) ";
                cousql += "and (s.serviceName like ? or  s.tag  like ?) ";
                params.add("%" + serviceName + "%");
                params.add("%" + serviceName + "%");
            }
            if (StringUtils.isNotBlank(adapterId)) {
                hql += "and s.adapter_Id = ? ";
                cousql += "and s.adapterId = ? ";
                params.add(adapterId);
            }
            datas = gdao.executeJDBCSqlQuery(hql, page, pageSize, params);
            // 查询应用名称和表单名称
            for (int i = 0; i < datas.size(); i++) {
                if (datas.get(i).get("APP_ID") != null) {
                    String sql = "  select app.APP_TITLE,app.APP_NAME  ,forms.FORM_NAME,forms.FORM_TITLE ,forms.form_id ,app.app_id  from DET_FORM_DEFINE forms,DAT_APPLICATION app where " +
                            "app.app_id=?   and forms.form_name=? " +
                            "and forms.app_id=   app.app_id";
                    List<Object> appParams = new ArrayList<>();
                    appParams.add(datas.get(i).get("APP_ID"));
                    appParams.add(datas.get(i).get("FORM_NAME"));
                    List<Map<String, Object>> appinfo = gdao.executeJDBCSqlQuery(sql, appParams);
                    if (appinfo.size() > 0) {
                        datas.get(i).put("APP_TITLE", appinfo.get(0).get("APP_TITLE") == null ? appinfo.get(0).get("APP_NAME") : appinfo.get(0).get("APP_TITLE"));
                        datas.get(i).put("FORM_TITLE", appinfo.get(0).get("FORM_TITLE") == null ? appinfo.get(0).get("FORM_NAME") : appinfo.get(0).get("FORM_TITLE"));
                    } else {
                        datas.get(i).put("APP_TITLE", "");
                        datas.get(i).put("FORM_TITLE", "");
                    }

                } else {
                    datas.get(i).put("APP_TITLE", "");
                    datas.get(i).put("FORM_TITLE", "");
                }
            }
            Long count = gdao.countByList(cousql, params);
            map.put("total", count);
            map.put("rows", datas);
        } catch (Exception e) {
            LOG.error("分页获取服务信息列表失败", e);
            map.put("total", 0);
            map.put("rows", "");
        }
        return map;
    }

    public EsbServiceInfo findById(String id) {
        return gdao.findById(EsbServiceInfo.class, id);
    }

    public void delete(List<EsbServiceInfo> services) {
        gdao.delete(services);
    }

    /**
     * Removes every service whose adapterId equals the argument in one bulk HQL delete.
     */
    public void delete(String adapterId) {
        gdao.deleteByHql("delete from EsbServiceInfo where adapterId=?", adapterId);
    }

    public void update(EsbServiceInfo esbServiceInfo) {
        gdao.update(esbServiceInfo);
    }

    public void update(List<EsbServiceInfo> esbServiceInfos) {
        gdao.update(esbServiceInfos);
    }

    /**
     * Returns only the SERVICE_ID and SERVICECODE columns of the matching services.
     */
    public List<Map<String, Object>> getServiceByAdapterId(String adapterId) {
        String sql = "  select  s.SERVICE_ID,s.SERVICECODE  from Esb_Service_Info  s where  s.adapter_Id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(adapterId);
        return gdao.executeJDBCSqlQuery(sql, params);
    }


}
