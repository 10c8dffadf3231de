/*
 * Console endpoints for the CSS library: a template name, paged listing, save, delete and two file
 * exports, all delegating to DetCSSLibService. JSON handlers report success as state true and
 * failures as state false with the exception message. Both exports parse the requested ids from a
 * JSON array string and create per-user timestamped folders under the web app's tmp directory. The
 * service writes files into one of these folders, and the folders are then handed to the inherited
 * downLoadFile.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetCSSLib;
import com.taldelor.smartforms.service.DetCSSLibService;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/console/detCssLib")
public class DetCssLibController extends BaseWebController {

	private static final Logger LOG = LoggerFactory.getLogger(DetCssLibController.class);
    @Autowired
    private DetCSSLibService detCSSLibService;

    @RequestMapping(value = "/index")
    public String index() {
        return "/console/detCssLib/index";
    }

    @RequestMapping(value = "/shows")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String cssName, String cssTag) {
        Map<String, Object> results = new HashMap<>();
        try {
            // The service's own map replaces the empty one and state is added to it. If the
            // service throws, the response holds only state and msg. page and rows are null when
            // not sent.
            results = this.detCSSLibService.shows(page, rows, cssName, cssTag);
            results.put("state", true);
        } catch (Exception e) {
        	LOG.error("分页获取CCS库信息异常",e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping(value = "/saveOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(DetCSSLib detCSSLib, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<>();
        try {
            // The cast throws ClassCastException if the attribute is not a String, which the catch
            // reports as state false; a missing attribute passes null.
            String userName = (String) this.getSession().getAttribute("_currUserName");
            detCSSLibService.create(detCSSLib, userName, request,getEmployeeNum());
            results.put("state", true);
        } catch (Exception e) {
        	LOG.error("保存或更新CCS库信息异常",e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping(value = "/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam("cssIds[]") List<String> cssIds, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<>();
        try {
            // Both the user's number and name are handed to the service along with the request.
            this.detCSSLibService.delete(cssIds, request,getEmployeeNum(),getEmployeeName());
            results.put("state", true);
        } catch (Exception e) {
        	LOG.error("删除CCS库信息异常",e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }
    
    
    @RequestMapping(value = "/export")
	public String  export(String cssId, HttpServletRequest request, HttpServletResponse response) {
		try {
			String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
			// Colons in the employee number become underscores, so ab:12 yields the folder ab_12.
			String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
			String nowDate = "detCSSLib_" + dateFormat.format(new Date());
			String downloadPath = userTmp + File.separatorChar + nowDate;
			// Each export uses a fresh pair of sibling folders, such as detCSSLib_<timestamp> for
			// the service's output and detCSSLib_<timestamp>_zip beside it.
			String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
			FileUtil.createDir(userTmp);
			FileUtil.createDir(downloadPath);
			FileUtil.createDir(zipPath);
			// cssId must be JSON array text such as ["1","2"]. A malformed value throws and, like
			// every failure here, is only logged while the handler still returns null.
			JSONArray scriptIds = JSONArray.parseArray(cssId);
			detCSSLibService.export(scriptIds, downloadPath);
			downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
		} catch (Exception e) {
			LOG.error("导出CCS库信息异常", e);
		}
		return null;
	}
    
    @RequestMapping(value = "/exportCss")
	public String  exportCss(String cssId, HttpServletRequest request, HttpServletResponse response) {
		try {
			String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
			String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
			String nowDate = "detCSSLib_" + dateFormat.format(new Date());
			String downloadPath = userTmp + File.separatorChar + nowDate;
			String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
			FileUtil.createDir(userTmp);
			FileUtil.createDir(downloadPath);
			FileUtil.createDir(zipPath);
			JSONArray scriptIds = JSONArray.parseArray(cssId);
			
			ServletContext servletContext = request.getServletContext();
			String basePath = servletContext.getRealPath("/");
			// Guarantees a trailing separator so that appended names form a path: /srv/app becomes
			// /srv/app/.
			if(!basePath.endsWith(File.separator)) basePath += File.separator;
			// Unlike export, this variant also hands the service the web app root.
			detCSSLibService.exportCss(scriptIds, downloadPath,basePath);
			downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
		} catch (Exception e) {
			LOG.error("导出CCS库信息异常", e);
		}
		return null;
	}

}
