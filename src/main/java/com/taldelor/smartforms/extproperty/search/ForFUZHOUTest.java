/*
 * Reduces a search response map to a JSON array: the "hits" entry is parsed as an array, and for
 * each hit the title, link and content of its "_source" object are copied into a new object,
 * keeping hit order.
 */
package com.taldelor.smartforms.extproperty.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.extproperty.ISearchShowCFieldMapper;

import java.util.Map;

public class ForFUZHOUTest implements ISearchShowCFieldMapper {

	@Override
	public JSONArray execute(Map<String, Object> source) {
		JSONArray JsonArray = JSONArray.parseArray(source.get("hits").toString());
		JSONArray _source = new JSONArray();
		JSONObject json = new JSONObject();
		for(int i=0;i<JsonArray.size();i++){
			// A fresh object per hit is needed; reusing one would make every slot in the result
			// the same object.
			json = new JSONObject();
			JSONObject temp = JsonArray.getJSONObject(i).getJSONObject("_source");
			json.put("title", temp.get("title"));
			json.put("link", temp.get("link"));
			json.put("content", temp.get("content"));
			_source.add(json);
		}
		return _source;
	}

}
