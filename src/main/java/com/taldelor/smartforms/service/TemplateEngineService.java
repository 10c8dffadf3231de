/*
 * Generates files under the web application's real root directory from stored definitions, and
 * deletes or reads them back. It writes desktop and MUI JSP views for forms, JSPs for
 * per-application and shared subforms, JS and CSS files with minified copies, form-agent JSPs, and
 * a Vue/Mint HTML page. templates() rebuilds everything from the database, while the other public
 * methods handle one item at a time. Every path starts from getRealPath("/") with a separator
 * appended and mostly continues into WEB-INF/views/console/templates/<appName>/. Most methods
 * catch and log their own exceptions, so callers see no failure; getJsFilePath and
 * getAppJsFilePath are the ones that throw.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetFormAgentDefine;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetScriptLib;
import com.taldelor.smartforms.entity.DetShareSubformDefine;
import com.taldelor.smartforms.entity.DetSubformDefine;
import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.utils.CompressKitUtil;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.taldelor.smartforms.utils.SotToMintTranslator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * freemark 模板
 */
@Service
public class TemplateEngineService extends BaseDataService {

	private static final Logger logger = LoggerFactory.getLogger(TemplateEngineService.class);

	/**
	 * The three injected services are used only by templates(), where each one initialises its own
	 * set of files after this class has written forms, subforms and scripts.
	 */
	@Autowired
	private DetShareSubformDefineService detShareSubformDefineService;
	@Autowired
	private DetCSSLibService detCSSLibService;
	@Autowired
	private DetFormAgentDefineService detAgentDefineService;

	/**
	 * 创建jsp模板文件
	 *
	 * @param servletContext
	 */
	public void templates(ServletContext servletContext) {
		// 生成jsp模板文件
		List<DetFormDefine> detFormDefines = gdao.findAll(DetFormDefine.class);
		// For each form the desktop JSP is written before the MUI variant; createMuiJspFile
		// returns at once unless the form's supportMui is "on", so most forms get only the desktop
		// file.
		for (DetFormDefine detFormDefine : detFormDefines) {
			this.saveOrUpdate(detFormDefine, servletContext);

			//项目表单支持MUI移动端
			this.createMuiJspFile(detFormDefine, servletContext);
		}
		// 生成定义子表单jsp模板文件
		List<DetSubformDefine> detSubformDefines = gdao.findAll(DetSubformDefine.class);
		for (DetSubformDefine detSubformDefine : detSubformDefines) {
			this.saveOrUpdate(detSubformDefine, servletContext);
		}
		//创建js文件
		List<DetScriptLib> detScriptLibs = gdao.findAll(DetScriptLib.class);
		for (DetScriptLib jslib : detScriptLibs) {
			// Nashorn scripts go to WEB-INF/views/console/templates/js/<app or global>, and every
			// other script type goes to scripts/console/apps/<app>, so the two kinds never share a
			// folder.
			if (jslib.getScriptType().equals("nashorn")) {
				this.createNashornFile(servletContext, jslib.getAppId(), jslib.getScriptName(), jslib.getScriptCode());
			} else {
				this.createJavaScriptFile(servletContext, jslib.getAppId(), jslib.getScriptName(), jslib.getScriptCode());
			}

		}
		// jsp共享表单文件
		detShareSubformDefineService.initJspFile(servletContext);

		// 初始表单自定义样式库
		detCSSLibService.initCssLib(servletContext);

		//初始化 表单代理文件
		detAgentDefineService.init(servletContext);

	}

