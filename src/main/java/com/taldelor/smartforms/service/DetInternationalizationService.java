/*
 * Manages translation entries, each identified by a type naming a resource document (such as
 * messages_en_US) and a key. createOrUpdate inserts or merges by id or by type and key, and the
 * lookup methods fall back to a default document when the requested type has no match. shows pages
 * through one type with an optional substring filter, and exportDataToExcel returns raw KEY, VALUE
 * and TYPE rows through native SQL.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DetInternationalization;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 *@description 系统国际化服务
 */
@Service
public class DetInternationalizationService extends BaseDataService {
    private static final Logger LOG = LoggerFactory.getLogger(DetInternationalizationService.class);
    private static final long serialVersionUID = 1L;

    /**
     * 保存或者更新
     * @param detInternationalization
     * @throws Exception
     */
    public void createOrUpdate(DetInternationalization detInternationalization) throws Exception{
        // Both timestamps are set to now, but createTime is excluded from the copy on both update
        // paths, so only a new row keeps it.
        detInternationalization.setCreateTime(new Timestamp(System.currentTimeMillis()));
        detInternationalization.setUpdateTime(new Timestamp(System.currentTimeMillis()));
        // The type-and-key match is fetched in every case but only used when no id is supplied.
        List<DetInternationalization> detInternationalizations = gdao.queryHQL("from DetInternationalization where type=? and key=?",detInternationalization.getType(), detInternationalization.getKey());
        // With an id, the stored row is overwritten by id alone; Spring's BeanUtils also copies
        // null properties, so empty input fields clear stored values.
        if(StringUtils.isNotBlank(detInternationalization.getId())){
            DetInternationalization tmp = gdao.findById(DetInternationalization.class,detInternationalization.getId());
            BeanUtils.copyProperties(detInternationalization,tmp,new String[]{"creator","createTime","id"});
            gdao.update(tmp);
        }else{
            // Without an id, a new row gets an id of "det_interal:" plus a UUID; otherwise the
            // input is merged into the first row with the same type and key.
            if(detInternationalizations.isEmpty()){
                detInternationalization.setId(new StringBuilder().append("det_interal:").append(UUID.randomUUID().toString()).toString());
                gdao.save(detInternationalization);
            }else{
                DetInternationalization tmp = detInternationalizations.get(0);
                BeanUtils.copyProperties(detInternationalization,tmp,new String[]{"creator","createTime","id"});
                gdao.update(tmp);
            }
        }
    }

    /**
     * type 表示国际化的文档类型,其中 messages 为默认资源文档。
     * @param key 国际化的key
     * @param type 资源文档的类型 例如 messages_en_US 为英文文档 messages_zh_CN 为中文文档
     * @return 获取指定语言的 key值，如果获取不到则读取默认资源文档，仍获取不到则返回 key 本身
     */
    public String getKeyValueByType(String key,String type){
        // Type is lower-cased and compared with lower(type), so "Messages_EN_US" finds
        // messages_en_us; key must match exactly.
        type = type.toLowerCase();
        List<DetInternationalization> detInternationalizations = gdao.queryHQL("from DetInternationalization where lower(type)=? and key=?",type,key);
        if(detInternationalizations.isEmpty()){
            LOG.error(new StringBuilder().append("资源文档类型:").append(type).append("  key值为:").append(key).append(" 读取不到指定的资源信息,开始读取默认配置").toString());
            // The fallback type 'messages' is compared exactly; if the key is missing there too,
            // the key itself is returned, e.g. "btn.ok" yields "btn.ok".
            detInternationalizations = gdao.queryHQL("from DetInternationalization where type='messages' and key=?",key);
            if(!detInternationalizations.isEmpty()){
                DetInternationalization detInternationalization = detInternationalizations.get(0);
                return detInternationalization.getValue();
            }
            return key;
        }else{
            DetInternationalization detInternationalization = detInternationalizations.get(0);
            return detInternationalization.getValue();
        }
    }

