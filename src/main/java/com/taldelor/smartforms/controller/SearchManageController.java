/*
 * Manages full-text search indexes. Each index record (DatSearchSystem) is stored in the database
 * and mirrored by an index created through SearchIndexUtils. Bindings (DatSearchForm) tie an index
 * to one application and a comma-separated list of its form names. Listing adds each index's live
 * document count, and binding or unbinding forms triggers a rebuild of that index. A rebuild
 * deletes the index, then for each binding runs addIndexDocs, which sends each bound form's
 * documents (fields, XML data, table rows and access lists) as one bulk request, on single-thread
 * executors after the request returns.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatDocumentRight;
import com.taldelor.smartforms.entity.DatSearchForm;
import com.taldelor.smartforms.entity.DatSearchSystem;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DatTableRowService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.SearchManageService;
import com.taldelor.smartforms.utils.SearchIndexUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 
 * 文档索引相关操作控制类
 * 
 */

@Controller
@RequestMapping(value = "/console/searchManage")
public class SearchManageController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SearchManageController.class);

	@Autowired
	private SearchManageService searchManageService;
	
	@Autowired
	private DatApplicationService datApplicationService;
	
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	@Autowired
	private DetFormDefineService detFormDefineService;
	
	@Autowired 
	private DatDocumentService datDocumentService;
	
	@Autowired 
	private DatDocumentRightService datDocumentRightService;
	
	@Autowired 
	private DatTableRowService datTableRowService;

	@RequestMapping(value = "/index")
	public ModelAndView index() {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/console/searchManage/index");

		return modelAndView;
	}
	
	@RequestMapping(value = "/shows")
	@ResponseBody
	public Map<String, Object> shows(Integer page, Integer rows, String describe) {

		Map<String, Object> show = searchManageService.shows(page, rows, describe);
		List<DatSearchSystem> datSearchSystems = (List<DatSearchSystem>) show.get("rows");
		// One index-state snapshot serves every row: each docsNum is read from
		// primaries.docs.count under the row's index name, or "0" when the snapshot has no entry
		// for that name.
		JSONObject indexState = SearchIndexUtils.getIndexState();
		for (int i = 0; i < datSearchSystems.size(); i++) {
			/*查询索引表数量*/
			String docsNum = indexState.getJSONObject(datSearchSystems.get(i).getIndexs()) == null ?"0":indexState.getJSONObject(datSearchSystems.get(i).getIndexs()).getJSONObject("primaries").getJSONObject("docs").getString("count");
			datSearchSystems.get(i).setDocsNum(docsNum);
		}
		show.put("rows", datSearchSystems);

		return show;
	}

	@RequestMapping(value = "/saveOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(String indexs,String searchId,String indexName,String indexDescribe,String indexDisable) {

		Map<String, Object> map = new HashMap<>();
		
		// The current user name is read from the Shiro session attribute "_currUserName" and
		// recorded as creator and updater.
		String uname = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName");
		// A blank searchId means create; otherwise the record with that id is updated.
		if (StringUtils.isBlank(searchId)) {
			/*判断索引名是否存在*/
			if(searchManageService.isExist(indexs)){
				/*判断索引名中是否含有小写字母或数字*/
				Pattern p = Pattern.compile("[a-z0-9]");
				// Creation goes on only when isExist returns true; the pattern then rejects a name
				// with no lowercase letter or digit at all, e.g. "ABC", while "Abc" passes because
				// find() needs just one match.
				Matcher m = p.matcher(indexs);
				if(!m.find()){
					map.put("success", false);
					map.put("msg", "索引只能是以小写字母的字符串");
					return map;
				}
				
				// The id is "search:" plus a random UUID, and create and update times are both set
				// to now.
				DatSearchSystem search = new DatSearchSystem();
				search.setSearchId("search:" + UUID.randomUUID());
				search.setCreator(uname);
				search.setUpdateBy(uname);
				search.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				search.setCreateTime(new Timestamp(System.currentTimeMillis()));
				search.setDescribe(indexDescribe);
				search.setDisable(indexDisable);
				search.setIndexs(indexs);
				search.setName(indexName);
				/*创建倒排索引*/
				HttpReturnStatus httpStatus = SearchIndexUtils.createIndex(indexs);
				// The record is saved only after the index is created: a reply without a "status"
				// field counts as success, otherwise the reason inside its "error" object becomes
				// the message and nothing is saved.
				JSONObject msg = JSONObject.parseObject(httpStatus.getMsg());
				if(msg.getString("status") == null){
					searchManageService.save(search);
					map.put("success", true);
					map.put("msg", "保存成功");
				}else{			
					map.put("success", false);
					map.put("msg", JSONObject.parseObject(msg.getString("error")).get("reason"));
				}
			}else{
				// isExist returning false is reported as the index name already being taken.
				map.put("success", false);
				map.put("msg", "索引已存在");
			}
		}else {
			DatSearchSystem search = searchManageService.findById(searchId);
			// A record whose id is empty is reported as not existing.
			if(!StringUtils.isEmpty(search.getSearchId())) {
				/*修改时，需要比对原始值和要保存的值，如果值不相同再判断是否在数据库存在，若存在返回失败*/
				if (!search.getIndexs().equals(indexs) && !searchManageService.isExist(indexs)) {
					map.put("success", false);
					map.put("msg", "索引已存在");
				} else {
					// Only description, name, disable flag and updater fields change; the stored
					// index name is kept even when a different indexs value passes the check
					// above.
					search.setDescribe(indexDescribe);
					search.setName(indexName);
					search.setDisable(indexDisable);
					search.setUpdateBy(uname);
					search.setUpdateTime(new Timestamp(System.currentTimeMillis()));
					searchManageService.update(search);
					map.put("success", true);
					map.put("msg", "更新成功");
				}
			}else {
				map.put("success", false);
				map.put("msg", "索引不存在");
			}
			
		}
		return map;
	}

	@RequestMapping(value = "/delete")
	@ResponseBody
	public Map<String, Object> delete(@RequestParam("searchIds[]") List<String> searchIds) {

		Map<String, Object> results = new HashMap<String, Object>();
		// Deletion is handed to the service and success is reported without checking any result.
		searchManageService.delete(searchIds);
		results.put("success", true);
		return results;
	}
	
	@RequestMapping(value = "/setAppId")
	public ModelAndView setAppId(String searchId,String index) {
		// Carries the chosen index id and name into the binding page.
		ModelAndView mav = new ModelAndView();
		mav.addObject("searchId", searchId);
		mav.addObject("indexs", index);
		mav.setViewName("/console/searchManage/app/index");
		return mav;
	}
	
	/**
	 * 应用库列表树
	 * 
	 * @return
	 */
	@RequestMapping(value = "/orgAppTree")
	@ResponseBody 
	public List<Map<String, Object>> orgAppTree() {
		// Builds a two-level tree: a root with id "0" whose children are one node per application
		// (id appId, text appTitle), each with url "children" and an empty state.
		List<DatApplication> datappList = datApplicationService.listAll();
		List<Map<String, Object>> results = new ArrayList<>();
		List<Map<String, Object>> root = new ArrayList<>();
		for (DatApplication app : datappList) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", app.getAppId());
			map.put("text", app.getAppTitle());
			map.put("url", "children");
			map.put("state", "");
			results.add(map);
		}
		
		final Map<String, Object> rootMap = new HashMap<String, Object>();
		rootMap.put("id", "0");
		rootMap.put("text", "应用库列表");
		rootMap.put("children", results);
		root.add(rootMap);
		return root;
	}
	
	/**
	 * 获取应用库表单列表
	 * @param datappid 应用库ID
	 * @param page
	 * @param rows
	 * @param name
	 * @param formTag
	 * @param searchId
	 * @return
	 */
	@RequestMapping(value = "/getforms/{datappid}")
	@ResponseBody
	public Map<String, Object> getAllForm(@PathVariable String datappid, 
			Integer page, Integer rows, String name, String formTag,String searchId) {
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		List<DetFormDefine> formList = new ArrayList<>();
		// The total comes from countAll with the same filters; forms are paged only when page and
		// rows are both given, else every form of the application is listed, and nothing is
		// fetched when the count is zero.
		long ttlCount = detFormDefineService.countAll(datappid, name, formTag);
		if (ttlCount > 0) {
			if (page != null && rows != null)
				formList = detFormDefineService.listAll(datappid, page,
						rows, name, formTag);
			else
				formList = detFormDefineService.listAll(datappid);
		}
		List<DetFormDefine> dataList = new ArrayList<>();
		// The binding for this index and application, if any, marks which forms are already bound.
		DatSearchForm datSearchForm = searchManageService.findByAppIdAndSearchId(searchId,datappid);
		for (DetFormDefine tmpForm : formList) {
			DetFormDefine formData = new DetFormDefine();
			// The copy leaves out the bulky content fields, so formContent is free to carry the
			// bound flag.
			BeanUtils.copyProperties(tmpForm, formData,new String[] { "formContent", "htmlHead", "importPack", "refScript" });
			if(datSearchForm!=null){
			   /*已绑定的表单名以逗号分隔，逐个比对表单名*/
			   List<String> boundForms = new ArrayList<>();
			   // Names are stored as "a, b" (see binding), so each part is trimmed before
			   // comparing; a bound form gets "1", others "0", and with no binding the field stays
			   // null.
			   for (String boundName : datSearchForm.getFormName().split(",")) {
				   boundForms.add(boundName.trim());
			   }
			   if(boundForms.contains(tmpForm.getFormName())){
				   formData.setFormContent("1");
			   }else{
				   formData.setFormContent("0");
			   }
			}
			/** 根据创建者id查找创建者，并添加到创建者名称字段 */
			String creator = tmpForm.getCreator();
			// Creator and updater ids are resolved to employee names; blank or unknown ids leave
			// the name unset.
			if (!StringUtils.isBlank(creator)) {
				OrgEmployee emp = orgEmployeeService.getUser(creator);
				if (emp != null) {
					formData.setCreatorName(emp.getEmpName());
				}
			}
			/** 根据最后编辑者id查找最后编辑名，并添加到最后编辑名字段 */
			String updBy = tmpForm.getUpdateBy();
			if (!StringUtils.isBlank(updBy)) {
				OrgEmployee emp = orgEmployeeService.getUser(updBy);
				if (emp != null) {
					formData.setUpdateByName(emp.getEmpName());
				}
			}
			dataList.add(formData);
		}
		retDataMap.put("total", ttlCount);
		retDataMap.put("rows", dataList);
		return retDataMap;
	}
	
	/**
	 * 跳转到数据视图
	 * @return
	 */
	@RequestMapping("/form/dataView")
	public ModelAndView dataView(String appid,String searchId,String index){
		ModelAndView model = new ModelAndView("/console/searchManage/app/dataGrid");
		model.addObject("appid",appid);
		model.addObject("searchId",searchId);
		model.addObject("index",index);
		return model;		
	}
	
	/**
	 * 保存全文检索中间表的应用库，表单关联数据
	 */
	@RequestMapping(value = "/binding")
	@ResponseBody
	public Map<String, Object> binding(@RequestParam("formName[]") List<String> formName,String appId,String searchId,String index) {
		// An empty selection arrives as the single marker "##_isEmptyList", so formName must hold
		// at least one element because get(0) is read first.
		Map<String, Object> map = new HashMap<>();
		/*未选择任何表单时，前端传入 ##_isEmptyList 标记，表示解绑*/
		if (!(formName.get(0).equals("##_isEmptyList"))){

			//判断全文检索表和应用库名，是否已存在
			if(!searchManageService.isExistSearhForm(searchId,appId)){
				// When isExistSearhForm returns false, the existing binding is loaded and updated;
				// when true, a new one is created with id "searchform:" plus a UUID.
				DatSearchForm datSearchForm = searchManageService.findByAppIdAndSearchId(searchId,appId);
				datSearchForm.setAppId(appId);
				datSearchForm.setSearchId(searchId);
				// List.toString gives "[a, b]"; stripping the brackets stores "a, b", which is why
				// readers split on commas and trim.
				datSearchForm.setFormName(formName.toString().replaceAll("[\\[\\]]",""));
				searchManageService.updateSearchFrom(datSearchForm);
				map.put("success", true);
				map.put("msg", "更新成功");
			}else{
				DatSearchForm datSearchForm = new DatSearchForm();
				datSearchForm.setSearchFormId("searchform:" + UUID.randomUUID());
				datSearchForm.setAppId(appId);
				datSearchForm.setSearchId(searchId);
				datSearchForm.setFormName(formName.toString().replaceAll("[\\[\\]]",""));
				searchManageService.saveSearchFrom(datSearchForm);
				map.put("success", true);
				map.put("msg", "保存成功");
			}
			/*更新索引*/
			ExecutorService executors = Executors.newFixedThreadPool(1);
	    	// The rebuild runs on a one-thread pool so the response does not wait; shutdown lets
	    	// the queued task finish and then releases the thread.
	    	CompletableFuture.supplyAsync( () -> rebuildIndexDocs(searchId),executors);
	    	executors.shutdown();
		}else{
			/*删除索引里的文档*/
			removeIndexDocs(searchId,appId,index);
			/*删除全文索引关联表记录*/
			searchManageService.delectByAppId(appId,searchId);
			/*更新索引*/
			ExecutorService executors = Executors.newFixedThreadPool(1);
			// Documents are removed before the binding record is deleted, since removeIndexDocs
			// reads the form names from that record; the rebuild then re-adds documents from the
			// bindings that remain.
			CompletableFuture.supplyAsync( () -> rebuildIndexDocs(searchId),executors);
	    	executors.shutdown();
	    	map.put("success", true);
	        map.put("msg", "解绑成功");
		}
		
		return map;
	}
	
	@RequestMapping(value = "/rebuild")
	@ResponseBody
	public Map<String, Object> rebuildIndexDocs(@RequestParam("searchIds[]") List<String> searchIds) {

		Map<String, Object> map = new HashMap<>();
		try {
			/*1.删除该索引下的所有东西*/
			for(int i = 0;i< searchIds.size();i++){
				// Each id gets its own one-thread pool, so rebuilds of different indexes run in
				// parallel; success is reported once all are scheduled, before any finishes.
				String searchId = searchIds.get(i);

				ExecutorService executors = Executors.newFixedThreadPool(1);
	    		CompletableFuture.supplyAsync( () -> rebuildIndexDocs(searchId),executors);
	    		executors.shutdown();
			}
			
			map.put("success", true);
			map.put("msg", "构建成功");
		} catch (Exception e) {
			LOGGER.error("重构索引失败", e);
			map.put("success", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}
	
	/**
	 * Deletes the whole index, then schedules one addIndexDocs task per binding, each on its own
	 * thread, and returns null at once; e.g. two bound applications give two parallel bulk loads
	 * into the same index.
	 */
	public String rebuildIndexDocs(String searchId){
		
		DatSearchSystem search = searchManageService.findById(searchId);
		SearchIndexUtils.deleteIndex(search.getIndexs());
		/*2.获取索引对应的应用库绑定记录,遍历所有的应用库并添加到对应的索引*/
		List<DatSearchForm> datSearchForms = searchManageService.findBySearchId(searchId);
		for(int j = 0 ;j<datSearchForms.size();j++){
			DatSearchForm datSearchForm = datSearchForms.get(j);
			ExecutorService executors = Executors.newFixedThreadPool(1);
			CompletableFuture.supplyAsync( () -> addIndexDocs(searchId,datSearchForm.getAppId(),search.getIndexs()),executors);
        	executors.shutdown();
		}
		return null;
	}
	
	/*删除索引文档*/
	private Object removeIndexDocs(String searchId,String appId,String index){
		// Expects a binding for this index and application; each comma-separated form name is
		// trimmed and that form's documents are removed from the index.
		DatSearchForm datSearchForm = searchManageService.findByAppIdAndSearchId(searchId,appId);
		
		String[] stringArr = datSearchForm.getFormName().split(",");
        List<String> formnames = Arrays.asList(stringArr);
		for(int k = 0;k<formnames.size();k++){
			SearchIndexUtils.removeIndexDocs(index, formnames.get(k).trim());
		}
		return null;
	}

	/*批量添加文档*/
	public String addIndexDocs(String searchId,String appId,String index){
		
		// Documents are gathered per bound form, and each form sends its own bulk request under
		// its form name.
		DatSearchForm datSearchForm = searchManageService.findByAppIdAndSearchId(searchId,appId);
		String[] stringArr = datSearchForm.getFormName().split(",");
        List<String> formnames = Arrays.asList(stringArr);
		for(int k = 0;k<formnames.size();k++){
			
			/*遍历表单列表,通过表单名查找到所有的文档*/
			List<DatDocument> datDocuments = datDocumentService.getDocumentByAppIdAndFormName(appId,formnames.get(k).trim());
 			// datas collects newline-delimited bulk lines: an action line naming the document id,
 			// then the document JSON, each ending in \r\n.
 			String datas = "";
			/*遍历文档查找对应的表格详细数据*/
			Map<String,Object> acl = new HashMap<>();
			List<String> empId = new ArrayList<>();
			List<String> roleId = new ArrayList<>();
			List<String> depId = new ArrayList<>();
			for(DatDocument datDocument : datDocuments){
				datDocument.setDatApplication(null);
				// The base of each indexed entry is the document's toString output parsed as JSON.
				JSONObject jsonObject = JSONObject.parseObject(datDocument.toString());
				String xmldata = XmlDataUtils.toString(datDocument.getDocumentData());
				// The XML documentData is converted to JSON, and its "root" element is stored
				// under "root".
				org.json.JSONObject jsoDocData = XML.toJSONObject(xmldata);
				jsonObject.put("root", JSONObject.parse(jsoDocData.get("root").toString()));
				/*获取文档中的表格数据*/
        		Map<String, Object> tableRows = datTableRowService.getDatas(datDocument.getDocumentId());
        		jsonObject.put("tableRows", tableRows);

				/*获取文档的acls信息*/
				empId = new ArrayList<>();
				roleId = new ArrayList<>();
				depId = new ArrayList<>();
				List<DatDocumentRight> acls = datDocumentRightService.getDocumentRights(jsonObject.getString("documentId"));
			    // Rights of type "employee" go to empId, "department" to depId, and any other type
			    // to roleId.
			    for(int i = 0;i<acls.size();i++){
			    	if(acls.get(i).getRightObjectType().equals("employee")){
			    		empId.add(acls.get(i).getRightObjectId());
			    	}else if(acls.get(i).getRightObjectType().equals("department")){
			    		depId.add(acls.get(i).getRightObjectId());
			    	}else{
			    		roleId.add(acls.get(i).getRightObjectId());
			    	}	
			    }
				acl.put("empId",empId);
				acl.put("depId",depId);
				acl.put("roleId",roleId);
				jsonObject.put("acls",acl);
			    
			    /*组装参数*/
       			datas = datas + "{ \"index\": { \"_id\": \"" + datDocument.getDocumentId() + "\" }}\r\n";
       			datas = datas + jsonObject + "\r\n";
				
			}
			
			 // A form with no documents leaves datas as the initial literal, so no request is sent
			 // for it.
			 if(datas != ""){
			     SearchIndexUtils.addIndexDocs(index, formnames.get(k).trim(), datas);
			 }
		}
		
		
		return null;
	}
		
}
