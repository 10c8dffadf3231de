/*
 * Runs a SQL string through gdao and returns the result rows, one map per row, as data for tag
 * libraries.
 */
package com.taldelor.smartforms.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 获取taglib数据内容的数据服务
 */
@Service
public class TagLibBoundDataService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(TagLibBoundDataService.class);
	public List<Map<String, Object>> getDatas(String sql){
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// Any failure is logged by its message only and yields an empty list, so callers cannot
		// tell an error from a query with no rows.
		try{
			//执行sql语句
			data = gdao.executeJDBCSqlQuery(sql);
		}catch(Exception e){
			LOG.error(e.getMessage());
		}
		return data;
	}
}