	/**
	 * @description 查询国际化
	 */
	public Map<String, Object> shows(String type, String name, String nowPage, String pageSize) {
		List<DetInternationalization> detInternationalizations = new ArrayList<>();
		String hql = "";
		Object[] params;
		if (StringUtils.isBlank(name)) {
			hql = "from DetInternationalization where type= ? ";
			params = new Object[]{type};
		} else {
			// The same "%name%" pattern is bound twice, matching the text inside either the value
			// or the key.
			hql = "from DetInternationalization where type= ?  and (value like ? or key like ?) ";
			String pattern = "%" + name + "%";
			params = new Object[]{type, pattern, pattern};
		}
		// The count runs before "order by" is appended; nowPage and pageSize go through
		// Integer.parseInt, so non-numeric text throws NumberFormatException.
		long totalCount = gdao.count(hql, params);
		detInternationalizations = gdao.findByPage(hql + " order by updateTime desc", Integer.parseInt(nowPage),
				Integer.parseInt(pageSize), params);
		Map<String, Object> results = new HashMap<>();
		results.put("rows", detInternationalizations);
		results.put("total", totalCount);
		return results;
	}

	/**
	 * @description 删除国际化文档
	 */
	public void deleteInternationalization(List<String> internationalizations) {
		for (String id : internationalizations) {
			DetInternationalization detInternationalization = gdao.findById(DetInternationalization.class, id);
			if (detInternationalization != null) {
				gdao.delete(detInternationalization);
			}
		}
	}

    public DetInternationalization getDetByKeyAndType(String key,String type){
        String hql = "from DetInternationalization where key = ? and type =?";
        List<DetInternationalization> list = gdao.queryHQL(hql,key,type);
        // Type is matched exactly here, unlike the case-insensitive lookups; null when nothing
        // matches.
        if( list.size() == 0){
            return  null;
        }
        return list.get(0);
    }

    public List<Map<String,Object>> exportDataToExcel(String type, List<String> ids) {
        List<Map<String,Object>> data = new ArrayList<>();
        String sql = " select KEY,VALUE,TYPE from DET_INTERNATIONALIZATION ";
        // With a type, the native query maps each row to a column-to-value map and the id list
        // narrows it only when non-empty; with a blank type, ids are ignored and every row is
        // returned.
        if(!StringUtils.isBlank(type)){
            sql = sql + " where TYPE = ? ";
            if(ids.size() > 0){
                sql = sql + " and ID  in (:ids)";
            }
            Query query = gdao.getSession().createSQLQuery(sql);
            query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            query.setParameter(0,type);
            if(ids.size() > 0){
                query.setParameterList("ids", ids);
            }
            data =  query.list();
        }else{
            data = gdao.executeJDBCSqlQuery(sql);
        }
        return data;
    }

    /**
     * Unlike createOrUpdate, save and update set no ids or timestamps and do no duplicate check.
     */
    public void save(DetInternationalization det){
        gdao.save(det);
    }

    public void update(DetInternationalization det){
        gdao.update(det);
    }



    /**
     * type 表示国际化的文档类型,其中 messages_zh_CN.properties 为默认资源文档。
     * @param prefix  key 的前缀标志
     * @param type 资源文档的类型 例如 messages_en_US 为英文文档 messages_zh_CN 为中文文档
     * @return 获取指定语言的 key值，如果获取不到则默认返回中文
     */
    public List<DetInternationalization> getKeyValueByTypeAndLikeKey(String prefix,String type){
        // The prefix string is split on ";" into OR'd key patterns, e.g. "btn;menu" adds "( key
        // like ? or key like ? )" bound to "btn%" and "menu%".
        type = type.toLowerCase();
        String hql = "from DetInternationalization where  lower(type)= ? ";
        List<DetInternationalization> detInternationalizations = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        params.add(type);
        if(StringUtils.isNotBlank(prefix)){
            hql = hql + " and  ( ";
            String[] prefixs = prefix.split(";");
            for(int i = 0 ; i < prefixs.length ; i++){
                if(i==prefixs.length-1){
                    hql = hql + "  key like  ?   ";
                }else{
                    hql = hql + "  key like  ? or ";
                }
                params.add(prefixs[i]+"%");
            }
            hql = hql + " )";
        }
        detInternationalizations = gdao.queryHQL(hql,params.toArray());
        if(detInternationalizations.size() == 0){
            // Only the type parameter, always first in params, is swapped for "messages_zh_cn";
            // the prefix conditions stay, and the lower(type) comparison matches messages_zh_CN in
            // any case.
            params.set(0,"messages_zh_CN".toLowerCase());
            detInternationalizations = gdao.queryHQL(hql,params.toArray());
        }
        return detInternationalizations;
    }
}
