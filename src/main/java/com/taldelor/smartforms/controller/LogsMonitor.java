/*
 * Shows the tail of a web application's log file on a console page. The request handler picks the
 * info or error log under WEB-INF/logs and counts its terminated lines with fileTotals. It then
 * passes that count to getFileContent, which re-reads the file and returns at most the last 5000
 * counted lines as escaped HTML.
 */
package com.taldelor.smartforms.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * 系统日志监控
 */
@Controller
@RequestMapping("/console/logsMonitor")
public class LogsMonitor {

	/**
	 * 统计文件行数
	 * @param filePath
	 * @return
	 */
	public long fileTotals(String filePath){
		 File file = new File(filePath);
   	     long fileLength = file.length();
   	     LineNumberReader reader = null;
   	     long lines = 0;
   	     try {
   	          reader = new LineNumberReader(new FileReader(file));
   	          if (reader != null) {
   	        	  lines = 0;
   	        	  // Skipping the byte length passes every character, since the file never holds
   	        	  // more characters than bytes. The reader counts each line terminator on the way,
   	        	  // so "a\nb\n" gives 2 and "a\nb" gives 1.
   	        	  reader.skip(fileLength);
   	        	  lines = reader.getLineNumber();
   	        	  reader.close();
   	          }
   	      } catch (IOException e) {
   	    	  // A missing file or a read failure yields 0 lines.
   	    	  if (reader != null) {
   	        	  try {
   	  				reader.close();
   	  			      } catch (IOException e1) {
   	  			      }
   	        }
   	      }
   	      return lines;
	}
	
	
	/**
	 * 读取文件内容，只输出最后5000行的内容
	 * @param path
	 * @param total
	 * @return
	 * @throws Exception
	 */
	public String getFileContent(String path,long total) throws Exception {	
		BufferedReader br = new BufferedReader(new FileReader(path));
		String line = "";
		int lineNumber = 1;
		long stop = total;
		long begin = 0;
		int row = 5000;
		if(total-row>0){
			begin = total-row;
		}
		StringBuffer result=new StringBuffer();
		try {
			while ((line = br.readLine()) != null) {
				// Lines past the counted total, such as an unterminated last line, are left out.
				if(begin<lineNumber&&lineNumber<=stop){
					result.append("第"+lineNumber+"行："); 
					result.append(HtmlUtils.htmlEscape(line)); 
					result.append("<br>");
				}
				lineNumber++;
			}
		} finally {
			br.close();
		}
		return result.toString();
		
	}
	/**
	 * 系统日志查询首页
	 * @param request
	 * @return
	 */
	@RequestMapping("/index")
	public ModelAndView index(HttpServletRequest request,String file,String params) {
		 String name="";
		 ModelAndView mav = new ModelAndView("/console/logs/index");
		 try {
			 ServletContext servletContext =  request.getServletContext();		
		     String basePath = servletContext.getRealPath("/");
		     if (!basePath.endsWith(File.separator)) basePath += File.separator;
		     basePath += "WEB-INF";
		     String info = basePath+File.separator+"logs"+File.separator+"info"+File.separator+"log.log";
		     String error = basePath+File.separator+"logs"+File.separator+"error"+File.separator+"error.log";
		     String path = "";
		     // Any other value, including null, selects the access log.
		     if("error".equalsIgnoreCase(file)){
		    	  path = error;
		    	  name = "错误日志";
		     }
		     else{
		    	  path = info;
		    	  name = "访问日志";
		     }
		     long total = fileTotals(path);
		     String content = getFileContent(path,total);
		     mav.addObject("total", total);
		     mav.addObject("content", content);
		 }catch(Exception e) {			
			 e.printStackTrace();
		 }
		 mav.addObject("name", name);
		 mav.addObject("file", file);
		 return mav;
	}
	
	public static void main(String[] args) {
		// Prints the line count of a fixed local file and is not used by the handler.
		System.out.println(new LogsMonitor().fileTotals("C:\\1.txt"));
	}
}
