/*
 * Manages a library of named CSS entries, each stored through the inherited gdao and mirrored as a
 * .css file written by TemplateEngineService. Listing pages through entries with optional
 * case-insensitive name and tag filters. Creating and the two import paths assign a
 * "csslibid:"-prefixed random UUID and timestamps, save or update the row by name, and then write
 * the file. Update and delete first check rights with isEditor against the stored editor and
 * creator. Every path that turns a name into a file location first runs checkCssFileName.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetCSSLib;
import com.taldelor.smartforms.entity.DetScriptLib;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetCSSLibService extends BaseDataService {

	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = LoggerFactory.getLogger(DetCSSLibService.class);

	@Autowired
	private TemplateEngineService templateEngineService;
	
	@Autowired
	private DetFormDefineService detFormDefineService;
	
	/**
	 * Returns "total" and "rows" for a paged grid. Each filter is lowercased, trimmed and has
	 * single quotes doubled before it is spliced into a LIKE, so " Ab'c " becomes like '%ab''c%'.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> shows(Integer page, Integer rows, String cssName, String cssTag) {
		List<DetCSSLib> detCSSLibs = new ArrayList<>();
		Long count = 0L;

		// 查询条件中的单引号转义，防止HQL注入
		String hql = "from DetCSSLib  where 1=1 ";
		if (StringUtils.isNotBlank(cssName)) {
			cssName = cssName.toLowerCase();
			hql += " and lower(cssName) like '%" + cssName.trim().replace("'", "''") + "%'";
		}
		if (StringUtils.isNotBlank(cssTag)) {
			cssTag = cssTag.toLowerCase();
			hql += " and lower(cssTag) like '%" + cssTag.trim().replace("'", "''") + "%'";
		}
		hql += " order by updateTime desc";

		detCSSLibs = gdao.findByPage(hql, page, rows);
		// The display name is filled only when an editor is set; other rows keep cssEditorName as
		// loaded.
		for (DetCSSLib detCSSLib : detCSSLibs) {
			String editor = detCSSLib.getCssEditor();
			if (StringUtils.isNotBlank(editor)) {
				String cssEditorName = detFormDefineService.parseEmpToNickName(editor);
				detCSSLib.setCssEditorName(cssEditorName);
			}
		}

		// The count reuses the same filtered HQL, so total covers every matching row, not just
		// this page.
		count = gdao.count(hql);

		Map<String, Object> results = new HashMap<>();
		results.put("total", count);
		results.put("rows", detCSSLibs);

		return results;
	}
	
	/**
	 * A non-blank cssId sends the call to update after updateBy and updateTime are stamped, so the
	 * copied properties carry the new time. Otherwise the entry gets a new id and creator, and an
	 * exact duplicate name is rejected before it is saved and its file written.
	 */
	public void create(DetCSSLib detCSSLib, String userName, HttpServletRequest request,String updateBy) throws Exception {
		String uid = "csslibid:" + UUID.randomUUID().toString();
		Timestamp ts = new Timestamp(new java.util.Date().getTime());
		detCSSLib.setUpdateBy(updateBy);
		detCSSLib.setUpdateTime(ts);
		if (StringUtils.isNotBlank(detCSSLib.getCssId())) {
			update(detCSSLib, request,userName);
		}else {
		detCSSLib.setCreator(updateBy);
		detCSSLib.setCssId(uid);
		detCSSLib.setCreateTime(ts);
		
		String cssName = detCSSLib.getCssName();
		checkCssFileName(cssName);
		List<DetScriptLib> detCSSLibs = gdao.queryHQL("from DetCSSLib where cssName=?", cssName);
		if (!detCSSLibs.isEmpty()) {
			throw new Exception("CSS文件名称已存在无法重复添加");
		} else {
			gdao.save(detCSSLib);

			templateEngineService.createCssFile(request.getServletContext(), detCSSLib.getCssName(),
					detCSSLib.getCssCode());
		}
	}
	}
	/**
	 * 加载CSS对象
	 */
	public DetCSSLib loadByName(String cssName) {
		// The first row with this exact name, or null when none exists.
		List<DetCSSLib> detCSSLibs = gdao.queryHQL("from DetCSSLib where cssName=?", cssName);
		if (!detCSSLibs.isEmpty()) {
			return detCSSLibs.get(0);
		}
		return null;
	}

	/**
	 * 更新css对象
	 */
	public void update(DetCSSLib detCSSLib, HttpServletRequest request, String userName) throws Exception {
		String id = detCSSLib.getCssId();
		DetCSSLib dbcss = gdao.findById(DetCSSLib.class, id);
		if (dbcss != null) {
			String cssEditor = dbcss.getCssEditor();
			String creator = dbcss.getCreator();
			// Editing is allowed if either the updateBy on the incoming object or the caller's
			// userName passes isEditor.
			if (isEditor(cssEditor, creator, detCSSLib.getUpdateBy())||isEditor(cssEditor, creator, userName)) {
				// 判断CSS名称是否跟其他的CSS重名
				String cssName = detCSSLib.getCssName();
				checkCssFileName(cssName);
				// Excluding the entry's own id lets an update keep its current name while still
				// blocking another entry's name.
				List<DetScriptLib> detScriptLibs = gdao.queryHQL("from DetCSSLib where cssName=? and cssId!=?", cssName,
						id);
				if (!detScriptLibs.isEmpty()) {
					throw new Exception("CSS文件名称已存在无法重复添加");
				} else {
					// Every property except creator and createTime comes from the incoming object,
					// including nulls, which overwrite stored values.
					BeanUtils.copyProperties(detCSSLib, dbcss, new String[] { "creator", "createTime" });
					gdao.update(dbcss);
					// 改文件名和文件内容
					templateEngineService.createCssFile(request.getServletContext(), detCSSLib.getCssName(),
							detCSSLib.getCssCode());
				}

			}else {
				throw new Exception("您不是脚本库的编辑者,更新失败");
			}
		} else {

			throw new Exception("找不到脚本对象，无法更新！");
		}
	}

	/**
	 * 删除css对象
	 */
	public void delete(List<String> cssIds, HttpServletRequest request,String updateBy,String userName) throws Exception {
		List<DetCSSLib> cssList = new ArrayList<>();
		// Files are deleted one id at a time as each passes the check. If a later id fails, the
		// exception comes before gdao.delete, so no rows are removed, but earlier files are
		// already gone.
		for (String cssId : cssIds) {
			DetCSSLib jslib = gdao.findById(DetCSSLib.class, cssId);
			String cssEditor = jslib.getCssEditor();
			String creator = jslib.getCreator();
			if (isEditor(cssEditor, creator, updateBy)||isEditor(cssEditor, creator, userName)) {
				cssList.add(jslib);
				checkCssFileName(jslib.getCssName());
				templateEngineService.deleteCssFile(request, jslib.getCssName());
			}else {
				throw new Exception("您不是脚本库的编辑者,更新失败");
			}
		}

		gdao.delete(cssList);
	}

	public void export(JSONArray cssIds, String basePath) throws Exception {
		// Ids with no stored row are skipped silently.
		for (Object id : cssIds) {

			DetCSSLib css = gdao.findById(DetCSSLib.class, id.toString());

			if (css != null) {
				writeDetCssLibToFile(css, basePath);
			}

		}
	}

	public void exportCss(JSONArray cssIds, String downloadPath, String basePath) throws Exception {
		// basePath is joined without a separator, so it must already end with one. Files are
		// copied from styles/console/apps to downloadPath under the same name.
		String templateMemuPath = basePath + "styles" + File.separator + "console" + File.separator + "apps";
		for (Object id : cssIds) {

			DetCSSLib css = gdao.findById(DetCSSLib.class, id.toString());

			if (css != null) {
				checkCssFileName(css.getCssName());
				FileUtil.copyFile(
						templateMemuPath + File.separator + css.getCssName() + ".css",
						downloadPath + File.separatorChar + css.getCssName() + ".css");

			}
		}
	}

	/**
	 * The file holds the whole entity as fastjson JSON and is named after cssName. importZipFile
	 * parses this same format back.
	 */
	public void writeDetCssLibToFile(DetCSSLib dbCss, String basePath) throws Exception {

		checkCssFileName(dbCss.getCssName());
		FileUtil fileUtil = new FileUtil();
		String filePath = basePath + File.separatorChar + dbCss.getCssName() + ".css";// 文件路径

		String detScriptLibJson = com.alibaba.fastjson.JSON.toJSONString(dbCss);

		fileUtil.writeMessageToFile(filePath, detScriptLibJson);
	}
	/**
	 * 导入CSS
	 *
	 * @throws Exception
	 */
	public void importZipFile(List<String> contents, String userName, String userId,
			ServletContext servletContext,boolean appImport) throws Exception {
		for (String content : contents) {
			// 1、生成CSS对象
			String uid = "csslibid:" + UUID.randomUUID().toString();
			// Each content string is the JSON of one entity. Its id, timestamps and owner are
			// replaced, and its editor is cleared.
			DetCSSLib detCSSLib = (DetCSSLib)JSON.parseObject(content, DetCSSLib.class);
			checkCssFileName(detCSSLib.getCssName());
			detCSSLib.setCssId(uid);
			Timestamp ts = new Timestamp(new java.util.Date().getTime());
			detCSSLib.setCreateTime(ts);
			detCSSLib.setUpdateTime(ts);
			detCSSLib.setCreator(userName);
			detCSSLib.setUpdateBy(userName);
			detCSSLib.setCssEditor(null);
			// 2、判断cssname是否存在，不存在则创建，存在则更新
			List<DetCSSLib> detCSSLibs = gdao.queryHQL("from DetCSSLib where cssName=?", detCSSLib.getCssName());
			// On a name clash, the stored row keeps its cssId, creator, createTime and cssEditor
			// and takes every other field, nulls included.
			if (detCSSLibs.size() == 0) {
				gdao.save(detCSSLib);
			} else {
				// 更新已存在的CSS对象
				DetCSSLib dbcss = detCSSLibs.get(0);
				BeanUtils.copyProperties(detCSSLib, dbcss, new String[] { "cssId", "creator", "createTime", "cssEditor" });
				gdao.update(dbcss);
				// The file is written from the merged row, so its stored name and code are used.
				detCSSLib = dbcss;
			}

			// 3、生成文件
			templateEngineService.createCssFile(servletContext,detCSSLib.getCssName(),
					detCSSLib.getCssCode());
		}
	}

	/**
	 * The same upsert as importZipFile, built from a raw name and code instead of JSON.
	 */
	public void importCssFile(String name,String code,String userName,ServletContext servletContext) throws Exception {
		checkCssFileName(name);
		// 1、生成CSS对象
		String uid = "csslibid:" + UUID.randomUUID().toString();
		DetCSSLib detCSSLib = new DetCSSLib();
		detCSSLib.setCssId(uid);
		Timestamp ts = new Timestamp(new java.util.Date().getTime());
		detCSSLib.setCreateTime(ts);
		detCSSLib.setUpdateTime(ts);
		detCSSLib.setCreator(userName);
		detCSSLib.setUpdateBy(userName);
		detCSSLib.setCssName(name);
		detCSSLib.setCssCode(code);
		detCSSLib.setCssEditor(null);
		// 2、判断cssname是否存在，不存在则创建，存在则更新
		List<DetCSSLib> detCSSLibs = gdao.queryHQL("from DetCSSLib where cssName=?", detCSSLib.getCssName());
		if (detCSSLibs.size() == 0) {
			gdao.save(detCSSLib);
		} else {
			// 更新已存在的CSS对象
			DetCSSLib dbcss = detCSSLibs.get(0);
			BeanUtils.copyProperties(detCSSLib, dbcss, new String[] { "cssId", "creator", "createTime", "cssEditor" });
			gdao.update(dbcss);
			detCSSLib = dbcss;
		}

		// 3、生成文件
		templateEngineService.createCssFile(servletContext,detCSSLib.getCssName(),
				detCSSLib.getCssCode());
	}

	/**
	 * 初始化CSS文件
	 */
	public void initCssLib(ServletContext servletContext) {
		// Each entry is handled in its own try, so one bad name or write failure is logged and the
		// rest still get their files.
		List<DetCSSLib> detCSSLibs = gdao.findAll(DetCSSLib.class);
		for (DetCSSLib detCSSLib : detCSSLibs) {
			try {
				checkCssFileName(detCSSLib.getCssName());
				templateEngineService.createCssFile(servletContext,detCSSLib.getCssName(),
						detCSSLib.getCssCode());
			} catch (Exception e) {
				LOG.error("初始化CSS文件异常", e);
			}
		}
	}

	/**
	 * 校验CSS名称作为文件名时不会指向所在目录之外
	 */
	private static void checkCssFileName(String cssName) throws Exception {
		// A null name passes without error.
		if (cssName == null) {
			return;
		}
		// The base is the directory "css" under the JVM working directory. It serves only as a
		// reference point for the containment test, not as where files are written.
		Path base = Paths.get("css").toAbsolutePath().normalize();
		Path target;
		try {
			// Characters the file system cannot accept raise a RuntimeException here, which is
			// rethrown as a checked Exception. For example, "../x" normalizes to a sibling of base
			// and is rejected, while "a/b" stays under base and passes.
			target = base.resolve(cssName + ".css").normalize();
		} catch (RuntimeException e) {
			throw new Exception("CSS文件名称不合法", e);
		}
		// The equality guard rejects a name that resolves to the base itself.
		if (!target.startsWith(base) || target.equals(base)) {
			throw new Exception("CSS文件名称不合法");
		}
	}

}
