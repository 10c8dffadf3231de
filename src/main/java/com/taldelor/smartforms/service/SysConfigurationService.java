/*
 * Stores system settings as XML documents keyed by typeName and reads them back as maps.
 * saveOrUpdate converts a flat JSON object into a root element with one CDATA child per key, then
 * either inserts a new SysConfiguration or copies the new values onto the existing row named by
 * cfgId. getSysConfiguration reverses this: it serialises the stored DOM, converts it to JSON and
 * flattens the root's children into a map that also carries cfgId. loadByName returns the raw
 * entity from the same typeName lookup.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.SysConfiguration;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.XML;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;

@Service("sysConfigurationService")
public class SysConfigurationService extends BaseDataService {

    /**
     * 描述：保存/更新系统配置
     *
     * @param cfgId
     * @param content
     * @param typeName
     * @param userName
     * @throws Exception
     */
    public void saveOrUpdate(String cfgId, JSONObject content, String typeName, String userName, String regCode, String regOrgName) throws Exception {

        // Each JSON key becomes an element name and its value becomes CDATA text, so {"a":"1"}
        // gives <root><a><![CDATA[1]]></a></root>; keys must therefore be valid XML element names.
        StringBuffer xmldata = new StringBuffer("<root>");
        Iterator<String> it = content.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = content.getString(key);

            xmldata.append("<");
            xmldata.append(key);
            xmldata.append("><" + "![CDATA[");
            xmldata.append(value);
            xmldata.append("]]></");
            xmldata.append(key);
            xmldata.append(">");
        }

        xmldata.append("</root>");
        Document xmlDoc = XmlDataUtils.toW3CDocument(xmldata.toString());

        SysConfiguration sysConfiguration = new SysConfiguration();
        // A fresh id is generated even for updates, but the copy below skips cfgId, so an existing
        // row keeps its own id.
        sysConfiguration.setCfgId("cfgId:" + UUID.randomUUID().toString());
        sysConfiguration.setDocumentData(xmlDoc);
        sysConfiguration.setTypeName(typeName);

        sysConfiguration.setCreator(userName);
        sysConfiguration.setUpdateBy(userName);
        Timestamp tsnow = new java.sql.Timestamp(System.currentTimeMillis());
        sysConfiguration.setUpdateTime(tsnow);
        sysConfiguration.setCreateTime(tsnow);
        sysConfiguration.setRegCode(regCode);
        sysConfiguration.setRegOrgName(regOrgName);
        if (StringUtils.isBlank(cfgId)) {
            gdao.save(sysConfiguration);
        } else {
            // cfgId must name an existing row, because the loaded entity is the target of the
            // copy.
            SysConfiguration cfg = gdao.findById(SysConfiguration.class, cfgId);

            // Every other property, including typeName, updateBy, updateTime, regCode and
            // regOrgName, is overwritten from the new object; creator, createTime and cfgId keep
            // their stored values.
            BeanUtils.copyProperties(sysConfiguration, cfg, new String[]{"creator", "createTime", "cfgId"});
            gdao.update(cfg);

        }
    }

    /**
     * 描述：获取配置内容
     *
     * @param typeName
     * @return
     */
    public Map<String, Object> getSysConfiguration(String typeName) {
        JSONObject root = new JSONObject();
        List<SysConfiguration> sysConfigurations = gdao.queryHQL("from SysConfiguration where typeName=?", typeName);
        if (sysConfigurations.isEmpty()) {
            return null;
        }
        SysConfiguration tmpcfg = sysConfigurations.get(0);
        // Evicting detaches the entity from the Hibernate session, so it is no longer tracked for
        // flushing while its data is read here.
        gdao.getSession().evict(tmpcfg);
        String xmldata = XmlDataUtils.toString(tmpcfg.getDocumentData());// 解析配置数据
        JSONObject jsoDocData = XML.toJSONObject(xmldata);
        // Without a root element the result is an empty map rather than null; null is returned
        // only when no row matches typeName.
        if (jsoDocData.has("root")) {
            root = jsoDocData.getJSONObject("root");
            // cfgId is added so a caller can pass it back to saveOrUpdate and update this row
            // instead of inserting a new one.
            root.put("cfgId", tmpcfg.getCfgId());
        }
        Iterator<String> nameItr = root.keys();
        Map<String, Object> outMap = new HashMap<String, Object>();
        while (nameItr.hasNext()) {
            String name = nameItr.next();
            outMap.put(name, root.get(name));
        }
        return outMap;

    }


    /**
     * Returns the first row for typeName, or null; unlike getSysConfiguration, the entity is left
     * attached to the session.
     */
    public SysConfiguration loadByName(String typeName) {
        String hql = "from SysConfiguration where typeName=?";
        List<SysConfiguration> syscfgs = gdao.queryHQL(hql, typeName);
        SysConfiguration syscfg = null;
        if (!CollectionUtils.isEmpty(syscfgs)) {
            syscfg = syscfgs.get(0);
        }
        return syscfg;
    }

}
