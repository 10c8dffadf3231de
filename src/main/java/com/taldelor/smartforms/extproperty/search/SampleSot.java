/*
 * Flattens a search response into display rows. Each hit's "_source" supplies the fixed top-level
 * fields. A few keys under its "root" object add their "content" value only when present.
 */
package com.taldelor.smartforms.extproperty.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.extproperty.ISearchShowCFieldMapper;

import java.util.Map;

/**
 * 参照页面展示字段 插件例子
 */
public class SampleSot implements ISearchShowCFieldMapper {
	
	@Override
	public JSONArray execute(Map<String, Object> source) {
		
		// The "hits" value is turned into text and parsed again, so either a list or JSON text
		// works; a missing "hits" key throws.
		JSONArray JsonArray = JSONArray.parseArray(source.get("hits").toString());
		JSONArray _source = new JSONArray();
		JSONObject json = new JSONObject();
		for(int i=0;i<JsonArray.size();i++){
			json = new JSONObject();
			JSONObject temp = JsonArray.getJSONObject(i).getJSONObject("_source");
			json.put("formName", temp.get("formName"));
			json.put("createTime", temp.get("createTime"));
			json.put("creator", temp.get("creator"));
			json.put("updateBy", temp.get("updateBy"));
			json.put("documentId", temp.get("documentId"));
			// From here temp is the nested root object, so a hit without "root" makes the
			// containsKey checks below throw.
			temp = temp.getJSONObject("root");
			if(temp.containsKey("__appid"))
				json.put("appid", temp.getJSONObject("__appid").get("content"));
			if(temp.containsKey("__nextOwner_0"))
				json.put("nextOwner0", temp.getJSONObject("__nextOwner_0").get("content"));
			if(temp.containsKey("docTitle"))
				json.put("docTitle", temp.getJSONObject("docTitle").get("content"));
			if(temp.containsKey("_currUserDeptName"))
				json.put("currUserDeptName", temp.getJSONObject("_currUserDeptName").get("content"));
			
			_source.add(json);
		}
		return _source;
	}

}
