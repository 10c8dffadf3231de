/*
 * Serves the console pages under /console/datdoc that list, open, save, inspect, delete and grant
 * rights on form data documents. saveDocument drives the main path. It checks the caller's write
 * right and folds the posted parameters into a JSON object while acting on control keys. It then
 * runs the form's pre-save events, which can veto, applies the form's field length policy,
 * converts the data to XML and creates or updates through DatDocumentService. Last, it runs the
 * post-save event and publishes the document over MQTT via sendMqttMsg. saveDocumentRight turns
 * "name(id);" lists from parseOrganizeData into fresh right records that replace the old ones, and
 * the JSON endpoints report their outcome as a "state" flag plus "msg" on failure.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.mq.service.MqttService;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDocAttachment;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatDocumentRight;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.extproperty.ISmartCtrlExtParmProperty;
import com.taldelor.smartforms.extproperty.ISmartCtrlExtProperty;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DatDocAttachmentService;
import com.taldelor.smartforms.service.DatDocumentHistoryService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;
import org.w3c.dom.Document;

/**
 * 业务表单数据文档的管理控制层
 */
@Controller
@RequestMapping(value = "/console/datdoc")
public class DatDocumentController extends BaseWebController {
	private final static Logger LOG = LoggerFactory.getLogger(DatDocumentController.class);
	@Autowired
	private DatDocumentService datDocumentService;
	@Autowired
	private DetFormDefineService detFormDefineService;
	@Autowired
	private DetFormFieldService detFormFieldService;
	@Autowired
	private DatDocumentRightService datDocumentRightService;
	@Autowired
	private DatDocAttachmentService datDocAttachmentService;
	@Autowired
	private OrgRoleService orgRoleService;
	@Autowired
	private DatDocumentHistoryService datDocumentHisService;
	@Autowired
	private DatDocumentHistoryService datDocumentHistoryService;
	@Autowired
	private DatApplicationService datApplicationService;
	//注入Groovy动态引擎
	@Autowired
	private GroovyEngineService groovyEngineService;
	
	/**
	 * 加载业务表单数据文档的manager主页面
	 * @param appId
	 * @return ModelAndView
	 */
	@RequestMapping("/index/{appId}")
	public ModelAndView index(@PathVariable String appId) {
		// The view receives every document of the application under "docList".
		ModelAndView mav = new ModelAndView("/console/datdocument/index");
		List<DatDocument> docList = datDocumentService.getAllDocument(appId);
		mav.addObject("docList", docList);
		return mav;
	}
	
	/**
	 * 根据参数，到设计器打开一个业务数据文档开始编辑
	 * @param appId
	 * @param documentId
	 * @param request
	 * @return String
	 */
	@RequestMapping("/edit/{appId}/{documentId}")
	public String openDocument(@PathVariable String appId,@PathVariable String documentId,HttpServletRequest request) {
		String queryString = request.getQueryString();
		// The raw query string is carried over to the template engine's opendocument page
		// unchanged. Example: /edit/a1/d9?mode=read redirects to
		// .../opendocument/a1/d9.xsp?mode=read.
		String redirect = "redirect:/console/template/engine/opendocument/"+appId+"/"+documentId+".xsp";
		if (StringUtils.isNotBlank(queryString)){
			redirect = redirect + "?" +queryString;
		}
		writeLog(request,"打开文档:documentId=" + documentId);
		return redirect;
	}
	
