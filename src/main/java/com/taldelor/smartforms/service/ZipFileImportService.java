/*
 * Imports form-designer artifacts from an uploaded file. A file whose content type is JavaScript
 * or CSS is read as text and handed to the script library or CSS library importer. Any other
 * non-empty upload is read as a ZIP, and its entries are sorted by file extension into one list of
 * text contents per artifact kind. Every import service is then called in a fixed order:
 * application first, then forms, script libraries, subforms, shared subforms, CSS, form agents and
 * Groovy scripts, and any of the lists may be empty.
 */
package com.taldelor.smartforms.service;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ZipFileImportService {

	@Autowired
	private DetFormDefineService detFormDefineService;
	@Autowired
	private DetSubformDefineService detSubformDefineService;
	@Autowired
	private DetScriptLibService detScriptLibService;
	@Autowired
	private DatApplicationService datApplicationService;
	@Autowired
	private DetShareSubformDefineService detShareSubformDefineService;
	@Autowired
	private DetCSSLibService detCSSLibService;
	@Autowired
	private DetFormAgentDefineService detFormAgentDefineService;
	@Autowired
	private DetGroovyScriptService detGroovyScriptService;

	/**
	 * 导入ZIP文件
	 * @param file
	 * @param request
	 * @param appId
	 * @param userId
	 * @param userName
	 * @throws Exception
	 */
	public void importFile(MultipartFile file, HttpServletRequest request, String appId,String userId,String userName) throws Exception {
		ServletContext servletContext = request.getServletContext();
		List<String> datApplication = new ArrayList<>();
		List<String> detFormDefine = new ArrayList<>();
		List<String> detScriptLib = new ArrayList<>();
		List<String> detSubformDefine = new ArrayList<>();
		List<String> detShareSubformDefines = new ArrayList<>();
		List<String> cssLib = new ArrayList<>();
		List<String> formAgents = new ArrayList<>();
		List<String> groovys = new ArrayList<>();

		// Set when the ZIP holds any .datApplication entry, and passed to several of the importers
		// along with their lists.
		boolean appImport = false;
		if (!file.isEmpty()) {
			String contentType=file.getContentType();
			if ("application/javascript".equals(contentType) || "text/css".equals(contentType)){  /* 导入单个文件 */
				String filename=file.getOriginalFilename();
				// Keeps the name up to its first dot, e.g. lib.min.js becomes lib; a name with no
				// dot makes indexOf return -1 and substring throw.
				filename=filename.substring(0,filename.indexOf("."));
				InputStream inputStream = file.getInputStream();
				// Uses the platform default charset, while the ZIP entries below are read as
				// UTF-8.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder scriptCode = new StringBuilder();
				String line  = null;
				while ((line = reader.readLine()) != null) {
					// Each line is followed by \n\r, so the stored text has that pair after every
					// line, including the last.
					scriptCode.append(line + "\n\r");
				}				
				inputStream.close();

				if("application/javascript".equals(contentType)){
					detScriptLibService.importGlobalJsFile(filename, scriptCode.toString(), userId,servletContext); 
				}else if("text/css".equals(contentType)){
					detCSSLibService.importCssFile(filename, scriptCode.toString(), userId,servletContext); 
				}
				
			}else {
				InputStream inputStream = file.getInputStream();
				ZipInputStream zin = new ZipInputStream(inputStream);
				ZipEntry entry;
				// Entries with other extensions are skipped; getNextEntry moves past any unread
				// data of the previous entry.
				while ((entry = zin.getNextEntry()) != null) {
					if (entry.getName().endsWith(".datApplication") || entry.getName().endsWith(".detFormDefine")
							|| entry.getName().endsWith(".detScriptLib") || entry.getName().endsWith(".detSubformDefine")
							|| entry.getName().endsWith(".css") || entry.getName().endsWith(".formagent")
							|| entry.getName().endsWith(".groovy") || entry.getName().endsWith(".detShareSubformDefine")) {
						// The reader wraps zin directly and is not closed, since closing it would
						// close the ZIP stream. zin reports end of data at the end of each entry,
						// so reading stops there.
						BufferedReader in = new BufferedReader(new InputStreamReader(zin, "utf-8"));
						StringBuffer fileContent = new StringBuffer("");
						String s;
						while ((s = in.readLine()) != null) {
							// Lines are appended without separators, so line breaks inside the
							// entry are dropped.
							fileContent.append(s);
						}
						if (entry.getName().endsWith(".detFormDefine")) {
							detFormDefine.add(fileContent.toString());
						}
						if (entry.getName().endsWith(".detSubformDefine")) {
							detSubformDefine.add(fileContent.toString());
						}
						if (entry.getName().endsWith(".detScriptLib")) {
							detScriptLib.add(fileContent.toString());
						}
						if (entry.getName().endsWith(".datApplication")) {
							appImport = true;
							datApplication.add(fileContent.toString());
						}
						if (entry.getName().endsWith(".detShareSubformDefine")) {
							detShareSubformDefines.add(fileContent.toString());
						}
						if (entry.getName().endsWith(".css")) {
							cssLib.add(fileContent.toString());
						}
						if (entry.getName().endsWith(".formagent")) {
							formAgents.add(fileContent.toString());
						}
						if (entry.getName().endsWith(".groovy")) {
							groovys.add(fileContent.toString());
						}
					}
				}
				zin.closeEntry();
				zin.close();
			}
		}
		// 执行导入逻辑
		datApplicationService.importFile(datApplication, userName, userId,servletContext);
		detFormDefineService.importFile(appId, detFormDefine, userName, userId,servletContext, appImport);
		detScriptLibService.importFile(appId, detScriptLib, userName, userId,servletContext, appImport);
		detSubformDefineService.importFile(appId, detSubformDefine, userName, userId,servletContext, appImport);
		detShareSubformDefineService.importFile(detShareSubformDefines, userName, userId,servletContext, appImport);
		detCSSLibService.importZipFile(cssLib, userName, userId,servletContext, appImport);
		// Form agents and Groovy scripts are imported without appImport or userName.
		detFormAgentDefineService.saveZipImport(formAgents, servletContext,userId);
		detGroovyScriptService.importFile(groovys, userId);
	}

}
