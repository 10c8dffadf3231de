/*
 * Declares one method that maps a row's key-value map to a JSONArray of column content.
 */
package com.taldelor.smartforms.extproperty;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

/**
 * 只是提供手动接口，前端除了string、number显示成文本外，其它都默认显示为string属性。
 *
 * 例如，我想将某个对象数组/或者用户组织单位等主键类型的字段进行展开，可以自行配置
 * 该时响应拦截服务，返回数组的列内容【可以是json、字符串】。
 * 默认展开的服务为 OrgEmployeeRowColMapper
 */
public interface ISearchShowCFieldMapper {
    public JSONArray execute(Map<String, Object> kvs);
}
