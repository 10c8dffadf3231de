/*
 * Drives a remote search service over HTTP: it creates and deletes indexes, reads index
 * statistics, bulk-loads documents and deletes every document of a type. Each method looks up the
 * sysConfigurationService bean, reads the "syscfg" configuration and uses its searchCfg entry as
 * the base URL, then appends the index, type and endpoint path. Results come back as the
 * HttpReturnStatus from HttpClientUtils, whose message is logged at debug level.
 */
package com.taldelor.smartforms.utils;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.SysConfigurationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchIndexUtils {
	
	private static final Logger LOGGER =  LoggerFactory.getLogger(SearchIndexUtils.class);
	
	/**
	 * 创建索引
	 * @param index
	 * @return
	 */
	public static HttpReturnStatus createIndex(String index){
		SysConfigurationService sysConfigurationService = (SysConfigurationService)SpringContextUtils.getBean("sysConfigurationService");
		Map<String, Object> config =sysConfigurationService.getSysConfiguration("syscfg");
		HttpReturnStatus httpReturnStatus = HttpClientUtils.doPut(config.get("searchCfg").toString()+"/"+index, "");
		LOGGER.debug(httpReturnStatus.getMsg());
		return httpReturnStatus;
	}
	
	/**
	 * 删除索引
	 * @param indexs
	 * @return
	 */
	public static HttpReturnStatus deleteIndex(String indexs){
		SysConfigurationService sysConfigurationService = (SysConfigurationService)SpringContextUtils.getBean("sysConfigurationService");
		Map<String, Object> config =sysConfigurationService.getSysConfiguration("syscfg");
		// DELETE on base/indexs, with the name appended unchanged.
		HttpReturnStatus httpReturnStatus = HttpClientUtils.doDel(config.get("searchCfg").toString()+"/"+indexs);
		LOGGER.debug(httpReturnStatus.getMsg());
		return httpReturnStatus;
	}
	
	/**
	 * 索引服务状态
	 * @return
	 */
	public static JSONObject getIndexState(){
		SysConfigurationService sysConfigurationService = (SysConfigurationService)SpringContextUtils.getBean("sysConfigurationService");
		Map<String, Object> config =sysConfigurationService.getSysConfiguration("syscfg");
		//查询状态
		Map<String, Object> map = new HashMap<String, Object>();
		// Reads the _stats endpoint with no query parameters and returns only its "indices"
		// object.
		HttpReturnStatus httpReturnStatus = HttpClientUtils.doGet(config.get("searchCfg").toString()+"/_stats", map);
		JSONObject json = JSONObject.parseObject(httpReturnStatus.getMsg());
		json.remove("_shards");
		json.remove("_all");
		json = json.getJSONObject("indices");
		return json;
	}
	
	/**
	 * 添加索引文档
	 * @param index  索引名称
	 * @param type   索引类型
	 * @param docs   索引数据
	 * @return
	 */
	public static HttpReturnStatus addIndexDocs(String index,String type,String docs){
		SysConfigurationService sysConfigurationService = (SysConfigurationService)SpringContextUtils.getBean("sysConfigurationService");
		Map<String, Object> config =sysConfigurationService.getSysConfiguration("syscfg");
		List<Exception> exceptions = new ArrayList<Exception>();
		// docs is posted unchanged as the body of base/index/type/_bulk, so it must already be in
		// the service's bulk format.
		HttpReturnStatus httpReturnStatus = HttpClientUtils.doPost(config.get("searchCfg").toString()+"/"+index+"/"+type+"/"+"_bulk", docs, HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
		LOGGER.debug(httpReturnStatus.getMsg());
		return httpReturnStatus;
	}
	
	/**
	 * 删除索引文档
	 * @param index  索引名称
	 * @param type   索引类型
	 * @return
	 */
	public static HttpReturnStatus removeIndexDocs(String index,String type){
		SysConfigurationService sysConfigurationService = (SysConfigurationService)SpringContextUtils.getBean("sysConfigurationService");
		Map<String, Object> config =sysConfigurationService.getSysConfiguration("syscfg");
		// A match_all query selects every document under index/type, and conflicts=proceed asks
		// the service to carry on past version conflicts rather than stop.
		String docs = "{\"query\": {\"match_all\": {}}}";
		List<Exception> exceptions = new ArrayList<Exception>();
		HttpReturnStatus httpReturnStatus = HttpClientUtils.doPost(config.get("searchCfg").toString()+"/"+index+"/"+type+"/"+"_delete_by_query?conflicts=proceed", docs, HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
		LOGGER.debug(httpReturnStatus.getMsg());
		return httpReturnStatus;
	}
}
