/*
 * Serves a JSON data endpoint that checks the requested columns and view, decodes optional query
 * conditions and passes everything to SqlViewTagService.dataViews.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.service.SqlViewTagService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/console/sqlViewTag")
public class SqlViewColumnController extends BaseWebController {

	@Autowired
	private SqlViewTagService sqlViewTagService;

	/**
	 * 获取自定义数据接口下对应的表格字段
	 * 
	 * @param page
	 * @param rows
	 * @param view
	 * @param request
	 * @param order
	 * @param showfields
	 * @param viewType
	 */

	@RequestMapping(value = "/view")
	@ResponseBody
	public Map<String, Object> view(Integer page, Integer rows, String view,
			HttpServletRequest request, String order, String showfields,String viewType) {

		List<Map<String, String>> queryss = new ArrayList<Map<String, String>>();
		String querysTmp = request.getParameter("querys");
		// The querys parameter, when present, is a JSON array of condition maps; an absent or
		// empty value leaves an empty list.
		if (querysTmp != null && !querysTmp.equals("")) {
			List<?> t = JSON.parseArray(querysTmp, Object.class);
			queryss = (List<Map<String, String>>) t;
		}
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		try {
			// Missing showfields or view fails before the service is called, and any failure,
			// including one from the service, returns state false with the exception message
			// instead of data.
			if (StringUtils.isBlank(showfields)) {
				throw new Exception("查询列不能为空");
			}
			if (StringUtils.isBlank(view)) {
				throw new Exception("查询视图不能为空");
			}
			// cls is read straight from the request and passed through together with viewType.
			String cls = request.getParameter("cls");
			retDataMap = sqlViewTagService.dataViews(showfields, view, page,
					rows, queryss, order, cls, viewType);

		} catch (Exception e) {
			retDataMap.put("state", false);
			retDataMap.put("msg", e.getMessage());
		}
		return retDataMap;

	}
}
