/*
 * Serves the console's JSON endpoints for listing, creating, updating and deleting the columns of
 * a detail data view, handing the request-bound DetViewColumn or id array to DetViewColumnService.
 * Each endpoint answers with a map the page reads: the list returns rows and total, and the write
 * endpoints return success and msg. The create and update endpoints take the acting user's number
 * from the session attribute _currUserNum, falling back to an empty string. The write endpoints
 * turn any service exception into success=false rather than an HTTP error.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DetDataView;
import com.taldelor.smartforms.entity.DetViewColumn;
import com.taldelor.smartforms.service.DetViewColumnService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/console/detviewcol")
public class DetViewColumnController extends BaseWebController {

	private static final Logger LOG = LoggerFactory.getLogger(DetViewColumnController.class);

	@Autowired
	private DetViewColumnService detViewColumnService;

	@RequestMapping("/getcolumns/{datAppId}/{viewId}")
	@ResponseBody
	public Map<String, Object> getViewColumns(@PathVariable String datAppId, @PathVariable String viewId) {
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		// The service is queried with a DetDataView whose only set field is the view id taken from
		// the path.
		DetDataView detView = new DetDataView();
		detView.setViewId(viewId);
		List<DetViewColumn> viewColumns = detViewColumnService.listAll(detView);
		// rows and total form the grid payload, and total is the size of the returned list, so
		// three columns give {rows:[...], total:3}.
		retDataMap.put("rows", viewColumns);
		retDataMap.put("total", viewColumns.size());
		return retDataMap;
	}

	@RequestMapping(value = "/createcolumn/{datAppId}/{viewId}", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> createColumn(@PathVariable String datAppId, @PathVariable String viewId,
			DetViewColumn viewColumn) {
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		try {
			// A missing session attribute yields an empty string rather than null for the audit
			// fields.
			String curUser = getSession().getAttribute("_currUserNum") == null ? ""
					: getSession().getAttribute("_currUserNum").toString();
			// A new column records the same user as both creator and last updater.
			viewColumn.setCreator(curUser);
			viewColumn.setUpdateBy(curUser);
			detViewColumnService.create(viewColumn);
			retDataMap.put("success", true);
			retDataMap.put("msg", "");
		} catch (Exception ex) {
			retDataMap.put("success", false);
			// ex.toString() puts the exception class and message into the text returned to the
			// page.
			retDataMap.put("msg", "创建视图列失败！原因：" + ex.toString());
		}

		return retDataMap;
	}

	@RequestMapping(value = "/updatecolumn/{datAppId}/{viewId}", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateColumn(@PathVariable String datAppId, @PathVariable String viewId,
			DetViewColumn viewColumn) {
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		try {
			String curUser = getSession().getAttribute("_currUserNum") == null ? ""
					: getSession().getAttribute("_currUserNum").toString();
			viewColumn.setUpdateBy(curUser);
			String isSort = viewColumn.getIsSort();
			// A blank or absent isSort is stored as the string "false", so a request without the
			// field writes "false" instead of null or empty.
			isSort = StringUtils.isBlank(isSort) ? "false" : isSort;
			viewColumn.setIsSort(isSort);
			detViewColumnService.update(viewColumn);
			retDataMap.put("success", true);
			retDataMap.put("msg", "");
		} catch (Exception ex) {
			retDataMap.put("success", false);
			retDataMap.put("msg", "更新视图列失败！原因：" + ex.toString());
		}

		return retDataMap;
	}

	@RequestMapping(value = "/deletecolumn/{datAppId}/{viewId}", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> deleteColumn(@PathVariable String datAppId, @PathVariable String viewId,
			@RequestParam(required = true, value = "columnIds[]") String[] columnIds) {
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		// The service receives delmsg, and whatever it appends is returned as msg when the delete
		// completes.
		StringBuilder delmsg = new StringBuilder();
		String curUser = getSession().getAttribute("_currUserNum") == null ? ""
				: getSession().getAttribute("_currUserNum").toString();
		try {
			detViewColumnService.delete(columnIds, delmsg);
			retDataMap.put("success", true);
			retDataMap.put("msg", delmsg.toString());
		} catch (Exception ex) {
			retDataMap.put("success", false);
			// Unlike create and update, this failure text carries no exception detail, and the
			// cause goes only to the log.
			retDataMap.put("msg", "删除视图列失败！");
			LOG.error("删除视图列失败！", ex);
		}

		return retDataMap;
	}
}
