/*
 * Manages script library records stored through gdao and keeps a script file on disk in step with
 * each one through templateEngineService. shows pages the records of one appId (blank means the
 * shared "_global_script" scope) and fills in app, editor, creator and updater display names.
 * create and update check the name, refuse a duplicate name within the same appId, save the record
 * and then write a Nashorn or JavaScript file; create hands off to update when a scriptId is
 * already set. Export and import move records as fastjson JSON files, and import inserts or
 * updates by name and appId. checkScriptFileName runs before create, update, import and export
 * build a file name from a script name.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.dao.DetScriptLibDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetScriptLib;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.io.IOException;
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
public class DetScriptLibService extends BaseDataService{
	private static final Logger LOG = LoggerFactory.getLogger(DetScriptLibService.class);
	@Autowired
	private DetScriptLibDao detScriptLibDao;
	@Autowired
	private TemplateEngineService templateEngineService;

	@Autowired
	private DatApplicationService datApplicationService;
	@Autowired
	private DetFormDefineService detFormDefineService;
	@Autowired
	private OrgEmployeeService orgEmployeeService;

	/**
	 * 显示列表
	 * 
	 * @param page
	 * @param rows
	 * @param appName 
	 * @return
	 */
	public Map<String,Object> shows(Integer page, Integer rows, String appName, String scriptName, String scriptTag) {
		List<DetScriptLib> detScriptLibs = new ArrayList<DetScriptLib>();
		Long count=0L;
		// The appName argument is bound to the appId column here, and a blank value falls back to
		// the shared "_global_script" scope.
		String hql = "from DetScriptLib where appId= ? ";
		List<Object> params = new ArrayList<Object>();
		if(StringUtils.isBlank(appName)){
			appName="_global_script";
		}
		params.add(appName);
		// Each filter is lower-cased, trimmed and wrapped in % for a substring match against the
		// lower-cased column, so " Foo " becomes "%foo%" and matches "myFooLib".
		if (StringUtils.isNotBlank(scriptName)) {
			scriptName = scriptName.toLowerCase();
			hql += "  and lower(scriptName) like ?";
			params.add("%" + scriptName.trim() + "%");
		}
		if (StringUtils.isNotBlank(scriptTag)) {
			scriptTag = scriptTag.toLowerCase();
			hql += "  and lower(scriptTag) like ?";
			params.add("%" + scriptTag.trim() + "%");
		}

		// Newest edits come first; count reuses the same HQL and parameters, so total covers every
		// matching row, not just the current page.
		hql += " order by updateTime desc";
		detScriptLibs = gdao.findByPage(hql, page, rows, params.toArray());
		count = gdao.count(hql, params.toArray());
		// appName was defaulted above, so by this point it is never blank and every row on the
		// page gets its display names filled in.
		if (StringUtils.isNotBlank(appName)) {
			List<DetScriptLib> scriptLibs = new ArrayList<DetScriptLib>();
			for (DetScriptLib detScriptLib : detScriptLibs) {
				String appId= detScriptLib.getAppId();
				// Each row's appId is looked up as an application; when none is found, appName
				// stays as it was loaded.
				DatApplication datApplication = gdao.findById( DatApplication.class,appId);
				if (datApplication != null) {
					detScriptLib.setAppName(datApplication.getAppName());
				}
				String scriptEditor= detScriptLib.getScriptEditor();
				if(StringUtils.isNotBlank(scriptEditor)){
					// The editor value is turned into nicknames by detFormDefineService and kept
					// in a separate display field, so the stored value is left unchanged.
					String scriptEditorName = detFormDefineService.parseEmpToNickName(scriptEditor);
					detScriptLib.setScriptEditorName(scriptEditorName);
				}
				String creator = detScriptLib.getCreator();
				if (!StringUtils.isBlank(creator)) {
					// The creator id is resolved to the employee's nickname, or shown as the raw
					// id when no employee matches; updateBy below is handled the same way.
					OrgEmployee emp = orgEmployeeService.getUser(creator);
					if (emp != null) {
						detScriptLib.setCreatorName(emp.getNickName());
					} else {
						detScriptLib.setCreatorName(creator);
					}
				}

				String updateBy = detScriptLib.getUpdateBy();
				if (!StringUtils.isBlank(updateBy)) {
					OrgEmployee emp = orgEmployeeService.getUser(updateBy);
					if (emp != null) {
						detScriptLib.setUpdateByName(emp.getNickName());
					} else {
						detScriptLib.setUpdateByName(updateBy);
					}
				}
				scriptLibs.add(detScriptLib);
			}

				detScriptLibs = scriptLibs;
		}

		// The map carries "total" and "rows", the shape a paged grid expects.
		Map<String, Object> results = new HashMap<String, Object>();
		results.put("total", count);
		results.put("rows", detScriptLibs);
		return results;
	}

	public void create(DetScriptLib jslib, String userName, HttpServletRequest request, String updateBy) throws Exception {
		// The "jslibid:"-prefixed UUID is only used when a new record is created.
		String uid = "jslibid:" + UUID.randomUUID().toString();
		Timestamp ts = new Timestamp((new Date()).getTime());
		// updateBy and updateTime are set before the branch, so update copies them onto the stored
		// record too.
		jslib.setUpdateBy(updateBy);
		jslib.setUpdateTime(ts);
		if(StringUtils.isBlank(jslib.getAppId())){
			jslib.setAppId("_global_script");
		}
		if(StringUtils.isBlank(jslib.getScriptType())){
			jslib.setScriptType("script");
		}
		// The name is checked before any database work, so an invalid name leaves nothing behind.
		checkScriptFileName(jslib.getScriptName());
		// A non-blank scriptId is treated as an edit; update runs its own editor and duplicate
		// checks and keeps the stored creator and createTime.
		if (StringUtils.isNotBlank(jslib.getScriptId())) {
			update(jslib, request, userName, updateBy);
		}else {
			jslib.setCreator(updateBy);
			jslib.setScriptId(uid);
			jslib.setCreateTime(ts);
			String scriptName= jslib.getScriptName();
			// Names must be unique only within one appId, so the same name can exist in different
			// apps.
			List<DetScriptLib> detScriptLibs = gdao.queryHQL("from DetScriptLib where scriptName=? and appId=?",scriptName,jslib.getAppId());
			if(!detScriptLibs.isEmpty()){
				throw new Exception("脚本名称已存在无法重复添加");
			}
			// The record is saved before the file is written.
			gdao.save(jslib);
			// scriptType was defaulted above, so it is non-null here; "nashorn" writes a Nashorn
			// file and any other type a JavaScript file.
			if(jslib.getScriptType().equals("nashorn")){
				templateEngineService.createNashornFile(request.getServletContext(),jslib.getAppId(),jslib.getScriptName(), jslib.getScriptCode());
			}else{
				templateEngineService.createJavaScriptFile(request.getServletContext(),jslib.getAppId(),jslib.getScriptName(), jslib.getScriptCode());
			}
		}
	}







	/**
	 * 更新
	 * 
	 * @throws Exception
	 * 
	 */
	public void update(DetScriptLib jslib, HttpServletRequest request, String userName,String updateBy) throws Exception {
		checkScriptFileName(jslib.getScriptName());
		String jsId = jslib.getScriptId();
		// A missing record leads to the exception in the else branch.
		DetScriptLib dbJs = gdao.findById(DetScriptLib.class, jsId);
		if (dbJs != null) {
			String scriptEditor = dbJs.getScriptEditor();
			String creator = dbJs.getCreator();
			// isEditor is tried with both updateBy and userName, and the update is refused only
			// when neither passes.
			if(!isEditor(scriptEditor, creator, updateBy)&&!isEditor(scriptEditor, creator, userName)){
				throw new Exception("您不是脚本库的编辑者,更新失败");
			}
			String scriptName= jslib.getScriptName();
			// The record's own id is excluded, so saving under its current name passes while
			// taking another record's name in the same app fails.
			List<DetScriptLib> detScriptLibs = gdao.queryHQL("from DetScriptLib where scriptName=? and scriptId!=? and  appId=?",scriptName,jsId,jslib.getAppId());
			if(!detScriptLibs.isEmpty()){
				throw new Exception("脚本名称已存在无法重复添加");
			}
			// Every property of jslib except creator and createTime overwrites the stored one,
			// null values included, so the caller must send the full record.
			BeanUtils.copyProperties(jslib, dbJs, new String[] { "creator", "createTime" });
			gdao.update(dbJs);
			if(jslib.getScriptType().equals("nashorn")){
				templateEngineService.createNashornFile(request.getServletContext(),jslib.getAppId(),jslib.getScriptName(), jslib.getScriptCode());
			}else{
				templateEngineService.createJavaScriptFile(request.getServletContext(),jslib.getAppId(),jslib.getScriptName(), jslib.getScriptCode());
			}
		} else {
			throw new Exception("找不到脚本对象，无法更新！");
		}
	}
	/**
	 * 删除
	 * 
	 * @param scriptIds
	 * @param request
	 */
	public void delete(List<String> scriptIds, HttpServletRequest request) {
		// Each record is loaded and its file removed first; all the records are then deleted in
		// one call.
		List<DetScriptLib> jsList = new ArrayList<DetScriptLib>();
		for (String scriptId : scriptIds) {
			DetScriptLib jslib = gdao.findById(DetScriptLib.class, scriptId);
			jsList.add(jslib);
			templateEngineService.deleteJsFile(request, jslib.getAppId(), jslib.getScriptName());
		}
		gdao.delete(jsList);
	}

	/**
	 * Builds id/text pairs from every application, the form a selection list expects.
	 */
	public List<Map<String, Object>> gatAllApps() {
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		List<DatApplication> applist = gdao.findAll(DatApplication.class);
		for (DatApplication datApplication : applist) {
			Map<String, Object> temp = new HashMap<String, Object>();
			temp.put("id", datApplication.getAppId());
			temp.put("text", datApplication.getAppName());
			results.add(temp);
		}
		return results;
	}

	/**
	 * Returns an empty new DetScriptLib rather than null when no match exists, and the first match
	 * when there are several.
	 */
	public DetScriptLib loadByName(String appId, String scriptName) {
		DetScriptLib scriptLib = new DetScriptLib();
		List<DetScriptLib> detScriptLibs = gdao.queryHQL("from DetScriptLib where   appId=? and scriptName=? ", appId, scriptName);
		if (detScriptLibs.size() > 0) {
			scriptLib = detScriptLibs.get(0);
		}
		return scriptLib;
	}

	public List<DetScriptLib> getAppDetScriptLibs(String appId) {
		List<DetScriptLib> detScriptLibs = gdao.queryHQL("from DetScriptLib where   appId=?", appId);
		return detScriptLibs;
	}

	public void export(JSONArray subformIds, String basePath) throws Exception {
		// Ids are taken via toString, and ids with no record are skipped.
		for (Object jsId : subformIds) {
			DetScriptLib dbJs = gdao.findById(DetScriptLib.class, jsId.toString());
			if (dbJs != null) {
				writeDetScriptLibToFile(dbJs, basePath);
			}
		}

	}

	public void writeDetScriptLibToFile(DetScriptLib dbJs, String basePath) throws Exception {
		FileUtil fileUtil = new FileUtil();
		String appId= dbJs.getAppId();
		// For app scripts the application name is written into the JSON so importFile can map the
		// record back to an app by name; a missing app gives an empty name.
		if(!appId.equals("_global_script")){
			DatApplication datApplication= datApplicationService.load(appId);
			String appName= datApplication!=null?datApplication.getAppName():"";
			dbJs.setAppName(appName);
		}
		checkScriptFileName(dbJs.getScriptName());
		// The output is <basePath>/<scriptName>.detScriptLib, holding the whole entity as JSON.
		String filePath = basePath + File.separatorChar + dbJs.getScriptName()+ ".detScriptLib";
		String detScriptLibJson = JSON.toJSONString(dbJs);
		fileUtil.writeMessageToFile(filePath, detScriptLibJson);

	}
	public void importFile(String datApplicationId, List<String> contents, String userName, String userId, ServletContext servletContext, boolean appImport) throws Exception {
		for(String content:contents){
			// Each imported record gets a fresh id; when it matches an existing record, scriptId
			// is excluded from the copy below, so the stored id is kept.
			String uid = "jslibid:" + UUID.randomUUID().toString();
			DetScriptLib detScriptLib = JSON.parseObject(content,DetScriptLib.class);
			checkScriptFileName(detScriptLib.getScriptName());
			/*将本文件的应用id替换成现有应用的id。*/
			if(appImport){
				DatApplication datApplication= datApplicationService.getDatApplicationByName(detScriptLib.getAppName());
				if(datApplication!=null){
					datApplicationId=datApplication.getAppId();
				}
			}
			detScriptLib.setScriptId(uid);
			Timestamp ts = new Timestamp((new Date()).getTime());
			detScriptLib.setCreateTime(ts);
			detScriptLib.setUpdateTime(ts);
			detScriptLib.setCreator(userId);
			detScriptLib.setUpdateBy(userId);
			// Imported editors are cleared; an existing record keeps its own editor because
			// scriptEditor is excluded from the copy.
			detScriptLib.setScriptEditor(null);
			if(StringUtils.isBlank(datApplicationId)){
				detScriptLib.setAppId("_global_script");
			}else{
				detScriptLib.setAppId(datApplicationId);
			}

			// Insert or update keyed on scriptName plus appId: creator, createTime and
			// scriptEditor of an existing record survive, and all other fields come from the file.
			List<DetScriptLib> detScriptLibs = gdao.queryHQL("from DetScriptLib where scriptName=? and appId=?",detScriptLib.getScriptName(),detScriptLib.getAppId());
			if(detScriptLibs.size()==0){
				gdao.save(detScriptLib);
			}else{
				DetScriptLib scriptLib= detScriptLibs.get(0);
				BeanUtils.copyProperties(detScriptLib,scriptLib,new String[] { "scriptId", "creator", "createTime" ,"scriptEditor"});
				gdao.update(scriptLib);
				detScriptLib=scriptLib;
			}
			// The constant-first equals sends a null scriptType to the JavaScript branch.
			if("nashorn".equals(detScriptLib.getScriptType())){
				templateEngineService.createNashornFile(servletContext,detScriptLib.getAppId(),detScriptLib.getScriptName(), detScriptLib.getScriptCode());
			}else{
				templateEngineService.createJavaScriptFile(servletContext,detScriptLib.getAppId(),detScriptLib.getScriptName(), detScriptLib.getScriptCode());
			}
		}

	}
	/**
	 * Always stores a plain "script" type in the global scope with the same insert-or-update rule
	 * as importFile, then always writes a JavaScript file.
	 */
	public void importGlobalJsFile(String scriptName, String scriptCode, String userName, ServletContext servletContext) throws Exception{
		checkScriptFileName(scriptName);
		String uid = "jslibid:" + UUID.randomUUID().toString();
		DetScriptLib detScriptLib = new DetScriptLib();
		detScriptLib.setScriptId(uid);
		Timestamp ts = new Timestamp((new Date()).getTime());
		detScriptLib.setCreateTime(ts);
		detScriptLib.setUpdateTime(ts);
		detScriptLib.setCreator(userName);
		detScriptLib.setUpdateBy(userName);

		detScriptLib.setScriptName(scriptName);
		detScriptLib.setScriptType("script");
		detScriptLib.setScriptCode(scriptCode);
		//JS文件导入默认为共用脚本
		detScriptLib.setAppId("_global_script");
		detScriptLib.setScriptEditor(null);

		List<DetScriptLib> detScriptLibs = gdao.queryHQL("from DetScriptLib where scriptName=? and appId=?",detScriptLib.getScriptName(),detScriptLib.getAppId());
		if(detScriptLibs.size()==0){
			gdao.save(detScriptLib);
		}else{
			DetScriptLib scriptLib= detScriptLibs.get(0);
			BeanUtils.copyProperties(detScriptLib,scriptLib,new String[] { "scriptId", "creator", "createTime" ,"scriptEditor"});
			gdao.update(scriptLib);
			detScriptLib=scriptLib;
		}
		templateEngineService.createJavaScriptFile(servletContext,detScriptLib.getAppId(),detScriptLib.getScriptName(), detScriptLib.getScriptCode());
	}

	public void exportJs(JSONArray scriptIds, String downloadPath, String basePath) throws Exception {
		// basePath is concatenated directly, so it must end with a separator for the path to
		// resolve.
		String templateMemuPath = basePath+"scripts"+File.separator+"console"+File.separator+"apps";
		for (Object jsId : scriptIds) {
			DetScriptLib dbJs = gdao.findById(DetScriptLib.class, jsId.toString());
			if (dbJs != null) {
				checkScriptFileName(dbJs.getScriptName());
				// 应用脚本在apps/应用名下(见TemplateEngineService.createJavaScriptFile)
				DatApplication datApplication = gdao.findById(DatApplication.class, dbJs.getAppId());
				// Scripts of a known app are read from apps/<appName>; when no application matches
				// the appId, as for the global scope, they are read from apps itself.
				String jsDir = datApplication == null ? templateMemuPath : templateMemuPath + File.separator + datApplication.getAppName();
				FileUtil.copyFile(jsDir+File.separator+dbJs.getScriptName()+".js",downloadPath + File.separatorChar + dbJs.getScriptName()+".js");
			}
		}
	}

	private static void checkScriptFileName(String scriptName) throws IOException {
		String fileName = scriptName + ".js";
		// File.getName drops any directory part, so a name with a separator is rejected: "a/b"
		// gives "b.js", which differs from "a/b.js".
		if (!fileName.equals(new File(fileName).getName())) {
			throw new IOException("无效的脚本名称: " + scriptName);
		}
	}
}
