/*
 * Controller behind the console code-search page that runs a keyword search over stored code
 * through an HTTP search service. getSearchInfo builds an Elasticsearch-style request with a field
 * list, a multi_match query on code.content and from/size paging. It posts the request to the
 * codeinfo index at the base URL taken from the syscfg configuration entry searchCfg. From the
 * reply it reads hits.total and hits.hits, and getSource flattens each hit to its _source map.
 * Errors anywhere yield state false with the exception message.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.utils.HttpClientUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/searchCode")
public class SearchCodeController {
	 private static final Logger LOG = LoggerFactory.getLogger(SearchCodeController.class);
	 @Autowired
	 private SysConfigurationService sysConfigurationService;
	    
	 @RequestMapping("/index")
	    public ModelAndView subordinatePage() {
	        ModelAndView modelAndView = new ModelAndView();
	        modelAndView.setViewName("/console/searchCode/index");
	        return modelAndView;
	    }
	 @RequestMapping("/getSearchInfo")
	 @ResponseBody
	 public Map<String, Object> getSearchInfo(HttpServletRequest req, String Keyword,String page,String rows){
		 Map<String, Object> results = new HashMap<>();
		try {
			// An empty or missing keyword returns zero results without contacting the search
			// service.
			if (Keyword==null||"".equals(Keyword)) {
				results.put("total", 0);
				results.put("rows", "");
			}else {
			Map<String,Object> queryMap = new HashMap<>();
			// Limits each returned hit to these fields, keeping the stored code content out of the
			// response.
			List<String> _source=new ArrayList<String>();
			_source.add("type");
			_source.add("appId");
			_source.add("formId");
			_source.add("formName");
			_source.add("appName");
			_source.add("createTime");
			_source.add("updateTime");
			queryMap.put("_source", _source);
			JSONObject query = new JSONObject();
			// the keyword is inserted as an escaped JSON string literal
			query = JSONObject.parseObject(MessageFormat.format("'{' \"multi_match\": '{' \"query\": {0}, \"fields\": [ \"code.content\" ]  '}}'", JSON.toJSONString(Keyword)));
			queryMap.put("query", query);
			// Page numbers are one-based, e.g. page 3 with rows 10 gives from 20; a null or
			// non-numeric page or rows throws and is reported through the catch block.
			queryMap.put("from", (Integer.valueOf(page) - 1 )* Integer.valueOf(rows));
			queryMap.put("size", Integer.valueOf(rows));
			Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
			List<Exception> exceptions = new ArrayList<>();
			HttpReturnStatus queryResult = HttpClientUtils.doPost(
					config.get("searchCfg").toString()
							+ "/codeinfo/_search",
					net.sf.json.JSONObject.fromObject(queryMap).toString(),
					HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
			LOG.debug(config.get("searchCfg").toString()
					+ "/codeinfo/_search");
			JSONObject jsStr = JSONObject.parseObject(queryResult.getMsg());
			LOG.debug(jsStr.toJSONString());
			// The reply is reparsed stepwise: first the whole body, then its hits object, which
			// holds both total and the hit array.
			queryMap = jsStr;
			queryMap = JSONObject.parseObject(queryMap.get("hits").toString());
			// total is passed on as a string in whatever form the service returns it.
			String total = queryMap.get("total").toString();
			results.put("total", total);
			results.put("rows", getSource(queryMap));
			}
		} catch (Exception e) {
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	 }
	 /**
	  * Reads the hits array and collects each element's _source object in result order; the
	  * parameter variable is reused for each element.
	  */
	 public static List<Map<String, Object>> getSource(Map<String, Object> json) {
		 JSONArray JsonArray = JSONArray.parseArray(json.get("hits").toString());
		 List<Map<String, Object>> _source=new ArrayList<Map<String,Object>>();
		 for (int i = 0; i < JsonArray.size(); i++) {
			 json = JSONObject.parseObject(JsonArray.get(i).toString());
			 json = JSONObject.parseObject(json.get("_source").toString());
			 _source.add(json);
		}
		return _source;
	}
}
