/*
 * Serves the placeholder console. One handler returns the page's view name, and the others call
 * DatPlaceHolderService to list all placeholders, page them with name and formula filters, create
 * or update one, or delete a batch. The save, paging and delete handlers catch any Exception and
 * reply with "state" false and the message under "msg", so failures appear in the response body.
 * The full-list handler has no catch.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.DatCtplPlaceHolder;
import com.taldelor.smartforms.service.DatPlaceHolderService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/console/placeholder")
public class DatPlaceHolderController extends BaseWebController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DatPlaceHolderController.class);
	
	@Autowired
	private DatPlaceHolderService placeholderService;
	
	@RequestMapping(value = "/getPlaceholders")
	public @ResponseBody Map<String, Object> getPlaceholders() {
		Map<String, Object> result = placeholderService.findAllByMap();
		LOGGER.info("获取占位符");
		return result;
	}
	
	@RequestMapping(value = "/index")
	public String index() {
		LOGGER.info("进入占位符配置界面");
		return "/console/placeholder/index";
	}

	/**
	 * 新增/更新占位符
	 * @param placeholder
	 */
	@RequestMapping(value = "/createOrUpdate")
	public @ResponseBody Map<String, Object> createOrUpdate(DatCtplPlaceHolder placeholder) {
		Map<String, Object> result = new HashMap<>();
		try {
			// A null placeholder skips both service calls but still reports state true.
			if (placeholder != null) {
				// The acting user number comes from the session attribute "_currUserNum". When it
				// is absent, an empty string goes to the service instead of null.
				String _currUserNum = getSession().getAttribute("_currUserNum") == null ? "" : getSession().getAttribute("_currUserNum").toString();
				// A null or empty placeHolderId means a new record, so it is created; any other id
				// leads to an update.
				if (placeholder.getPlaceHolderId() == null || placeholder.getPlaceHolderId().isEmpty()) {
					placeholderService.create(placeholder, _currUserNum);
				} else {
					placeholderService.update(placeholder, _currUserNum);
				}
			}
			result.put("state", true);
		} catch (Exception e) {
			result.put("state", false);
			result.put("msg", e.getMessage());
			LOGGER.error(e.getMessage(), e);
		}
		// This runs after the try, so the submitted placeholder is logged as JSON whether the save
		// succeeded or failed.
		LOGGER.info("更新占位符:" + JSON.toJSONString(placeholder));
		return result;
	}

	/**
	 * 分页获取占位符
	 * @param page
	 * @param rows
	 * @param placeHolderName
	 * @param formula
	 */
	@RequestMapping(value = "/findByPage")
	public @ResponseBody Map<String, Object> findByPage(Integer page, Integer rows, String placeHolderName,
			String formula) {
		Map<String, Object> results = new HashMap<>();
		try {
			// On success the service's map becomes the response. If the service throws, results is
			// still the empty map made above, so the reply holds only state and msg.
			results = placeholderService.findByPage(page, rows, placeHolderName, formula);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		LOGGER.info("获取占位符分页信息");
		return results;
	}
	
	/**
	 * 删除占位符
	 * 
	 * @param placeHolderIds
	 */
	@RequestMapping(value = "/delete")
	public @ResponseBody Map<String, Object> delete(@RequestParam("placeHolderIds[]") List<String> placeHolderIds,
			HttpServletRequest request) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// Ids arrive under the literal parameter name "placeHolderIds[]", and the whole list
			// goes to the service in one call.
			placeholderService.delete(placeHolderIds);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		LOGGER.info("删除内容模板：" + placeHolderIds.size() + "条");
		return results;
	}
}