	/**
	 * 业务表单数据集的保存（新建或者更新都是通过此接口完成文档数据的保存）
	 * 支持对动态表格(v2)的数据更新，__dyntab_v2_data__{TableId}记录子表内容，保存前去掉行的隐藏域字段
	 * 保存前检查各个字段是否在长度范围内，并根据表单设置的策略进行处理，包括忽略长度超限，检查并抛出异常，和直接截取多余内容。
	 * 
	 * @param appId
	 * @param documentId
	 * @param parameters
	 * @param response
	 * @param request
	 * @return ModelAndView
	 */
	@RequestMapping(value = "/save/{appId}/{documentId}", method = RequestMethod.POST)
	public ModelAndView saveDocument(@PathVariable String appId,@PathVariable String documentId,
			@RequestParam MultiValueMap<String, String> parameters,HttpServletResponse response, HttpServletRequest request) {
		//新建一个返回MVC的对象
		ModelAndView mav = new ModelAndView();
		// Set when a __clearfield parameter is posted, then passed to
		// XmlDataUtils.convertW3CDocument to choose its handling of empty fields.
		boolean clearEmptyField = false;
		try {
			//该对象存放动态表格的V2数据
			Map<String,String> dynTabV2Data = new HashMap<String,String>();
			//动态表格(v2)保存字段名称的格式
			Map<String,String> dynTabV2SaveFmt = new HashMap<String,String>();
			//定义一个数字正则表达式
			Pattern.compile("^(\\-)?[0-9]+(.[0-9]+)?$");
			//判断当前用户是否对这个文档具有写入权限,如果无权访问这个文档,返回错误
			boolean hasWriteDocumentRight = datDocumentRightService.hasWriteDocumentRight(appId, documentId, getEmployeeNum(),getEmployeeDeptNum());
			// Checked against the path's appId and documentId with the session's employee and
			// department numbers. Without write right the request ends here on the error view,
			// before any parameter is read and without an action log entry.
			if(!hasWriteDocumentRight){
				mav.addObject("error", "很抱歉!此文档您无写入权限");
				mav.setViewName("/console/error");
				return mav;
			}
			//该对象将数据保存到数据库
			DatDocument docbean = new DatDocument();
			//初始化xml数据对象
			JSONObject jsoParams = new JSONObject();
			//文档id
			String docId = documentId;
			//表单的名称
			String formName = "";
			//记录需要进行更新的动态表格字段
			Set<String> dynTableIds = new HashSet<String>();
			//先返回到文档编辑现场
			String returnPath = "redirect:/console/datdoc/edit/"+appId+"/"+documentId+".xsp";
			//只能是edit编辑模式
			String queryString = parameters.getFirst("__queryString");
			// Rebuilds the query string carried in __queryString so the redirect after saving
			// reopens the document in edit mode. Any mode= parameter (any case) is dropped and
			// mode=edit is put first. Example: "?mode=read&tab=2" loses its "?", keeps "tab=2&",
			// becomes "mode=edit&tab=2&", then "mode=edit&tab=2" once the trailing "&" is cut.
			// Every "?" in the string is removed, not only a leading one.
			if(StringUtils.isNotBlank(queryString)) {
				String newQueryString = "";
				String qstr = queryString.replace("?", "");
				String[] qparams = qstr.split("&");
				for(String pm : qparams) {
					if(StringUtils.isNotBlank(pm) && !pm.toLowerCase().startsWith("mode=")) {
						newQueryString = newQueryString + pm + "&";
					}
				}
				if(StringUtils.isNotBlank(newQueryString)) {
					newQueryString = "mode=edit&" + newQueryString;
					newQueryString = newQueryString.trim();
					if(newQueryString.endsWith("&")) {
						newQueryString = newQueryString.substring(0, newQueryString.length() - 1);
					}
					returnPath += "?" + newQueryString;
				
				}else {
					returnPath += "?mode=edit";
				}
			}else {
				returnPath += "?mode=edit";
			}
			//更新人
			String curUser = getSession().getAttribute("_currUserNum") == null ? "" : getSession().getAttribute("_currUserNum").toString();
			// The fixed control keys are matched ignoring case, while the prefixed keys are
			// matched case-sensitively. Each key then still falls through to the field filter
			// below, so control values such as __formname or __docuid also end up in jsoParams.
			for(String key : parameters.keySet()) {
				if(StringUtils.isBlank(key)) {
					continue;
				}
				key = key.trim();
				//获取文档Id
				if(key.equalsIgnoreCase("__docuid")) {
					// docId taken from __docuid decides create versus update and is handed to the
					// post-save event, while the saved entity gets the path's documentId further
					// down. A blank value is stored as a single space until that overwrite.
					docId = parameters.get(key).get(0);
					docbean.setDocumentId(StringUtils.isBlank(docId) ? " " : docId);
				}
				//获取表单名称
				else if(key.equalsIgnoreCase("__formname")) {
					formName = parameters.get(key).get(0);
					docbean.setFormName(formName);
				}
				//获取应用
				else if(key.equalsIgnoreCase("__appid")) {
					// The application entity is loaded from the posted __appid, not from the path
					// variable.
					DatApplication datapp = datApplicationService.load(parameters.getFirst(key));
					docbean.setDatApplication(datapp);
				}
				//返回的路径: 只接受重定向到本系统内的路径
				else if(key.equalsIgnoreCase("__returnpath")){
					String path = parameters.getFirst(key);
					// A posted return path is honoured only when it is a redirect whose target
					// starts with "/"; otherwise the edit-mode default built above stays.
					if(StringUtils.isNotBlank(path) && path.startsWith("redirect:/")){
						returnPath = path;
					}
				}
				//动态表格，不作为数据表单的内容，单独一个字段记录
				else if(key.startsWith("__dynamicTable__")) {
					//收集动态表格的字段名称
					dynTableIds.add(key);
				}
				//动态表格(v2)处理
				else if(key.startsWith("__dyntab_v2_data__")){
					// The table id is whatever follows the prefix. For example
					// "__dyntab_v2_data__t1" gives "t1", which keys dynTabV2Data and, through a
					// matching __dyntab_v2_savefmt__t1 parameter, dynTabV2SaveFmt.
					String tableId = key.replaceAll("__dyntab_v2_data__", "");
					String jsTableData = parameters.getFirst(key);
					//解析表格的json数据
					JSONArray tmpJaryData = JSON.parseArray(jsTableData);
					// When the posted value yields no array, the table is left out of dynTabV2Data
					// entirely rather than stored as empty.
					if(tmpJaryData != null){
						//对于新增行的json对象，是存在隐藏域字段的，保存前需要移出
						for(int i=0;i<tmpJaryData.size();i++){
							com.alibaba.fastjson.JSONObject tmpJso = tmpJaryData.getJSONObject(i);
							// Rows added on the page carry a __dytable_row_id that is not table
							// data. It is removed from each row object in place before the array
							// is serialised again.
							if(tmpJso.containsKey("__dytable_row_id")){
								tmpJso.remove("__dytable_row_id");
							}
						}
						dynTabV2Data.put(tableId, tmpJaryData.toString());
					}
				}
				//存在__clearfield参数时清空空字段
				else if(key.equalsIgnoreCase("__clearfield")){
					//将会进入特别的清空模式
					clearEmptyField = true;
				}
				//记录动态表格(v2)保存字段名称的格式
				else if(key.startsWith("__dyntab_v2_savefmt__")){
					String tableId = key.replaceAll("__dyntab_v2_savefmt__", "");
					String saveFmt = parameters.getFirst(key);
					dynTabV2SaveFmt.put(tableId, saveFmt);
				}
				//文档的授权阅读标签
				else if(key.startsWith("_All_ApplyRight")) {
					//此为被授权人工号
					String empId = parameters.getFirst(key);
					//更新阅读权
					datDocumentRightService.saveReadByHiddenField(getEmployeeNum(),documentId,empId);
				}
				
				//数据字段进行过滤
				List<String> pvalList = parameters.get(key);
				// Keys containing the full-width "＃" character, and keys with no values, never
				// reach the field data.
				if(pvalList == null || pvalList.isEmpty() || key.indexOf("＃") >= 0){
					continue;
				}
				
				else if(key.startsWith("__dynamicTable__") || key.startsWith("__dyntab_v2_data__")) {
					// Dynamic-table keys were already collected above and go to the service in
					// their own arguments, so they are kept out of the field data.
					continue;
				}
				
				// A single value is stored as a string, with blank values stored as "". A repeated
				// parameter is stored as its whole list. Example: tags=a&tags=b gives
				// "tags":["a","b"].
				if(pvalList.size() == 1){//如果只有一个值，保存这个值。
					String pval = pvalList.get(0);
					pval  = StringUtils.isBlank(pval) ? "" : pval;
					jsoParams.put(key.toString(), pval);
				}else{//如果是多个值，保存为列表形式。
					jsoParams.put(key.toString(), pvalList);
				}
		    }
			//在执行用户的参数传递给数据表单之前，先执行保存前触发事件
			//根据表单定义的querySave事件，执行用户传递的文档保存前触发事件类
			DetFormDefine detform = detFormDefineService.loadByName(appId, formName);
			//保存后触发事件类
			String querySaveEventAfterCls = "";
			// If no form definition matches the posted __formname in this app, none of the steps
			// below run. Nothing is saved, no event fires and the request just redirects to
			// returnPath.
			if(detform != null) {
				querySaveEventAfterCls = detform.getQuerySaveEventAfterCls();
				//执行文档的保存前触发事件
				boolean ifSave = this.documentQuerySave(appId,detform, documentId,jsoParams,request);
				if(!ifSave) {
					pageViewData.put("queryParams", parameters);
					mav.addObject("viewData",pageViewData);
					DatDocument tmpdoc = datDocumentService.load(documentId);
					//如果当前文档为新建文档
					if(tmpdoc == null) {
						String redirect = "redirect:/console/template/engine/openform/"+appId+"/"+detform.getFormId()+".xsp";
						mav.setViewName(redirect);
						return mav;
					}
					//非新建文档
					else {
						String redirect = "redirect:/console/template/engine/opendocument/"+appId+"/"+documentId+".xsp";
						mav.setViewName(redirect);
						return mav;
					}
				}
				//获取表单字段
				List<DetFormField> fields = detFormFieldService.listAll(detform.getFormId());
				
				//字段长度检查
				String policy = detform.getFieldLimitPolicy();
				// A blank policy counts as "ignore", which skips the check. "cutoff" truncates the
				// reported fields inside jsoParams. Any other value throws, and the outer catch
				// shows the error view. Example: failures reported for title and memo give the
				// list "title, memo, " in the message.
				policy = StringUtils.isBlank(policy) ? "ignore" : policy;
				if(!"ignore".equals(policy)) {
					//检查字段长度
					List<String> failedFieldNames = detFormFieldService.checkFieldsLimit(jsoParams,fields);
					//如果存在验证失败的字段
					if(!CollectionUtils.isEmpty(failedFieldNames)) {
						//如果当前策略不是直接截取文本
						if(!"cutoff".equals(policy)) {
							String errmsg = "字段值内容长度超过限定阈值，不符合表单字段长度限制策略！包括以下字段：{0}";
							String names = "";
							for(String fdname : failedFieldNames) {
								names += fdname + ", ";
							}
							throw new SmartformsException(MessageFormat.format(errmsg, names));
						}
						//如果是直接截取文本
						else {
							//截取超长字段
							detFormFieldService.cutoffFieldsData(failedFieldNames,fields,jsoParams);
						}
					}
				}
				
				//将字段数据进行转换成为XML文档对象
				Document xmlDoc = XmlDataUtils.convertW3CDocument(jsoParams,fields,clearEmptyField);
				//将文档的XML数据保存到实体文档中准备保存到数据库
				docbean.setDocumentData(xmlDoc);
				//获取当前文档是否存在
				DatDocument dbdoc = datDocumentService.load(docId);
				//更新文档的Id属性值
				docbean.setDocumentId(documentId);
				//应用名称
				String appName = detform.getDatApplication().getAppName();
				
				//此次操作是否是为了重新保存一个新文档
				String saveAs = parameters.getFirst("_docsaveas");
				
				//保存后的文档
				DatDocument retDatDoc = null;
				
				//文档读写权限直接从请求上下文获取
				Map<String,List<String>> docRights = new HashMap<>();
				// The read and write lists recorded for this save come from request attributes,
				// not from posted parameters. The six keys join "read" or "write" with the
				// employee, role and department suffixes, and an absent attribute is stored as a
				// null list.
				String read = "read";
				String key = read + "datDocumentRightEmployee:";
				List<String> userIds_read = (List<String>) request.getAttribute(key);
				docRights.put(key, userIds_read);
				key = read + "datDocumentRightRole:";
				List<String> roles_read = (List<String>) request.getAttribute(key);
				docRights.put(key, roles_read);
				key = read + "datDocumentRightDept:";
				List<String> deptIds_read = (List<String>) request.getAttribute(key);
				docRights.put(key, deptIds_read);
				String write = "write";
				key = write + "datDocumentRightEmployee:";
				List<String> userIds_write = (List<String>) request.getAttribute(key);
				docRights.put(key, userIds_write);
				key = write + "datDocumentRightRole:";
				List<String> roles_write = (List<String>) request.getAttribute(key);
				docRights.put(key, roles_write);
				key = write + "datDocumentRightDept:";
				List<String> deptIds_write = (List<String>) request.getAttribute(key);
				docRights.put(key, deptIds_write);
				
				// dbdoc was loaded with docId from __docuid. When no document is found, one is
				// created and given the form's default rights before this save's rights are
				// recorded. Otherwise the rights are recorded first and the document is then
				// updated.
				if(dbdoc == null) {//执行创建操作
					retDatDoc = datDocumentService.create(docbean, detform.getFormId(),fields,jsoParams,appName,formName,detform.getAloneForm(),dynTableIds,parameters,dynTabV2Data,dynTabV2SaveFmt);
					//设置默认的文档访问权限
					datDocumentRightService.saveDefaultDocumentRight(documentId,detform.getFormId(),docbean.getCreator());
					//记录这次文档读写权限
					datDocumentRightService.save(curUser,documentId,docRights);
				}
				else {//执行更新操作
					//记录这次文档读写权限
					datDocumentRightService.save(curUser,documentId, docRights); 
					retDatDoc = datDocumentService.update(docbean, detform.getFormId(),fields,jsoParams,appName,formName,detform.getAloneForm(),dynTableIds,parameters,dynTabV2Data,dynTabV2SaveFmt);
					//另存为时将返回路径中的文档id替换为新文档id
					if("1".equals(saveAs) && !parameters.containsKey("__returnpath")) {
						// For save-as, the returned document's id replaces everything from
						// "docid:" up to the last ".xsp" in the return path. Example:
						// ".../edit/a1/docid:d9.xsp?mode=edit" becomes
						// ".../edit/a1/n5.xsp?mode=edit". A path without "docid:" is left as is,
						// and an explicit __returnpath is never rewritten.
						returnPath = returnPath.replaceFirst("docid:[\\w\\W]+(?=\\.xsp)", retDatDoc.getDocumentId());
					}
				}
				//表单事件类用户传递的文档保存后事件类
				if(StringUtils.isNotBlank(querySaveEventAfterCls)){
					try {
						// The post-save setting names either a Groovy script, marked by the
						// "GroovyScript" prefix and run by groovyEngineService, or a class created
						// by name through its no-argument constructor.
						if(querySaveEventAfterCls.startsWith("GroovyScript")) {
							groovyEngineService.execute(querySaveEventAfterCls,docId,jsoParams,request);
						}
						else{
							Class<?> clz = Class.forName(querySaveEventAfterCls);
							Object obj = clz.newInstance();
							if(obj instanceof ISmartCtrlExtParmProperty){
								ServletContext servletContext = request.getServletContext();
								WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
								// getDeclaredMethod only finds methods declared by the class
								// itself. So execute must be declared there with exactly these
								// four parameter types; an inherited execute is not found and the
								// failure lands in the catch below.
								Method md = obj.getClass().getDeclaredMethod("execute",WebApplicationContext.class,String.class,HttpServletRequest.class,JSONObject.class);
								md.invoke(obj,wac,docId,request,jsoParams);
							}else{
								LOG.error("保存后事件类类不是ISmartCtrlExtParmProperty接口的实现类！className="+querySaveEventAfterCls);
							}
						}
					} catch (Exception e) {
						// Failures of the post-save event are only logged. The document is already
						// stored, and the request goes on to the MQTT publish and the redirect.
						LOG.error("保存后表单事件类异常！",e);
						new SmartformsException("保存后表单事件类异常",e);
					}
				}
				
				// Save-as is published on CreateService like a brand-new document; only a plain
				// update uses UpdateService.
				String topicName = "";
				if(dbdoc == null) {
					topicName = "CreateService";
				}
				else if("1".equals(saveAs)) {
					topicName = "CreateService";
				}
				else {
					topicName = "UpdateService";
				}
				// The message is built from retDatDoc, the entity returned by create or update,
				// not from docbean.
				this.sendMqttMsg(topicName, retDatDoc, request);
			}
			//将返回路径更新到模型中
			mav.setViewName(returnPath);
		} catch (Exception e) {
			// Any exception from the steps above, including the length-policy exception, ends on
			// the error view. The exception is also put on the request as "docSaveError".
			LOG.error(e.getMessage(),e);
			//将异常报告送到网页端输出
			mav.addObject("error", e.toString());
			mav.setViewName("/console/error");	
			request.setAttribute("docSaveError",e);
		}
		// Reached after success and after a caught error, but not after the early returns for a
		// missing write right or a vetoed save.
		writeLog(request,"保存文档数据文档:documentId=" + documentId);
		return mav;
	}
	
	
	/**
	 * 根据输入的ID删除指定id的文档
	 * @param appId
	 * @param documentId
	 * @param request
	 * @return Map<String,Object>
	 */
	@RequestMapping("/delete/{appId}/{documentId}")
	@ResponseBody
	public Map<String, Object> deleteDocument(@PathVariable String appId, @PathVariable String documentId,HttpServletRequest request) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// The service deletes by an array of ids, so the single path id is wrapped in one.
			String[] docIds = {documentId};
			StringBuilder retmsg = new StringBuilder();
			datDocumentService.deleteDocument(docIds, retmsg);
			results.put("state", true);
		} catch (Exception e) {
			LOG.error(e.getMessage(),e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		writeLog(request,"删除数据文档:documentId=" + documentId);
		return results;
	}
	
	/**
	 * 执行文档保存前触发事件,用户自定义的文档保存前事件(documentQuerySave)
	 * @param appId
	 * @param detFormDefine
	 * @return boolean
	 */
	private boolean documentQuerySave(String appId, DetFormDefine detFormDefine,String docId,JSONObject jsoParams,HttpServletRequest request) {
		// Starts true, so a form without pre-save events allows the save.
		boolean result = true;
		try {
			if(detFormDefine != null) {
				String querySaveEventCls = detFormDefine.getQuerySaveEventCls();
				if(StringUtils.isNotBlank(querySaveEventCls)) {
					//可配置多个事件，之间是通过分号分隔
					String[] querySaveEventArray = querySaveEventCls.split(";");
					// The setting may list several events separated by ";". They run in order, and
					// blank entries, as in "A;;B", are skipped.
					for(String querySaveEvent : querySaveEventArray) {
						//逐个执行
						if(StringUtils.isNotBlank(querySaveEvent)) {
							//执行该方法
							Object oresult = null;
							if(querySaveEvent.startsWith("GroovyScript")) {
								oresult = groovyEngineService.execute(querySaveEvent,docId,jsoParams,request);
							}
							else {
								Class<?> clz = Class.forName(querySaveEvent);
								Object obj = clz.newInstance();
								
								// Each class-based event receives the Spring web application
								// context taken from the servlet context, together with docId and
								// the request.
								ServletContext servletContext = request.getServletContext();
								WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
								//获取自定义的表单事件类
								if (obj instanceof ISmartCtrlExtProperty) {
									// ISmartCtrlExtProperty is tested first, so a class
									// implementing both interfaces gets the three-argument
									// execute. Only the ISmartCtrlExtParmProperty form receives
									// jsoParams, and in either form execute must be declared in
									// the event class itself.
									Method md = obj.getClass().getDeclaredMethod("execute",WebApplicationContext.class,String.class,HttpServletRequest.class);
									oresult = md.invoke(obj,wac,docId,request);
								}
								else if(obj instanceof ISmartCtrlExtParmProperty) {
									Method md = obj.getClass().getDeclaredMethod("execute",WebApplicationContext.class,String.class,HttpServletRequest.class,JSONObject.class);
									oresult = md.invoke(obj,wac,docId,request,jsoParams);
								}
								else {
									// A class implementing neither interface leaves oresult null,
									// which sets the result to false below.
									LOG.error("文档保存前事件类不是 ISmartCtrlExtProperty 或者 ISmartCtrlExtParmProperty 接口的实现类！className=" + querySaveEvent);
								}
							}
							try {
								if(oresult == null) {
									result = false;
								}
								else {
									// The return value is read through its string form.
									// Boolean.TRUE or the string "true" in any case allows the
									// save, and anything else counts as false. A false result
									// returns at once, so later events in the list do not run.
									result = Boolean.parseBoolean(oresult.toString());
									//如果某个事件触发过程中结果为false，就不必再继续执行后续事件
									if(!result) {
										return false;
									}
								}
							}catch(Exception ex) {
								LOG.error("文档在触发querySave事件后的返回值无法转换为布尔类型！",ex);
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure, such as an unknown class name or an exception thrown inside execute
			// (wrapped by reflection), vetoes the save.
			LOG.error("文档在触发querySave事件中出现异常！",e);
			result = false;
		}
		// Logged on every call except the early false return.
		writeLog(request,"在数据文档保存之前调用事件类:documentId=" + docId);
		return result;
	}
	
	/**
	 * 获取指定id的文档，获取其中表单内容的数据结构定义，及其控件的相关属性等
	 * @param documentId
	 * @return ModelAndView
	 */
	@RequestMapping("/view/{documentId}")
	public ModelAndView viewDocuments(@PathVariable String documentId,HttpServletRequest request) {
		// Renders the detail page. Any failure in the data-right check or in the loads below
		// switches to the error view.
		ModelAndView view = new ModelAndView();
		view.setViewName("/console/datdocument/detail/index");
		//先校验当前用户对文档的数据权限
		try {
			// Runs before any data is loaded, so an exception from it reaches the error view with
			// nothing else added to the model.
			datDocumentService.valiateDataRight(documentId);
			Map<String, Object> data = datDocumentService.getDocumentById(documentId);
			view.addObject("data", data);
			view.addObject("documentId", documentId);
			Map<String, Object> base = datDocumentService.getBaseInfo(documentId);
			view.addObject("base", base);
			List<DatDocAttachment> attachments = datDocAttachmentService.getAttachmentByDocumentId(documentId);
			view.addObject("attachments", attachments);
			List<OrgRole> roles = orgRoleService.getAllRole();
			String roleOption = "";
			for (OrgRole role : roles) {
				// Role numbers and names are HTML-escaped because the options are built as raw
				// markup. A null value shows as the text "null" through String.valueOf.
				roleOption += "<option value=\""+HtmlUtils.htmlEscape(String.valueOf(role.getRoleNum()))+"\">" + HtmlUtils.htmlEscape(String.valueOf(role.getRoleName())) + "</option>";
			}
			view.addObject("roles", roleOption);
			Map<String, String> rights = datDocumentRightService.documentRights(documentId);
			view.addObject("rights", rights);
			List<Map<String, String>> history = datDocumentHistoryService.getHistory(documentId);
			view.addObject("history", history);
		} catch (Exception e) {
			LOG.error("渲染表单页面失败！",e);
			view.addObject("error", "渲染表单页面失败！"+ e.toString());
			view.setViewName("/console/error");
		}
		writeLog(request,"查看文档的数据结构:documentId=" + documentId);
		return view;
	}
	
	
	/**
	 * 保存文档权限
	 * @param documentId
	 * @param peopleRead
	 * @param deptRead
	 * @param roleRead
	 * @param peopleWrite
	 * @param deptWrite
	 * @param roleWrite
	 * @return Map<String,Object>
	 */
	@RequestMapping("/saveDocumentRight")
	@ResponseBody
	public Map<String, Object> saveDocumentRight(String documentId,String peopleRead,String deptRead,String roleRead,String peopleWrite
			,String deptWrite,String roleWrite,HttpServletRequest request){
		// Each of the six strings is parsed into entries tagged with a right type and an object
		// type. The document's existing rights are then deleted and the parsed entries saved one
		// by one, so an all-blank submission clears every right.
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			List<Map<String,String>> rights = new ArrayList<Map<String,String>>();
			List<Map<String,String>> peopleReadRight = this.parseOrganizeData(documentId, peopleRead, "read", "employee");
			rights.addAll(peopleReadRight);
			
			List<Map<String,String>> peopleWriteRight = this.parseOrganizeData(documentId,peopleWrite,"write","employee");
			rights.addAll(peopleWriteRight);
			
			List<Map<String,String>> deptReadRight = this.parseOrganizeData(documentId,deptRead,"read","department");
			rights.addAll(deptReadRight);
			
			List<Map<String,String>> deptWriteRight = this.parseOrganizeData(documentId,deptWrite,"write","department");
			rights.addAll(deptWriteRight);
			
			List<Map<String,String>> roleWriteRight = this.parseOrganizeData(documentId,roleWrite,"write","role");
			rights.addAll(roleWriteRight);
			
			List<Map<String,String>> roleReadRight = this.parseOrganizeData(documentId, roleRead, "read", "role");
			rights.addAll(roleReadRight);
			//删除本文档以往权限关系
			datDocumentRightService.deleteDocumentRight(documentId);
			for(Map<String,String> right : rights) {
				// Each entry is saved under the current employee number, and the last argument is
				// passed as null.
				datDocumentRightService.save(getEmployeeNum(),documentId, right.get("rightObjectId"),
						right.get("rightObjectType"),right.get("rightType"),null);
			}
			results.put("state", true);
		} catch (Exception e) {
			LOG.error("保存文档权限异常",e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		// Logged under the "docacl" category rather than the "docact" used by the other actions
		// here.
		writeLog(request,"docacl","保存文档的读写权限:documentId=" + documentId);
		return results;
	}
	/**
	 * 处理权限数据化
	 * @param documentId
	 * @param data
	 * @param rightType
	 * @param rightObjectType
	 * @return 权限列表
	 */
	public List<Map<String,String>> parseOrganizeData(String documentId,String data,String rightType,String rightObjectType){
		// Parses entries shaped "name(id);" and keeps only the id. Example: "Sales(d1);HR(d2);"
		// splits on ");" into "Sales(d1" and "HR(d2", then on "(" into ["Sales","d1"] and
		// ["HR","d2"], giving d1 and d2. An entry with no "(" or with more than one is dropped.
		// Blank or null input returns an empty list.
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		if(StringUtils.isNotBlank(data)) {
			String[] dataArray = data.split("\\);");
			for(String tmp : dataArray) {
				if(StringUtils.isNotBlank(tmp)) {
					String[] tmpArray = tmp.split("\\(");
					if(tmpArray.length == 2) {
						Map<String,String> map = new HashMap<String,String>();
						// Entries are expected to end in ");". Without it, as in "HR(d2)", the ")"
						// stays part of the id.
						map.put("rightObjectId", tmpArray[1]);
						map.put("rightType", rightType);
						map.put("rightObjectType",rightObjectType);
						map.put("documentId", documentId);
						result.add(map);
					}
				}
			}
			return result;
		}
		return result;
	}
	
	/**
	 * 后台管理员修改表单的数据
	 * @param request
	 * @return Map<String,Object>
	 */
	@RequestMapping(value = "/adminUpdateDocument", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> adminUpdateDocument(HttpServletRequest request){
		// Copies every request parameter into a map with one value per name, since getParameter
		// returns the first value. It then snapshots the document into history before applying the
		// values.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			@SuppressWarnings("unchecked")
			Enumeration<String> enu = request.getParameterNames();
			while (enu.hasMoreElements()) {
				String paraName = enu.nextElement();
				params.put(paraName, request.getParameter(paraName));
			}
			// A request without __docuid yields the string "null" here, because the null map value
			// is concatenated with "".
			String documentId = params.get("__docuid") + "";
			// The history save runs before setDocumentValue changes the document.
			datDocumentHisService.save(documentId, getEmployeeNum());
			datDocumentService.setDocumentValue(documentId, params);
			result.put("state", true);
		}catch(Exception e) {
			LOG.error("后台管理员修改表单数据异常",e);
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		writeLog(request,"后台管理员修改表单数据");
		return result;
	}
	
	/**
	 * 后台管理员恢复表单数据
	 * @param request
	 * @param histId
	 * @return Map<String,Object>
	 */
	@RequestMapping(value="/updateRecover",method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateRecover(HttpServletRequest request,String histId){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// The service works from histId alone; the current employee number is passed along
			// with it.
			datDocumentHisService.updateRecover(histId, getEmployeeNum());
			result.put("state", true);
		}catch(Exception ex) {
			LOG.error("后台管理员恢复表单体数据异常",ex);
			result.put("state", false);
			result.put("msg", ex.getMessage());
		}
		writeLog(request,"更新的表单体数据恢复到指定的版本记录");
		return result;
	}
	
	/**
	 * Files an action log entry under the "docact" category through the three-argument writeLog.
	 */
	public void writeLog(HttpServletRequest request,String logmsg) {
		this.writeLog(request, "docact", logmsg);
	}
	
	private void sendMqttMsg(String topicName,DatDocument retDatDoc,HttpServletRequest request) {
		// Only the two topics chosen by saveDocument are accepted. Anything else is logged and
		// nothing is sent, and a null document is likewise not sent.
		if(!"CreateService".equals(topicName) && !"UpdateService".equals(topicName)) {
			LOG.error("推送文档数据信息不支持的主题！topicName="+topicName);
			return ;
		}
		final JSONObject jsoDatDoc = new JSONObject();
		if(retDatDoc == null) {
			return ;
		}
		//document，documentId | *
		jsoDatDoc.put("documentId", retDatDoc.getDocumentId());
		jsoDatDoc.put("formName", retDatDoc.getFormName());
		jsoDatDoc.put("parentDocumentId", retDatDoc.getParentDocumentId());
		jsoDatDoc.put("createTime", retDatDoc.getCreateTime());
		jsoDatDoc.put("creator", retDatDoc.getCreator());
		jsoDatDoc.put("updateTime", retDatDoc.getUpdateTime());
		jsoDatDoc.put("updateBy", retDatDoc.getUpdateBy());
		jsoDatDoc.put("documentStatus", retDatDoc.getDocumentStatus());
		
		
		//root | *
		String xmldata = XmlDataUtils.toString(retDatDoc.getDocumentData());
		// The stored XML is converted with XML.toJSONObject, and only the object under its "root"
		// element is sent. putOpt skips the key when there is no such object.
		JSONObject jsoDocData = XML.toJSONObject(xmldata);
		jsoDatDoc.putOpt("root", jsoDocData.optJSONObject("root"));
		
		try {
			// Update messages list which parts a receiver should recheck. The list holds the same
			// three entries on every update, whatever actually changed.
			if("UpdateService".equals(topicName)) {
				//为了方便接收方查验变更项，这里通过一个属性项记录变更的字段名
				//type，[]，修改/更新 数据操作，表格/数据/权限/附件信息
				List<String> typelist = new ArrayList<String>(); 
				typelist.add("root");//代表数据字段发生变更
				typelist.add("acls");//代表人员角色组织机构的权限信息发生变更
				typelist.add("attachments");//代表附件信息发生变更
				jsoDatDoc.put("type", typelist);
			}
			
			
			//acls，{empId:[],depId:[],roleId:[]}
			List<DatDocumentRight> docrights = datDocumentRightService.getDocumentRights(retDatDoc.getDocumentId());
			// Rights are grouped by object type into the empId, depId and roleId lists. Entries
			// with a blank id or type, or a type other than role, employee or department, are left
			// out.
			List<String> roleIds = new ArrayList<String>();
			List<String> userIds = new ArrayList<String>();
			List<String> deptIds = new ArrayList<String>();
			for(DatDocumentRight right : docrights) {
				String objId = right.getRightObjectId();
				String objType = right.getRightObjectType();
				if(StringUtils.isNotBlank(objId) && StringUtils.isNotBlank(objType)) {
					switch(objType) {
						case "role":roleIds.add(objId);break;
						case "employee":userIds.add(objId);break;
						case "department":deptIds.add(objId);break;
						default:break;
					}
				}
			}
			Map<String,List<String>> acls = new HashMap<String,List<String>>();
			acls.put("empId", userIds);
			acls.put("depId", deptIds);
			acls.put("roleId", roleIds);
			jsoDatDoc.put("acls", acls);
			
			
			
			//attchments,[{fileId:xx,fileName:xxxx,filePath:xx,url:xxxxxx}]
			String ctxpath = request.getContextPath();
			ctxpath = ctxpath.endsWith("/") ? ctxpath : (ctxpath + "/");
			String basePath = request.getScheme()+ "://" + request.getServerName() + ":" + request.getServerPort() + ctxpath;
			
			List<DatDocAttachment> docfiles = datDocAttachmentService.getAttachmentByDocumentId(retDatDoc.getDocumentId());
			List<Map<String,String>> fileList = new ArrayList<Map<String,String>>();
			for(DatDocAttachment docatt : docfiles) {
				Map<String,String> fileMap = new HashMap<String,String>();
				fileMap.put("fileId", docatt.getAttachmentId());
				fileMap.put("fileName", StringUtils.isBlank(docatt.getAttachmentName()) ? "" : docatt.getAttachmentName());
				String filePath = docatt.getFilePath();
				// Backslashes in the stored path become "/", and a missing path or name is sent as
				// "".
				filePath = StringUtils.isBlank(filePath) ? "" : filePath.replace("\\", "/");
				fileMap.put("filePath", filePath);
				fileMap.put("url", basePath + "console/file/download.action?attachmentId="+docatt.getAttachmentId());
				fileList.add(fileMap);
			}
			jsoDatDoc.put("attachments", fileList);
			
		
			//使用MQTT消息队列传递类传输数据
			if(StringUtils.isNotBlank(topicName)) {
				Map<String, Object> mqParams = new HashMap<String,Object>();
				// A fresh random number is passed as clientId for each message, and the payload is
				// the whole document JSON.
				mqParams.put("clientId", Math.random());
				mqParams.put("topicName", topicName);
				MqttService.sendPubMessage(mqParams, jsoDatDoc.toString(), "aliveTime");
			}
		}
		catch(Exception ex){
			// Failures inside this block are only logged, so they do not change the outcome of the
			// save.
			LOG.error("MQTT推送文档数据时发生异常！",ex);
		}
	}
	//根据IDs将文档标记为删除状态
    @RequestMapping("/deleteStatus")
    @ResponseBody
    public Map<String,Object> deleteStatus(@RequestParam(value = "documentIds[]")List<String> documentIds){
        // Marks the documents given in the request parameter "documentIds[]" through
        // setDeleteStatus. Unlike deleteDocument, it writes no action log entry.
        Map<String,Object> results = new HashMap<String,Object>();
        try {
            datDocumentService.setDeleteStatus(documentIds);
            results.put("state", true);
        } catch (Exception e) {
            LOG.error("删除文档异常:",e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        return results;
    }
}
