/*
 * Backs a console page for configuring log locations and downloading the files in them. Each
 * configuration pairs a title with a filesystem path. platformLlogDetail walks that path with
 * getPlatformLlog, which hands each file to the page as a name plus a token: its absolute path
 * encrypted with AESUtil and then URL-encoded. downloadLogFile takes such a token back, reverses
 * the encoding, and streams the file only when isConfiguredLogFile finds it inside some stored
 * configuration path. The remaining JSON endpoints create, update, page and delete configurations
 * through SysLogConfigurationService.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.SysLogConfiguration;
import com.taldelor.smartforms.service.SysLogConfigurationService;
import com.taldelor.smartforms.utils.AESUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
* @Description : 系统日志配置(controller层)
* @Package : com.taldelor.smartforms.controller
*/
@Controller
@RequestMapping("/console/SysLogConfiguration")
public class SysLogConfigurationController extends BaseWebController {
	
	private static final Logger LOG = LoggerFactory.getLogger(SysLogConfigurationController.class);

	@Autowired
	private SysLogConfigurationService sysLogConfigurationService;
	
	@RequestMapping(value ="/platformLlog")
	public ModelAndView platformLlog() throws Exception {
		// Returns only the list page view, with no model data.
		ModelAndView mav = new ModelAndView();
		mav.setViewName("/console/config/platformLog");
		return mav;
	}
	
	@RequestMapping(value ="/platformLlogDetail")
	public ModelAndView platformLlogDetail(String logId) throws Exception {
		// Builds the file list for one configuration: it loads the configuration by logId,
		// collects every file beneath its path, sorts them by file name and exposes the list as
		// fileNames. When load returns null the list stays empty. Any exception is logged and the
		// view is returned without fileNames.
		ModelAndView mav = new ModelAndView();
		mav.setViewName("/console/config/platformLogDetail");
		List<Map<String,Object>> fileNames = new ArrayList<Map<String,Object>>();
		try{
			SysLogConfiguration sysLogPath = sysLogConfigurationService.load(logId);
			if(sysLogPath!=null){
				String smartformsLogPath = sysLogPath.getLogPath();
				fileNames = getPlatformLlog(smartformsLogPath);
			}
			// Sorting is plain String.compareTo on names, so it is lexical and case-sensitive:
			// app.log.10 sorts before app.log.2, and uppercase names come before lowercase ones. A
			// missing name is concatenated as the text null.
			Collections.sort(fileNames, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {
                	String name1 = obj1.get("name")+"";
        			String name2 = obj2.get("name")+"";
        			return name1.compareTo(name2);
                }
	        });
	        
			mav.addObject("fileNames", fileNames);
		}catch (Exception e) {
			LOG.error("读取系统配置平台日志文件夹信息发生异常！", e);
		}
		