	/**
	 * 创建jsp模板文件并保存
	 *
	 * @param detFormDefine
	 * @param servletContext
	 */
	public void saveOrUpdate(DetFormDefine detFormDefine, ServletContext servletContext) {
		try {
			String appName = detFormDefine.getDatApplication().getAppName();

			// Appending the separator when it is missing lets the fixed segments be joined
			// directly; for example "/srv/app" becomes "/srv/app/" and the result is
			// "/srv/app/WEB-INF/views/console/templates".
			String basePath = servletContext.getRealPath("/");
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator).append("views").append(File.separator).append("console").append(File.separator).append("templates").toString();
			String name = detFormDefine.getFormName();
			String content = detFormDefine.getFormContent();
			// content, head, importPack and title are only null-checked and fall back to a single
			// space, so an empty string passes through unchanged. The three flags below use
			// isBlank instead, so "" or "  " also falls back to its default.
			content = content == null ? " " : content;
			String head = detFormDefine.getHtmlHead();
			head = head == null ? " " : head;
			String importPack = detFormDefine.getImportPack();
			importPack = importPack == null ? " " : importPack;
			String title = detFormDefine.getFormTitle();
			title = title == null ? " " : title;
			String isRefCss = detFormDefine.getIsRefCss();
			// Defaults when blank: isRefCss becomes "on", formTheme becomes "bootstrap2" and
			// isSubmitForm becomes "yes"; a stored value of "off" is kept as is.
			isRefCss = StringUtils.isBlank(isRefCss) ? "on" : isRefCss;
			String formTheme = detFormDefine.getFormTheme();
			formTheme = StringUtils.isBlank(formTheme) ? "bootstrap2" : formTheme;
			String isSubmitForm = detFormDefine.getIsSubmitForm();
			isSubmitForm = StringUtils.isBlank(isSubmitForm) ? "yes" : isSubmitForm;
			// A null form name skips the write entirely, with no log entry, but an empty name
			// still produces a file named ".jsp".
			if (name != null) {
				Map<String, String> params = new HashMap<>();
				params.put("title", title);
				params.put("path", path);
				params.put("appName", appName);
				params.put("content", content);
				params.put("fileName", name);
				params.put("head", head);
				params.put("importPack", importPack);
				// The post-open class is passed without any default and may be null, unlike every
				// other value in the map.
				params.put("formPostOpenCls", detFormDefine.getPostOpenEventCls());
				params.put("isRefCss", isRefCss);
				params.put("formTheme", formTheme);
				params.put("isSubmitForm", isSubmitForm);
				// path, appName and fileName decide where createJspFile writes, and the remaining
				// keys become template data.
				createJspFile(servletContext, params);
			}
		} catch (Exception e) {
			logger.error("JSP模板文件更新失败！", e);
		}
	}

	/**
	 * 创建jsp临时模板文件
	 *
	 * @param params 路径 path fileName titel head content
	 */
	public void createJspFile(ServletContext servletContext, Map<String, String> params) {
		try {
			String templateContent;// 模板内容
			// contextPath comes from the servlet context rather than from params, so callers
			// cannot override it.
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("content", params.get("content"));
			dataMap.put("title", params.get("title"));
			dataMap.put("head", params.get("head"));
			dataMap.put("importPack", params.get("importPack"));
			dataMap.put("contextPath", servletContext.getContextPath());
			dataMap.put("formPostOpenCls", params.get("formPostOpenCls"));
			dataMap.put("isRefCss", params.get("isRefCss"));
			dataMap.put("formTheme", params.get("formTheme"));
			dataMap.put("isSubmitForm", params.get("isSubmitForm"));
			// The template is rendered to a string before any file is opened, so a rendering
			// failure is logged and leaves an existing JSP untouched.
			templateContent = new FreeMarkUtil().getHtml("JspTemplate.ftl", dataMap);

			String path = params.get("path");//基础路径
			String appName = params.get("appName");
			String fileName = params.get("fileName");
			// FileOutputStream does not create missing parent folders, so the per-application
			// folder must exist before the stream opens.
			FileUtil.createDir(path + File.separator + appName);//判断基础路径应用是否存在，不存在的话，需要先创建
			// Opening without append truncates any previous file. Example: app "hr" and form
			// "leave" give templates/hr/leave.jsp, written as UTF-8.
			OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(path + File.separator + appName + File.separator + fileName + ".jsp"), "UTF-8");
			BufferedWriter writer = new BufferedWriter(write);
			writer.write(templateContent);
			writer.close();// 关闭写入流
		} catch (Exception e) {
			logger.error("JSP模板文件创建失败！", e);
		}
	}

	/**
	 * 创建js临时文件
	 *
	 * @param path
	 * @param datAppId
	 * @param jsFilecontent
	 */

	public void createJsFile(String path, ServletContext servletContext, String datAppId, String scriptName, String jsFilecontent) {
		try {
			// 内容
			if (StringUtils.isBlank(jsFilecontent)) {
				// Whitespace-only content is also replaced by "", so such a script is written as
				// an empty file.
				jsFilecontent = "";
			}
			// Creates the target folder first, because the stream below cannot create it.
			FileUtil.createDir(path);//文件夹或者文件名异常的话，会创建失败
			OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(path + File.separator + scriptName + ".js"), "UTF-8");
			BufferedWriter writer = new BufferedWriter(write);
			writer.write(jsFilecontent);
			writer.close();// 关闭写入流

			// 当js文件代码内容不为空时，才压缩js文件
			String miniPath = path + File.separator + scriptName + ".mini.js";
			// Minification runs only for non-blank code, and the old minified file is deleted
			// first. When the code is blank nothing is deleted or compressed, so any earlier
			// .mini.js stays beside the now-empty .js file.
			if (StringUtils.isNotBlank(jsFilecontent)) {
				deleteFile(miniPath);
				CompressKitUtil.compreeJs(path + File.separator + scriptName + ".js", miniPath);
			}
		} catch (Exception e) {
			logger.error("JS模板文件创建失败！", e);
		}

	}

	/***
	 * 创建nashorn脚本文件
	 *
	 * @param servletContext
	 * @param appId
	 * @param scriptName
	 * @param nashornFileContent
	 */

	public void createNashornFile(ServletContext servletContext, String appId, String scriptName, String nashornFileContent) {
		String basePath = servletContext.getRealPath("/");
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		// Nashorn scripts live under the protected WEB-INF tree, in templates/js.
		String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator).append("views").append(File.separator).append("console").append(File.separator).append("templates").append(File.separator).append("js").toString();

		// 内容
		if (StringUtils.isBlank(nashornFileContent)) {
			nashornFileContent = "";
		}
		// Scripts whose appId matches no application go into a shared "global" folder. Example:
		// appId "a1" of application "hr" with script "calc" gives templates/js/hr/calc.js, while
		// an unknown appId gives templates/js/global/calc.js.
		DatApplication datApplication = gdao.findById(DatApplication.class, appId);
		if (datApplication != null) {
			path = path + File.separator + datApplication.getAppName();
		} else {
			path = path + File.separator + "global";
		}
		createJsFile(path, servletContext, appId, scriptName, nashornFileContent);
	}

	/**
	 * 创建js文件(平台区分js路径)
	 *
	 * @param servletContext
	 * @param appId
	 * @param scriptName
	 * @param content
	 */
	public void createJavaScriptFile(ServletContext servletContext, String appId, String scriptName, String content) {
		String basePath = servletContext.getRealPath("/");
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		// 内容
		if (StringUtils.isBlank(content)) {
			content = "";
		}
		// These scripts go outside WEB-INF, under scripts/console/apps.
		String path = new StringBuilder(basePath).append("scripts").append(File.separator).append("console").append(File.separator).append("apps").toString();
		// With no matching application the file lands directly in apps, not in a "global"
		// subfolder as createNashornFile does.
		DatApplication datApplication = gdao.findById(DatApplication.class, appId);
		if (datApplication != null) {
			path = path + File.separator + datApplication.getAppName();
			createJsFile(path, servletContext, appId, scriptName, content);
		} else {
			//应用不存在时直接在apps目录下创建
			createJsFile(path, servletContext, appId, scriptName, content);
		}
	}

	/**
	 * 新增css文件
	 *
	 * @param servletContext
	 * @param name
	 * @param content
	 */
	public void createCssFile(ServletContext servletContext, String name, String content) {
		try {
			String basePath = servletContext.getRealPath("/");
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			// 内容
			if (StringUtils.isBlank(content)) {
				content = "";
			}
			// Every CSS file shares the one flat styles/console/apps folder, so the name alone
			// identifies it.
			String path = new StringBuilder(basePath).append("styles").append(File.separator).append("console").append(File.separator).append("apps").toString();
			FileUtil.createDir(path);
			OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(path + File.separator + name + ".css"), "UTF-8");
			BufferedWriter writer = new BufferedWriter(write);
			writer.write(content);
			writer.close();// 关闭写入流

			// 压缩css文件
			String minPath = path + File.separator + name + ".mini.css";
			// Unlike createJsFile, compression runs even for empty content. Only IOException is
			// caught here, while the other writers catch Exception.
			CompressKitUtil.compressCss(path + File.separator + name + ".css", minPath);
		} catch (IOException e) {
			logger.error("css模板文件创建失败！", e);
		}

	}

	/**
	 * css文件删除
	 *
	 * @param request
	 * @param cssName
	 */
	public void deleteCssFile(HttpServletRequest request, String cssName) {
		try {
			// Removes both the source and the minified stylesheet, and ignores any error silently.
			String basePath = request.getServletContext().getRealPath("/");
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			String path = new StringBuilder(basePath).append("styles").append(File.separator).append("console").append(File.separator).append("apps").append(File.separator).append(cssName).toString();
			deleteFile(path + ".css");
			deleteFile(path + ".mini.css");
		} catch (Exception e) {
		}
	}

	/**
	 * 删除文件
	 *
	 * @param path
	 */
	public void deleteFile(String path) {
		try {
			// A missing path is skipped. The boolean returned by delete is not checked, so callers
			// cannot tell whether removal happened.
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 删除js文件
	 *
	 * @param request
	 * @param appId
	 */

	public void deleteJsFile(HttpServletRequest request, String appId, String scriptName) {
		try {
			ServletContext servletContext = request.getServletContext();
			String basePath = servletContext.getRealPath("/");
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			// The folder rule matches createNashornFile, so this removes Nashorn scripts; files
			// written by createJavaScriptFile sit under scripts/console/apps and are not reached
			// here.
			String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator).append("views").append(File.separator).append("console").append(File.separator).append("templates").append(File.separator).append("js").toString();
			DatApplication datApplication = gdao.findById(DatApplication.class, appId);
			if (datApplication != null) {
				path = path + File.separator + datApplication.getAppName() + File.separator + scriptName;
			} else {
				path = path + File.separator + "global" + File.separator + scriptName;
			}
			deleteFile(path + ".js");
			deleteFile(path + ".mini.js");
		} catch (Exception e) {
		}
	}

	/**
	 * 批量删除jsp文件
	 *
	 * @param formList
	 * @param servletContext
	 */
	public void deleteJspFile(List<DetFormDefine> formList, ServletContext servletContext) {
		// Each form has its own try block, so one failure is logged and the rest are still
		// deleted. Only <name>.jsp is removed here; the __mui_ file from createMuiJspFile is not
		// touched by this method.
		for (DetFormDefine detFormDefine : formList) {
			try {
				String appName = detFormDefine.getDatApplication().getAppName();
				String name = detFormDefine.getFormName();
				String basePath = servletContext.getRealPath("/");
				if (!basePath.endsWith(File.separator)) {
					basePath += File.separator;
				}
				String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator).append("views").append(File.separator).append("console").append(File.separator).append("templates").append(File.separator).append(appName).append(File.separator).append(name).append(".jsp").toString();
				deleteFile(path);
			} catch (Exception e) {
				logger.error("JSP模板文件删除失败！", e);
			}
		}
	}

	/**
	 * 获取js文件路径
	 *
	 * @param scriptName
	 * @param appId
	 * @param request
	 * @return
	 * @throws Exception
	 */

	public String getJsFilePath(String scriptName, String appId, HttpServletRequest request) throws Exception {

		ServletContext servletContext = request.getServletContext();
		String basePath = servletContext.getRealPath("/");
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator).append("views").append(File.separator).append("console").append(File.separator).append("templates").append(File.separator).append("js").toString();

		// Looks up the script library by name and appId. The row serves only as an existence
		// check, and its appId picks the folder in the same way as createNashornFile.
		List<DetScriptLib> detScriptLibs = gdao.queryHQL("from DetScriptLib where scriptName=? and  appId=?", scriptName, appId);
		if (!detScriptLibs.isEmpty()) {
			DatApplication datApplication = gdao.findById(DatApplication.class, detScriptLibs.get(0).getAppId());
			if (datApplication != null) {
				path = path + File.separator + datApplication.getAppName();
			} else {
				path = path + File.separator + "global";
			}
		} else {
			// With no matching library row the method throws instead of returning a path, and this
			// exception propagates to getAppJsFilePath.
			throw new Exception("脚本库不存在");
		}

		// The returned path is not checked on disk; a library row whose file was never written
		// still yields a path.
		return path + File.separator + scriptName + ".js";
	}

	/**
	 * @param formId
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String getAppJsFilePath(String formId, HttpServletRequest request) throws Exception {
		// Returns the concatenated contents of the referenced scripts, not a path. It returns ""
		// when the form is missing or has no refScript.
		String results = "";
		DetFormDefine detFormDefine = gdao.findById(DetFormDefine.class, formId);
		if (detFormDefine != null) {
			String refScript = detFormDefine.getRefScript();
			if (StringUtils.isNotBlank(refScript)) {
				// refScript is a ";"-separated list, and only entries ending in ".js" are read;
				// for "a.js;b.css;c.js" only a and c are loaded.
				String[] refScripts = refScript.split(";");
				for (String jsName : refScripts) {
					String appId = detFormDefine.getDatApplication().getAppId();
					if (jsName.endsWith(".js")) { //表单可以引入外部的js文件
						// Cuts at the first ".js"; "calc.js" gives "calc", and "lib.jsx.js" gives
						// "lib".
						jsName = jsName.substring(0, jsName.indexOf(".js")); //截取js文件名
						// Contents are joined with no separator. An unknown script makes
						// getJsFilePath throw, which ends this whole call.
						results += getJsContent(getJsFilePath(jsName, appId, request));
					}
				}
			}
		}
		return results;
	}

	/**
	 * 读取js模板内容
	 *
	 * @param path
	 * @return
	 */
	public String getJsContent(String path) {
		String templateContent = "";// 模板内容
		try {
			// Reads the whole file into a buffer sized by available() and decodes it with the
			// platform default charset. On any error the failure is logged and "" is returned.
			FileInputStream fileinputstream = new FileInputStream(path);
			int length = fileinputstream.available();
			byte[] bytes = new byte[length];
			int readLength = fileinputstream.read(bytes);
			if (readLength != length) {
				logger.info("文件读取的长度不一致", "模板文件读取的长度不一致");
			}
			fileinputstream.close();
			templateContent = new String(bytes);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return templateContent;
	}

	// =====================================================================
	// 添加子表单保存更新jsp文件

	/**
	 * 创建子表单jsp模板文件并保存
	 *
	 * @param detSubformDefine
	 * @param servletContext
	 */
	public void saveOrUpdate(DetSubformDefine detSubformDefine, ServletContext servletContext) {
		try {
			String appName = detSubformDefine.getDatApplication().getAppName();

			String basePath = servletContext.getRealPath("/");
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator)
					.append("views").append(File.separator).append("console").append(File.separator)
					.append("templates").toString();
			String formName = detSubformDefine.getSubformName();
			String content = detSubformDefine.getSubformContent();
			// Subform fields use isBlank, so empty or whitespace values also become a single
			// space, unlike the null-only checks used for forms.
			content = StringUtils.isBlank(content) ? " " : content;

			String head = detSubformDefine.getHtmlHead();
			head = StringUtils.isBlank(head) ? " " : head;

			String importPack = detSubformDefine.getImportPack();
			importPack = StringUtils.isBlank(importPack) ? " " : importPack;
			// A blank subform name skips rendering, so no file named ".jsp" can be produced here.
			if (!StringUtils.isBlank(formName)) {
				renderSubformFile(path, appName, content, formName, head, importPack);
			}
		} catch (Exception e) {
			logger.error("子表单JSP模板文件更新失败！", e);
		}
	}

	/**
	 * 默认模板 渲染调用
	 *
	 * @param path
	 * @param appName
	 * @param content
	 * @param formName
	 * @param htmlHead
	 * @param importPack
	 */
	public void renderSubformFile(String path, String appName, String content, String formName, String htmlHead, String importPack) {
		FreeMarkUtil fmutil = new FreeMarkUtil();
		Map<String, Object> data = new HashMap<>();
		try {
			data.put("content", content);
			data.put("importPack", importPack);
			data.put("htmlHead", htmlHead);
			data.put("subformName", formName);
			// Output goes to templates/defined-sub-form/<appName>/<formName>.jsp. Example:
			// "/srv/app/WEB-INF/views/console/templates" with app "hr" and name "items" gives
			// .../templates/defined-sub-form/hr/items.jsp.
			String jspPath = path.endsWith(File.separator) ? path : (path + File.separator);
			jspPath += "defined-sub-form" + File.separator + appName;
			jspPath += File.separator + formName + ".jsp";
			// Target creation is left to FreeMarkUtil.createFile, since no folder is created here
			// before the call.
			fmutil.createFile("SubFormTag.ftl", data, jspPath);
		} catch (Exception e) {
			logger.error("子表单JSP模板文件创建失败！", e);
		}
	}

	/**
	 * 批量删除子表单jsp文件
	 *
	 * @param subformList
	 * @param servletContext
	 */
	public void deleteSubformFile(List<DetSubformDefine> subformList, ServletContext servletContext) {
		for (DetSubformDefine detFormDefine : subformList) {
			try {
				String appName = detFormDefine.getDatApplication().getAppName();
				String name = detFormDefine.getSubformName();
				String basePath = servletContext.getRealPath("/");
				if (!basePath.endsWith(File.separator)) {
					basePath += File.separator;
				}
				// Builds the same path as renderSubformFile, so only files written by that method
				// are matched.
				String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator)
						.append("views").append(File.separator).append("console").append(File.separator)
						.append("templates").append(File.separator).append("defined-sub-form").append(File.separator)
						.append(appName).append(File.separator).append(name).append(".jsp").toString();
				deleteFile(path);

			} catch (Exception e) {
				logger.error("子表单JSP模板文件删除失败！", e);
			}
		}
	}
	

	/**
	 * Shared subforms use the fixed folder name "detShareSubformDefine" in place of an application
	 * name, so all of them land in one folder, defined-sub-form/detShareSubformDefine. They are
	 * rendered with ShareSubFormTag.ftl through renderShareSubformFile.
	 */
	public void saveOrUpdateShareForm(DetShareSubformDefine detSubformDefine, ServletContext servletContext) {
		try {
			String appName = "detShareSubformDefine";

			String basePath = servletContext.getRealPath("/");
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator)
					.append("views").append(File.separator).append("console").append(File.separator)
					.append("templates").toString();
			String formName = detSubformDefine.getSubformName();
			String content = detSubformDefine.getSubformContent();
			content = StringUtils.isBlank(content) ? " " : content;

			String head = detSubformDefine.getHtmlHead();
			head = StringUtils.isBlank(head) ? " " : head;

			String importPack = detSubformDefine.getImportPack();
			importPack = StringUtils.isBlank(importPack) ? " " : importPack;
			if (!StringUtils.isBlank(formName)) {
				renderShareSubformFile(path, appName, content, formName, head, importPack);
			}
		} catch (Exception e) {
			logger.error("子表单JSP模板文件更新失败！", e);
		}
	}

	/**
	 * 批量删除共享子表单jsp文件
	 *
	 * @param subformList
	 * @param servletContext
	 */
	public void deleteShareSubformDefine(List<DetShareSubformDefine> subformList, ServletContext servletContext) {
		for (DetShareSubformDefine detFormDefine : subformList) {
			try {
				// Uses the same fixed folder as saveOrUpdateShareForm, so deletion matches what
				// that method wrote.
				String appName = "detShareSubformDefine";
				String name = detFormDefine.getSubformName();
				String basePath = servletContext.getRealPath("/");
				if (!basePath.endsWith(File.separator)) {
					basePath += File.separator;
				}
				String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator)
						.append("views").append(File.separator).append("console").append(File.separator)
						.append("templates").append(File.separator).append("defined-sub-form").append(File.separator)
						.append(appName).append(File.separator).append(name).append(".jsp").toString();
				deleteFile(path);

			} catch (Exception e) {
				logger.error("子表单JSP模板文件删除失败！", e);
			}
		}
	}

	/**
	 * 默认模板 渲染调用
	 *
	 * @param path
	 * @param appName
	 * @param content
	 * @param formName
	 * @param htmlHead
	 * @param importPack
	 */
	public void renderShareSubformFile(String path, String appName, String content, String formName, String htmlHead, String importPack) {
		FreeMarkUtil fmutil = new FreeMarkUtil();
		Map<String, Object> data = new HashMap<>();
		try {
			data.put("content", content);
			data.put("importPack", importPack);
			data.put("htmlHead", htmlHead);
			data.put("subformName", formName);
			String jspPath = path.endsWith(File.separator) ? path : (path + File.separator);
			jspPath += "defined-sub-form" + File.separator + appName;
			jspPath += File.separator + formName + ".jsp";
			fmutil.createFile("ShareSubFormTag.ftl", data, jspPath);
		} catch (Exception e) {
			logger.error("子表单JSP模板文件创建失败！", e);
		}
	}

	/**
	 * 创建表单代理jsp文件并保存
	 *
	 * @param detAgentDefine
	 * @param servletContext
	 */
	public void saveOrUpdateAgnentDefine(DetFormAgentDefine detAgentDefine, ServletContext servletContext) {
		// Agent content is written as-is, without a template, to
		// templates/det-form-agent/<name>.jsp; blank content becomes a single space.
		try {

			String basePath = servletContext.getRealPath("/");
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}

			String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator)
					.append("views").append(File.separator).append("console").append(File.separator)
					.append("templates").append(File.separator).append("det-form-agent").toString();
			// 判断基础路径应用是否存在，不存在的话，需要先创建
			FileUtil.createDir(path);
			String name = detAgentDefine.getName();
			String content = detAgentDefine.getContent();
			content = StringUtils.isBlank(content) ? " " : content;
			OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(path + File.separator + name + ".jsp"), "UTF-8");
			BufferedWriter writer = new BufferedWriter(write);
			writer.write(content);
			writer.close();
		} catch (Exception e) {
			logger.error("表单代理更新失败！", e);
		}
	}

	/**
	 * 支持mui平台表单
	 *
	 * @param detFormDefine
	 * @param servletContext
	 */
	public void createMuiJspFile(DetFormDefine detFormDefine, ServletContext servletContext) {


		// Only the exact value "on" enables the MUI file; null or any other value returns before
		// anything is written.
		if (!"on".equals(detFormDefine.getSupportMui())) {
			return;
		}
		// Declared outside the try block so the finally clause can close it whether or not writing
		// succeeded.
		BufferedWriter writer = null;
		try {
			String templateContent;// 模板内容
			Map<String, Object> dataMap = new HashMap<String, Object>();
			// Unlike createJspFile, raw fields pass through without space defaults, isRefCss and
			// formTheme are not supplied, and bodyHeader is added.
			dataMap.put("content", detFormDefine.getFormContent());
			dataMap.put("title", detFormDefine.getFormTitle());
			dataMap.put("head", detFormDefine.getHtmlHead());
			dataMap.put("importPack", detFormDefine.getImportPack());
			dataMap.put("contextPath", servletContext.getContextPath());
			dataMap.put("formPostOpenCls", detFormDefine.getPostOpenEventCls());
			dataMap.put("isSubmitForm", StringUtils.isBlank(detFormDefine.getIsSubmitForm()) ? "yes" : detFormDefine.getIsSubmitForm());

			// 表单头部-高级自定义配置
			dataMap.put("bodyHeader", detFormDefine.getBodyHeader());

			templateContent = new FreeMarkUtil().getHtml("JspMuiTemplate.ftl", dataMap);

			String basePath = servletContext.getRealPath("/");
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			String path = new StringBuilder(basePath).append("WEB-INF").append(File.separator)
					.append("views").append(File.separator).append("console").append(File.separator)
					.append("templates").toString();

			//MUI模板文件， 文件名前面以__mui_开头
			String appName = detFormDefine.getDatApplication().getAppName();
			// The "__mui_" prefix keeps the mobile file beside the desktop one without clashing;
			// form "leave" of app "hr" gives templates/hr/__mui_leave.jsp.
			String fileName = new StringBuilder("__mui_").append(detFormDefine.getFormName()).toString();
			// 判断基础路径应用是否存在，不存在的话，需要先创建
			FileUtil.createDir(path + File.separator + appName);

			OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(path + File.separator + appName + File.separator + fileName + ".jsp"), "UTF-8");
			writer = new BufferedWriter(write);
			writer.write(templateContent);
		} catch (Exception e) {
			logger.error("JSP MUI 模板文件创建失败！", e);
		} finally {
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException ioex) {
					logger.error("关闭", ioex);
				}
			}
		}
	}

	// 新增单据创建vue页面
	public String createVueFormFile(DetFormDefine formdef, String bpmApiHost, ServletContext servletContext) {
		// Returns "" for a null form or for a failure before the path is set. A failure after the
		// path is assigned still returns that path, even though the file may not have been
		// written.
		String vueFilePath = "";
		if (formdef == null) {
			return vueFilePath;
		}
		// Wraps head and content in a full document so that Jsoup puts the content inside body; a
		// null head or content is appended as the text "null".
		StringBuffer sbufHtml = new StringBuffer("<!DOCTYPE html>\r\n");
		sbufHtml.append("<html>\r\n");
		sbufHtml.append("<head>\r\n");
		sbufHtml.append(formdef.getHtmlHead() + "\r\n");
		sbufHtml.append("</head>\r\n");
		sbufHtml.append("<body>\r\n");
		sbufHtml.append(formdef.getFormContent() + "\r\n");
		sbufHtml.append("</body>\r\n");
		sbufHtml.append("</html>\r\n");
		try {
			//html转换成dom
			Document htmldoc = Jsoup.parse(sbufHtml.toString());

			//取出body的所有子元素
			Elements bodyChildren = htmldoc.body().getAllElements();
			//过滤出sot控件及标记了mintUse的控件
			List<Element> mintElementList = bodyChildren.stream().filter(dom -> dom.tagName().startsWith("sot:") || "1".equals(dom.attr("mintUse"))).collect(Collectors.toList());//sot前缀标记为移动端表单控件

			//转换成Mint控件
			List<Object> renderMintCtrlList = new ArrayList<>();
			for (Element elm : mintElementList) {
				if (elm.tagName().startsWith("sot:")) { //sot组件
					// Translation may yield nothing, and such controls are dropped from the page.
					Optional<MintCtrlRenderResultVO> renderVo = SotToMintTranslator.translate(formdef.getDatApplication().getAppId(), formdef.getFormName(), elm);
					if (renderVo.isPresent()) { //存在才添加
						renderMintCtrlList.add(renderVo.get());
					}
				} else { //mint组件
					if (elm.hasAttr("mintUse")) {
						//移除Muint标识
						elm.removeAttr("mintUse");

						//用div包裹mint控件
						Element wrapElm = new Element("div");
						// The element's own HTML becomes the inner HTML of a new div, which wraps
						// it.
						wrapElm.html(elm.toString());
						renderMintCtrlList.add(wrapElm);
					}
				}
			}

			StringBuffer sbufNewMintBody = new StringBuffer();//新mint移动端body

			//渲染的控件数据
			JSONObject htmlDataVModel = new JSONObject();
			// 控件列表选项值（固定文本值），写入到原生的vue
			Map<String, Object> optionDatas = new HashMap<>();

			// Builds the body in the same order the controls were selected, while collecting
			// control values and static options into the shared maps.
			for (Object ob : renderMintCtrlList) {
				if (ob instanceof MintCtrlRenderResultVO) {
					MintCtrlRenderResultVO vo = (MintCtrlRenderResultVO) ob;
					String name = vo.getCtrlName();
					Element mintElm = vo.getMintElem();
					if (StringUtils.isNotBlank(name)) {//name非空的才存
						// Each named control maps to its value, or to "" when blank; a later
						// control with the same name overwrites an earlier one.
						htmlDataVModel.put(name, StringUtils.isNotBlank(vo.getCtrlValue()) ? vo.getCtrlValue() : "");

						List<Map<String, String>> tmpOptData = vo.getOptionsData();//控件静态选项不为空
						//mintctrl_static_options
						if (StringUtils.isNotBlank(name) && !CollectionUtils.isEmpty(tmpOptData)) {
							// Static options are stored under the name plus "_options", so control
							// "city" gives "city_options".
							optionDatas.put(new StringBuilder(name).append("_options").toString(), tmpOptData);
						}
					}

					//子控件，有些控件存在子控件
					List<Object> subMintCtrls = vo.getChildrenCtrl();
					if (!CollectionUtils.isEmpty(subMintCtrls)) {
						// Children are expanded recursively into the same maps, and their HTML is
						// appended inside the parent element before the parent is serialised.
						String subCtrlsHtml = loopExpandSubMintCtrls(subMintCtrls, htmlDataVModel, optionDatas);
						if (StringUtils.isNotBlank(subCtrlsHtml)) {
							mintElm.append(subCtrlsHtml + "\r\n");
						}
					}
					// mint组件写入mint组件
					sbufNewMintBody.append(mintElm.toString() + "\r\n");// mint模板写入mint组件
				} else if (ob instanceof Element) {
					sbufNewMintBody.append(ob.toString() + "\r\n");
				}
			}

			//控件静态值集放入控件值集对象
			htmlDataVModel.put("mintctrl_static_options", optionDatas);

			String basePath = servletContext.getRealPath("/");
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			// Output goes to templates/<appName>/vue-mint-form/<formName>.html; for example
			// hr/vue-mint-form/leave.html.
			String dirpath = new StringBuilder(basePath).append("WEB-INF").append(File.separator)
					.append("views").append(File.separator).append("console").append(File.separator)
					.append("templates").append(File.separator).append(formdef.getDatApplication().getAppName()).append(File.separator)
					.append("vue-mint-form").append(File.separator).toString();

			// 判断基础路径应用是否存在，不存在的话，需要先创建
			FileUtil.createDir(dirpath);
			vueFilePath = new StringBuilder(dirpath).append(formdef.getFormName()).append(".html").toString();//vue文件命名默认表单标识

			// This renderer loads templates from the mint template directory instead of the
			// default one used elsewhere.
			FreeMarkUtil fmutil = new FreeMarkUtil("/com/taldelor/smartforms/templates/mint");
			Map<String, Object> datmap = new HashMap<>();
			datmap.put("appId", formdef.getDatApplication().getAppId());
			datmap.put("formName", formdef.getFormName());
			// The page title falls back to the form name when the title is blank.
			datmap.put("pageTitle", StringUtils.isNotBlank(formdef.getFormTitle()) ? formdef.getFormTitle() : formdef.getFormName());//页面title优先选表单标题，反则用表单标识
			datmap.put("formContent", sbufNewMintBody.toString());
			datmap.put("bpmApiHost", bpmApiHost);
			// The value object goes in as a JSON string, which includes the nested options.
			datmap.put("mintctrl_static_datas", htmlDataVModel.toString());

			// 创建优化后的mint文件
			fmutil.createFile("VueMintFormTemplate.ftl", datmap, vueFilePath);

			return vueFilePath;
		} catch (Exception ex) {
			logger.error("生成Vue表单失败！", ex);
		}
		return vueFilePath;
	}

	//遍历抽取子控件
	private String loopExpandSubMintCtrls(List<Object> mintCtrls, JSONObject htmlDataVModel, Map<String, Object> optionsData) {
		// Expands children depth-first and returns their HTML in order, sharing the caller's value
		// and option maps so all levels end up in one model.
		String ctrlsHtml = "";
		if (CollectionUtils.isEmpty(mintCtrls)) {
			return ctrlsHtml;
		}
		for (Object ob : mintCtrls) {
			if (ob instanceof MintCtrlRenderResultVO) {
				MintCtrlRenderResultVO vo = (MintCtrlRenderResultVO) ob;
				Element mintElem = vo.getMintElem();
				// A render result without an element is skipped entirely, and its name, value and
				// options are not recorded either.
				if (mintElem != null) {
					String name = vo.getCtrlName();
					if (StringUtils.isNotBlank(name)) {
						htmlDataVModel.put(name, StringUtils.isNotBlank(vo.getCtrlValue()) ? vo.getCtrlValue() : "");

						List<Map<String, String>> tmpOptData = vo.getOptionsData();//控件静态选项不为空
						//mintctrl_static_options
						if (StringUtils.isNotBlank(name) && !CollectionUtils.isEmpty(tmpOptData)) {
							optionsData.put(new StringBuilder(name).append("_options").toString(), tmpOptData);
						}
					}

					//子控件，有些控件存在子控件
					List<Object> subMintCtrls = vo.getChildrenCtrl();
					if (!CollectionUtils.isEmpty(subMintCtrls)) {
						String subhtml = loopExpandSubMintCtrls(subMintCtrls, htmlDataVModel, optionsData);
						if (StringUtils.isNotBlank(subhtml)) {
							mintElem.append(subhtml + "\r\n");
						}
					}

					// Serialised only after its own children were appended, so the returned HTML
					// contains every nested level.
					ctrlsHtml += mintElem.toString() + "\r\n";

				}
			} else if (ob instanceof Element) {
				// Plain elements in the child list are copied as they are.
				ctrlsHtml += ob.toString() + "\r\n";
			}
		}
		return ctrlsHtml;
	}


}
