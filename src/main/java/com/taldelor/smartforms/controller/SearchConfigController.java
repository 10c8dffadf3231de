/*
 * Serves console search pages and a JSON search endpoint that turns request parameters into an
 * Elasticsearch bool query, posts it to the search host from system configuration, and reshapes
 * the hits through a mapper class the caller names. getSearchContent drives the flow: isNotBanding
 * filters out control parameters, isContainChinese and escapeJson shape each clause, alcInfo adds
 * access-control clauses for the Shiro session user, and getSource picks the returned fields. The
 * result takes a total/rows shape or a page-object shape depending on viewType.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.extproperty.ISearchShowCFieldMapper;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.utils.HttpClientUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/searchConfig")
public class SearchConfigController {
	
	private static final Logger LOG = LoggerFactory.getLogger(SearchConfigController.class);
	
	@Autowired
	private OrgRoleService orgRoleService;
	@Autowired
	private SysConfigurationService sysConfigurationService;
	
	/**
	 * Each index endpoint only selects a view template and adds no model data.
	 */
	@RequestMapping("/indexEasyUI")
	public ModelAndView indexEasyUI(HttpServletResponse response) throws IOException {
		ModelAndView mav = new ModelAndView();
		mav.setViewName("/console/searchSot/easyui");
		return mav;
	}
	
	@RequestMapping("/indexBoot")
	public ModelAndView indexBoot(HttpServletResponse response) throws IOException {
		ModelAndView mav = new ModelAndView();
		mav.setViewName("/console/searchSot/boot");
		return mav;
	}
	
	@RequestMapping("/indexTodo")
	public ModelAndView indexTodo(HttpServletResponse response) throws IOException {
		ModelAndView mav = new ModelAndView();
		mav.setViewName("/console/searchSot/todoBoot");
		return mav;
	}
	
	@RequestMapping("/indexEasyTodo")
	public ModelAndView indexEasyTodo(HttpServletResponse response) throws IOException {
		ModelAndView mav = new ModelAndView();
		mav.setViewName("/console/searchSot/todoEasyui");
		return mav;
	}
	
	/**
	 * viewType:1 搜索页；2 看板
	 */
	@RequestMapping("/getSearchContent")
	@ResponseBody
	public Map<String,Object> getSearchContent( HttpServletRequest req,Integer page,Integer rows, String acl,String index,
			String columns,String cls,String order,String viewType) {
		Map<String,Object> results = new HashMap<String,Object>();
		//查询的条件参数
		try {
			Map<String,Object> queryMap = new HashMap<>();
			Map<String,Object> query = new HashMap<>();
			//bool和must
			Map<String, Object> bool = new HashMap<>();
			boolean flag = false;
			//表单控件的key值
			Map<String, String[]> param = req.getParameterMap();
			// Names of parameters this method reads itself, so they never become query clauses.
			List<String> list = isNotBanding();
			//获取es参数must
			String must = "[ ";
			for (String key : param.keySet()) {
				//根据前台参数‘_type_’标记来判断是否需要搜索参数 list：不需要参数的集合
				if (key.contains("_type_") || list.contains(key)) {
					continue;
				}
				// Only the first value of each parameter is used. A parameter without a companion
				// key_type_ entry makes this lookup throw, and the catch block returns the empty
				// result.
				if (!param.get(key)[0].equals("")) {
					//判断是否是范围需要特殊处理：
					//param.get(key + "_type_")[0]为range 且 key包含：'start':(须按照json格式创建控件) 才算范围搜索
					if (param.get(key + "_type_")[0].equals("range")) {
						// A range key is itself JSON text, e.g. {'start':'createTime'}, and the
						// end value is read from the key {'end':'createTime'}. The two values
						// become exclusive gt/lt bounds on the named field.
						if (key.contains("'start':")) {
							JSONObject json = JSONObject.parseObject(key);
							String tmp = key.replace("'start':", "'end':");
							must += "{\"range\": { \"" + escapeJson(json.getString("start")) + "\": {  \"gt\": \""
									+ escapeJson(param.get(key)[0]) + "\", \"lt\": \"" + escapeJson(param.get(tmp)[0]) + "\" }}},";
						}
					} else {
						//查询单表单
						if (isContainChinese(param.get(key)[0]) && key.equals("_all")) {
							must += "{\"query_string\": {\"default_field\": \"" + escapeJson(key) + "\",\"query\": \""
									+escapeJson(param.get(key)[0])  + "\" } },";
						// 判断是否是中文
						} else if (isContainChinese(param.get(key)[0])) {
							must += "{\"query_string\": {\"default_field\": \"" + escapeJson(key) + "\",\"query\": \""
									+escapeJson(param.get(key)[0]) + "\" } },";
						} else {
							// Values without Chinese characters are wrapped in wildcards, so abc
							// searches as *abc*; values with Chinese characters are matched as
							// given.
							must += "{\"query_string\": {\"default_field\": \"" + escapeJson(key) + "\",\"query\": \"*"
									+ escapeJson(param.get(key)[0]) + "*\" } },";
						}
					}
					// Set only when a clause was added; without one, no search request is sent.
					flag = true;	// 有查询值才显示

				}
			}
			must = must.substring(0, must.length() - 1) + "]";
			//判断根据哪些参数来搜索
			if (flag && !StringUtils.isBlank(index)) {
				// 权限插入的语句
				if (Boolean.valueOf(acl)) {
					// With acl true, bool starts from the access-control should clauses, and must
					// is added alongside them.
					bool = alcInfo();
				}
				bool.put("must", JSONArray.parse(must));
				query.put("bool", bool);
				//获取已被显示的列
				List<String> _source = getSource(columns);
				queryMap.put("_source", _source);
				queryMap.put("query", query);
				// Offset from the 1-based page, e.g. page 3 with rows 10 gives from 20. A null
				// page or rows throws and falls to the catch block.
				queryMap.put("from", (page - 1) * rows);
				queryMap.put("size", rows);
				if(StringUtils.isNotBlank(order)) {
					queryMap.put("sort", JSONArray.toJSON(JSONObject.parseObject(order)));
				}
				Map<String,Object> config = sysConfigurationService.getSysConfiguration("syscfg");
				List<Exception> exceptions = new ArrayList<Exception>();
				System.out.println(net.sf.json.JSONObject.fromObject(queryMap).toString());
				// Target URL is the configured searchCfg base, then the URL-encoded index, then
				// /_search.
				HttpReturnStatus queryResult = HttpClientUtils.doPost(
						config.get("searchCfg").toString() + "/" + URLEncoder.encode(index, "UTF-8") + "/_search",
						net.sf.json.JSONObject.fromObject(queryMap).toString(), HttpClientUtils.getCommonHttpHeaders("json"),
						exceptions);
				JSONObject jsStr = JSONObject.parseObject(queryResult.getMsg());
				queryMap = jsStr;
				// Only the hits section of the response is kept; total and the hit list are read
				// from it.
				queryMap = JSONObject.parseObject(queryMap.get("hits").toString());
				// 命中数
				String total = queryMap.get("total").toString();
				// 只实例化结果映射类(ISearchShowCFieldMapper的实现类)
				Class<?> clz = Class.forName(cls, false, getClass().getClassLoader()).asSubclass(ISearchShowCFieldMapper.class);
				Object obj = clz.newInstance();
				// 对数据进行处理
				Method m = obj.getClass().getDeclaredMethod("execute", new Class[] { Map.class });
				//判断展示类型：1搜索页 2看板
				if(viewType.equals("1")) {
					results.put("total", total);
					results.put("rows", m.invoke(obj, queryMap));
					return results;
				}
				JSONArray jsonList = (JSONArray)m.invoke(obj, queryMap);
				// Rounds up on a remainder: total 25 with rows 10 gives 1 + ceil(2) = 3, while
				// total 20 gives 2.
				Integer totalpage = (int) (Integer.valueOf(total) % rows > 0
						? 1 + Math.ceil(Integer.valueOf(total) / rows)
						: Integer.valueOf(total) / rows);
				results.put("content", jsonList);// 列表
				results.put("totalElements", Integer.valueOf(total));// 总条数
				results.put("totalPages", totalpage);// 总页数
				results.put("number", page - 1);// 当前页数
				results.put("numberOfElements", jsonList.size());// 当前页数量
				results.put("size", rows);// 每页大小
				results.put("first", page.intValue() == 1);// 为真表示为首页
				// True only when the requested page equals the computed page count.
				results.put("last", page.intValue() == totalpage.intValue());// 为真表示为末页
				results.put("sort", null);// sort
				return results;
			} else {
				//无查询条件或未指定索引时，total 为 0
				results.put("total", 0);
				results.put("rows", "");
				return results;
			}
		}catch(Exception e) {
			// Any failure, including a bad cls, order JSON or search response, yields total 0 and
			// empty rows.
			LOG.error("搜索控件错误：",e);
			results.put("total", 0);
			results.put("rows", "");
		}
		return results;
	}

	// 转义拼入JSON字符串的反斜杠和双引号
	private static String escapeJson(String str) {
		if (str == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added for quotes are not doubled
		// again; a"b becomes a\"b.
		return str.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * These are control parameters consumed by getSearchContent; startWith and endWith are
	 * excluded as well.
	 */
	public List<String> isNotBanding(){
		List<String> list = new ArrayList<>();
		list.add("index");
		list.add("page");
		list.add("rows");
		list.add("acl");
		list.add("columns");
		list.add("cls");
		list.add("order");
		list.add("viewType");
		list.add("startWith");
		list.add("endWith");
		return list;
	}
	
	// 权限插入
	public Map<String, Object> alcInfo() {
		Map<String, Object> bool = new HashMap<>();
		List<Object> should = new ArrayList<>();
		JSONObject jsonObject = JSONObject.parseObject("{ \"bool\": { " + "\"must_not\": [" + "{ "
				+ "\"exists\": {" + "\"field\": \"acls.roleId\" } " + "}," + "{ " + "\"exists\": { "
				+ "\"field\": \"acls.depId\"" + " }}," + "{" + "\"exists\": { " + "\"field\": \"acls.empId\" } }]}}");
		// In MessageFormat the quoted braces are literal JSON braces, and {0} takes the session's
		// _currUserNum.
		JSONObject empId = JSONObject.parseObject(MessageFormat.format(
				"'{'\"term\": '{'\"acls.empId.keyword\": \"{0}\"'}}'",
				(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum")));
		Map<String, Object> roleId = new HashMap<>();
		Map<String, Object> roleId_term = new HashMap<>();
		Map<String, Object> roleId_temp = new HashMap<>();
		List<OrgRole> role = orgRoleService.getUserRoles(((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum")));
		for (int i = 0; i < role.size(); i++) {
			roleId.put("acls.roleId.keyword", role.get(i).getRoleNum());
			roleId_term.put("term", roleId);
			roleId_temp.put("temp", roleId_term);
			// The three maps are reused on every pass, so each role is copied into a new JSON
			// object here; otherwise every should entry would show the last role.
			net.sf.json.JSONObject roleIds = net.sf.json.JSONObject.fromObject(roleId_temp.get("temp"));
			should.add(roleIds);
		}
		should.add(jsonObject);
		should.add(empId);
		bool.put("should", should);
		bool.put("minimum_should_match", 1);
		return bool;
	}

	/**
	 * True when any character falls in the CJK Unified Ideographs range U+4E00 to U+9FA5.
	 */
	public static boolean isContainChinese(String str) {
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(str);
		if (m.find()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returned fields are the comma-separated requested columns plus fixed document metadata
	 * fields; a null columns value throws.
	 */
	private List<String> getSource(String columns) {
		List<String> _source = new ArrayList<>();
		List<String> show = Arrays.asList(columns.split(","));
		_source.addAll(show);
		_source.add("documentId");
		_source.add("formName");
		_source.add("createTime");
		_source.add("updateBy");
		_source.add("creator");
		_source.add("root.__appid.content");
		return _source;
	}
	
}
