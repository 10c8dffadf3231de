package com.taldelor.smartforms.extproperty;

import java.util.Map;

public interface IOrgRelationMapper {

    /**
     * @param key 主键
     * @param attribute 其它信息
     * attribute
     *              attribute.appId：应用编码，http之端表单和流程，则为-1
     *              attribute.extData: 扩展对象属性内容，JSON字符串
     * @return 返回的对象包含了目标主键、名称以及类别
     */
    Map<String, Object> execute(String key, Map<String, Object> attribute);
}