		return mav;
	} 
	
	/**
	 * Recursively flattens a path into name/path maps. A path that is not a directory, including
	 * one that does not exist, yields a single entry for itself. A directory contributes its files
	 * and, depth first, the files of each subdirectory. Exceptions are logged and the entries
	 * gathered in this call so far are returned, so a failing subtree is left out of the parent's
	 * result.
	 */
	public List<Map<String,Object>> getPlatformLlog(String filepath) {
		List<Map<String,Object>> fileNames = new ArrayList<Map<String,Object>>();
        try {
            File file = new File(filepath);
            if (!file.isDirectory()) {
            	String absolutepath = file.getAbsolutePath();
	        	// The path is AES-encrypted and then URL-encoded so it can travel as a query
	        	// parameter; downloadLogFile undoes these steps in reverse order.
	        	absolutepath = AESUtil.encrypt(absolutepath);
				absolutepath = URLEncoder.encode(absolutepath,"UTF-8");
				Map<String, Object> tmp = new HashMap<>();
				tmp.put("name", file.getName());
				tmp.put("path", absolutepath);
				fileNames.add(tmp);
            } else if (file.isDirectory()) {
                // list() returns null when the directory cannot be read, and the resulting
                // exception lands in the catch below.
                String[] filelist = file.list();
                for (int i = 0; i < filelist.length; i++) {
                    File readfile = new File(filepath + File.separator + filelist[i]);
                    if (!readfile.isDirectory()) {
                    	String absolutepath = readfile.getAbsolutePath();
        				absolutepath = AESUtil.encrypt(absolutepath);
        				absolutepath = URLEncoder.encode(absolutepath,"UTF-8");
        				Map<String, Object> tmp = new HashMap<>();
        				tmp.put("name", readfile.getName());
        				tmp.put("path", absolutepath);
        				fileNames.add(tmp);
                    } else if (readfile.isDirectory()) {
						fileNames.addAll(getPlatformLlog(filepath + File.separator + filelist[i]));
                    }
                }
                return fileNames;
            }
        } catch (Exception e) {
			LOG.error("读取系统配置平台日志文件夹信息发生异常！", e);
        }
		return fileNames;
	}
	
	@RequestMapping(value = "/downloadLogFile")
	public String downloadLogFile( HttpServletRequest request, HttpServletResponse response,String path){
		try {
			if(StringUtils.isNotBlank(path)){	
				path = URLDecoder.decode(path,"UTF-8");
				path = AESUtil.decrypt(path);
				if (!isConfiguredLogFile(new File(path))) {
					throw new IllegalArgumentException("文件不在已配置的日志目录中！");
				}
				response.setCharacterEncoding("utf-8");
  				response.setContentType("application/octet-stream");  										
  				response.setHeader("Content-Disposition","attachment;fileName=''");
  				request.setCharacterEncoding("UTF-8");
  			    BufferedInputStream bis = null;  
  		        BufferedOutputStream bos = null;  
  		        File file = new File(path);
  				long fileLength = file.length();  
  		        response.setHeader("Content-disposition", "attachment; filename="+file.getName());  
  			    response.setHeader("Content-Length", String.valueOf(fileLength));  
  			    response.setContentType("application/x-msdownload;charset=utf-8");  
  			    // flushBuffer commits the headers, including the Content-Length taken from
  			    // file.length(), before any body bytes are written.
  			    response.flushBuffer();
  				bis = new BufferedInputStream(new FileInputStream(path));  
  				bos = new BufferedOutputStream(response.getOutputStream());  
  				// Copies in chunks of up to 2048 bytes. read returns -1 only at end of file, and
  				// each write sends only the bytesRead actually filled.
  				byte[] buff = new byte[2048];  
  				int bytesRead;  
  				// Simple read/write loop.  
  				while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {  
  				    bos.write(buff, 0, bytesRead);  
  				} 
  				bis.close();  
  				bos.close(); 
				// Returning null with the response already written means no view is rendered.
				return null;
			}else{
				return null;
			}
			
		} catch (Exception e) {
			LOG.error("下载", e);
			request.setAttribute("error", e);
			return  "/console/error";
		}
	}
	
	/**
	 * Checks whether a file lies inside any configured log path by comparing canonical paths,
	 * which resolves .. segments and symbolic links before the test. All configurations are
	 * fetched as one page sized by countAll, capped at Integer.MAX_VALUE; with none stored the
	 * answer is false. Blank configured paths are skipped.
	 */
	private boolean isConfiguredLogFile(File file) throws Exception {
		long count = sysLogConfigurationService.countAll();
		if (count <= 0) {
			return false;
		}
		List<SysLogConfiguration> logs = sysLogConfigurationService.listAll(1, (int) Math.min(count, Integer.MAX_VALUE));
		String target = file.getCanonicalPath();
		for (SysLogConfiguration log : logs) {
			String logPath = log.getLogPath();
			if (StringUtils.isBlank(logPath)) {
				continue;
			}
			String base = new File(logPath).getCanonicalPath();
			// The separator suffix keeps sibling names from matching: base /var/log/app gives
			// prefix /var/log/app/, so /var/log/app/x.log matches while /var/log/app2/x.log does
			// not. Equality also accepts the configured path itself when it names a file.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (target.equals(base) || target.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
	
	@RequestMapping(value ="/saveOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(String logId, String logTitle,String logPath) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			if(StringUtils.isBlank(logId)){
				sysLogConfigurationService.create(logTitle,logPath,getEmployeeNum());
			}else{
				sysLogConfigurationService.update(logTitle,logPath,getEmployeeNum(),logId);
			}
			results.put("state", true);
		}catch (Exception e) {
			LOG.error(e.getMessage());
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	@RequestMapping(value="/shows")
	@ResponseBody
	public Map<String, Object> shows(Integer page,Integer rows){
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			List<SysLogConfiguration> logs = sysLogConfigurationService.listAll(page,rows);
			long count = sysLogConfigurationService.countAll();
			results.put("total", count);
			results.put("rows", logs);
			
		} catch (Exception e) {
			LOG.error("分页获取配置的日志配置信息发生异常！", e);
		}
		return results;
	}
	
	@RequestMapping(value="/delete")
	@ResponseBody
	public Map<String, Object> delete(@RequestParam("logIds[]") List<String> logIds){
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			sysLogConfigurationService.delete(logIds);
			results.put("state", true);
		} catch (Exception e) {
			LOG.error("删除平台日志配置信息时发生异常！", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
}
