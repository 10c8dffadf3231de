/*
 * Serves one JSON endpoint that copies request parameters and the session user's number into a
 * FormDocSearchTagVO, runs DatDocumentService.advsearchFormDocument with it, and returns total,
 * rows and state. Any failure, including malformed tablecols JSON, comes back as state false with
 * the exception message.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.taldelor.smartforms.exentity.FormDocSearchTagVO;
import com.taldelor.smartforms.service.DatDocumentService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 表单自定义检索数据报表控件(FormDocumentSearchTag)的数据查询，由 FormDocSearchFrame.ftl 调用
 */
@Controller
@RequestMapping("/console/formDocSearch")
public class FormDocSearchController extends BaseWebController {

	private static final Logger LOG = LoggerFactory.getLogger(FormDocSearchController.class);

	@Autowired
	private DatDocumentService datDocumentService;

	/**
	 * 查询当前用户有权阅读的表单文档
	 * @param formId 表单ID
	 * @param formcols 表单字段，逗号分隔
	 * @param tablecols 动态表格字段，JSON：{表格ID:[字段]}
	 * @param dataShowType 显示方式 details/summary
	 * @param advConditions 查询条件，JSON数组：[{name,qname,operator,value}]
	 * @param queryEngine 自定义查询引擎（类名或Groovy脚本名）
	 * @param rowsFilter 数据结果集过滤器（类名或Groovy脚本名）
	 * @return total 总件数，rows 数据
	 */
	@RequestMapping("/search")
	@ResponseBody
	public Map<String, Object> search(String formId, String formcols, String tablecols, String dataShowType,
			String advConditions, Integer page, Integer rows, String queryEngine, String rowsFilter) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			FormDocSearchTagVO paramsVo = new FormDocSearchTagVO();
			paramsVo.setFormId(formId);
			// The session user's number is passed so the service can limit results to what this
			// user may read.
			paramsVo.setUserNum(getEmployeeNum());
			paramsVo.setDataShowType(dataShowType);
			// Null becomes empty; split drops empty tokens and the LinkedHashSet removes repeats
			// in first-seen order, e.g. "a,b,,a" gives [a, b].
			paramsVo.setFormFields(new LinkedHashSet<String>(Arrays.asList(StringUtils.split(StringUtils.defaultString(formcols), ','))));
			// Blank means no table columns; otherwise the JSON object is parsed with its key order
			// kept, e.g. {"t1":["c1","c2"]}.
			Map<String, List<String>> tableFields = StringUtils.isBlank(tablecols) ? new LinkedHashMap<String, List<String>>()
					: JSON.parseObject(tablecols, new TypeReference<LinkedHashMap<String, List<String>>>() {});
			paramsVo.setTableFields(tableFields);
			paramsVo.setAdvConditions(advConditions);
			paramsVo.setPage(page);
			paramsVo.setRows(rows);
			paramsVo.setQueryEngine(queryEngine);
			paramsVo.setRowsFilter(rowsFilter);
			List<Map<String, Object>> datas = datDocumentService.advsearchFormDocument(paramsVo);
			// Without a custom engine the total is the count the service leaves on paramsVo; with
			// one it is just the size of the returned list.
			result.put("total", StringUtils.isBlank(queryEngine) ? paramsVo.getTtlCount() : datas.size());
			result.put("rows", datas);
			result.put("state", true);
		} catch (Exception e) {
			LOG.error("表单文档查询失败！", e);
			result.put("state", false);
			// The message can be null for exceptions that carry none.
			result.put("msg", e.getMessage());
		}
		return result;
	}
}
