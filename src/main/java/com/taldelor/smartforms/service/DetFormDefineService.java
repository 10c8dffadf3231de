/*
 * Manages form definitions that belong to an application: counting, paging, loading, creating,
 * updating, copying, deleting, exporting and importing them. Writes go through the inherited gdao.
 * After a write, templateEngineService regenerates the page files. A database view named
 * VIEW_<appName>_<formName> is rebuilt through OracleDdlSqlUtils and nativeSqlService,
 * detFormFieldService creates a table per field, and mqtt publishes a summary of the definition. A
 * definition must be saved before its fields are listed and its view is built, because fields are
 * looked up by form id. formTemplate and getRowData build an HTML grid from a JSON field array and
 * empty that array as they go.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.mq.service.MqttService;
import com.taldelor.smartforms.dao.DetFormDefineDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.taldelor.smartforms.utils.OracleDdlSqlUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetFormDefineService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(DetFormDefineService.class);

	@Autowired
	private DatApplicationService datApplicationService;
	@Autowired
	private DetFormDefineDao detFormDefineDao;
	@Autowired
	private TemplateEngineService templateEngineService;
	@Autowired
	private DetFormFieldService detFormFieldService;
	@Autowired
	private NativeSqlService nativeSqlService;
	@Autowired
	private DetFormBizPanelService detFormBizPanelService;
	@Autowired
	private DetFormDefineHistoryService detFormDefineHistoryService;
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private DatAppAclService datAppAclService;

	public long countAll() {
		long count = gdao.countAll(DetFormDefine.class);
		return count;
	}

	/**
	 * Returns 0 for a blank application id. Optional filters are lower-cased, trimmed and matched
	 * as substrings. Single quotes are doubled so the value stays inside the quoted HQL literal.
	 * It uses the same filters as the paged listAll, so the two can be paired for a paged grid.
	 */
	public long countAll(String datAppId, String name, String formTag) {
		if (StringUtils.isBlank(datAppId)) {
			return 0;
		}
		// The application is bound to the positional parameter of datApplication=? by an instance
		// that has only its id set.
		DatApplication datapp = new DatApplication();
		datapp.setAppId(datAppId);
		String hql = "from DetFormDefine where datApplication=?";
		if (StringUtils.isNotBlank(name)) {
			name = name.toLowerCase();
			// The name filter matches either formName or formTitle. For example, " Leave " becomes
			// "leave", giving the pattern '%leave%'.
			hql = hql + "  and (lower(formName) like '%" + name.trim().replace("'", "''") + "%' or lower(formTitle) like '%" + name.trim().replace("'", "''") + "%') ";
		}
		if (StringUtils.isNotBlank(formTag)) {
			formTag = formTag.toLowerCase();
			hql = hql + "  and lower(formTag) like '%" + formTag.trim().replace("'", "''") + "%'  ";
		}
		long count = gdao.count(hql, datapp);
		return count;
	}

	/**
	 * Returns null for a blank id; otherwise returns the DAO list, empty or not. Each form gets a
	 * derived view name: application HR and form LEAVE give VIEW_HR_LEAVE.
	 */
	public List<DetFormDefine> listAll(String datAppId) {
		if (StringUtils.isBlank(datAppId)) {
			return null;
		}
		List<DetFormDefine> formlist = detFormDefineDao.listAll(datAppId);
		if (!formlist.isEmpty()) {
			for (DetFormDefine formdef : formlist) {
				String formViewName = "VIEW_" + formdef.getDatApplication().getAppName() + "_" + formdef.getFormName();
				formdef.setFormSqlViewName(formViewName);
			}
			return formlist;
		} else {
			LOG.warn("没有找到表单！");
			return formlist;
		}

	}
	
	/**
	 * A paged variant that takes the same filters as countAll(datAppId, name, formTag), newest
	 * update first.
	 */
	public List<DetFormDefine> listAll(String datAppId, int page, int rows, String name, String formTag) {
		if (StringUtils.isBlank(datAppId)) {
			return null;
		}
		DatApplication datapp = new DatApplication();
		datapp.setAppId(datAppId);
		String hql = "from DetFormDefine where datApplication=?";
		if (StringUtils.isNotBlank(name)) {
			name = name.toLowerCase();
			hql = hql + "  and (lower(formName) like '%" + name.trim().replace("'", "''") + "%' or lower(formTitle) like '%" + name.trim().replace("'", "''") + "%') ";
		}
		if (StringUtils.isNotBlank(formTag)) {
			formTag = formTag.toLowerCase();
			hql = hql + "  and lower(formTag) like '%" + formTag.trim().replace("'", "''") + "%'  ";
		}
		hql = hql + "  order by updateTime desc";
		List<DetFormDefine> formlist = gdao.findByPage(hql,page,rows,datapp);
		if (!formlist.isEmpty()) {
			for (DetFormDefine formdef : formlist) {
				String formViewName = "VIEW_" + formdef.getDatApplication().getAppName() + "_" + formdef.getFormName();
				formdef.setFormSqlViewName(formViewName);
				// This replaces the loaded application with the stub that carries only the id. The
				// view name must therefore be built first, from the real application name.
				formdef.setDatApplication(datapp);
			}
			return formlist;
		} else {
			LOG.warn("没有找到表单！");
			return formlist;
		}
	}

	/**
	 * Returns null with a warning when the id is unknown; otherwise sets the derived view name
	 * from the loaded application.
	 */
	public DetFormDefine load(String formId) {
		DetFormDefine formdef = gdao.findById(DetFormDefine.class, formId);
		if (formdef == null) {
			LOG.warn("找不到表单定义对象！");
		} else {
			String formViewName = "VIEW_" + formdef.getDatApplication().getAppName() + "_" + formdef.getFormName();
			formdef.setFormSqlViewName(formViewName);
		}
		return formdef;
	}
	
	/**
	 * Names are unique per application, so this lookup drives the duplicate checks in create,
	 * update, copyForm, importFile and saveVuiForm. It returns null when nothing matches.
	 */
	public DetFormDefine loadByName(String appId, String formName) {
		DetFormDefine detform = detFormDefineDao.getFormByName(appId, formName);
		if (detform == null) {
			LOG.warn("找不到表单对象，应用库ID：" + appId + "，表单名称：" + formName);
		}
		return detform;
	}

	/**
	 * Creates a new definition and returns its generated id. The order is: duplicate check, save,
	 * publish, generate the pages, create the view, create the field tables.
	 */
	public String create(DetFormDefine formDef, ServletContext servletContext) throws Exception {
		DetFormDefine dbform = loadByName(formDef.getDatApplication().getAppId(), formDef.getFormName());
		if (dbform != null) {
			// The existing entity is detached from the Hibernate session before throwing, so the
			// lookup leaves nothing tracked in the session.
			gdao.getSession().evict(dbform);
			throw new SmartformsException("表单名称已存在！");
		}
		// Ids have the form "formid:" followed by a random UUID. Creation and update times share
		// one timestamp.
		String uid = "formid:" + UUID.randomUUID().toString();
		formDef.setFormId(uid);
		Timestamp ts = new Timestamp(new Date().getTime());
		formDef.setCreateTime(ts);
		formDef.setUpdateTime(ts);
		// The full application is reloaded because the incoming definition may carry only its id,
		// and the view name needs the application name.
		DatApplication datapp = datApplicationService.load(formDef.getDatApplication().getAppId());
		String formViewName = OracleDdlSqlUtils.getFormViewName(datapp.getAppName(), formDef.getFormName());
		formDef.setFormSqlViewName(formViewName);
		gdao.save(formDef);
		mqtt(formDef);//数据发送到mqtt
		// The loaded application is attached after saving so that the template engine sees the
		// application name.
		formDef.setDatApplication(datapp);
		// 合成页面文件
		templateEngineService.saveOrUpdate(formDef, servletContext);
		templateEngineService.createMuiJspFile(formDef, servletContext);

		// 创建表单的存储表
		List<DetFormField> fields = detFormFieldService.listAll(uid);
		String sql = OracleDdlSqlUtils.createFormViewSQL(formDef.getDatApplication().getAppName(), formDef.getFormName(), fields);
		nativeSqlService.execute(sql);
		
		for(DetFormField field : fields){
			detFormFieldService.createFormTable(field);
		}

		return uid;
	}

	/**
	 * Updates the definition with the same id. It fails if a different form in the same
	 * application already has the new name, compared by id ignoring case. It also fails unless
	 * isEditor accepts updateBy or that user holds manager rights on the application.
	 */
	public void update(DetFormDefine formDef, ServletContext servletContext) throws Exception {
		String formId = formDef.getFormId();
		String updateBy = formDef.getUpdateBy();
		DetFormDefine tmpForm = loadByName(formDef.getDatApplication().getAppId(), formDef.getFormName());
		if (tmpForm != null && !tmpForm.getFormId().equalsIgnoreCase(formId)) {
			gdao.getSession().evict(tmpForm);
			throw new Exception("表单对象已存在！");
		}
		DetFormDefine dbFormDef = gdao.findById(DetFormDefine.class, formId);
		if (dbFormDef != null) {
			if(!isEditor(dbFormDef.getFormEditor(), dbFormDef.getCreator(), updateBy)&&!datAppAclService.isManagerAcl(dbFormDef.getDatApplication().getAppId(), updateBy)){
				throw new Exception("您不是表单编辑者无权更新表单");
			}
			// History is written before the properties are overwritten, so it holds the previous
			// state.
			detFormDefineHistoryService.save(dbFormDef);//更新前先保存历史记录
			Timestamp ts = new Timestamp(new Date().getTime());
			// The old name is captured before the copy so that a rename can be detected below.
			String formName = dbFormDef.getFormName();
			// All properties except the listed ones are copied. Identity, creator, creation time,
			// owning application and child collections therefore stay as stored.
			BeanUtils.copyProperties(formDef, dbFormDef, new String[] { "formId", "creator", "createTime", "datApplication", "detFormFields", "detFormRightSets", "detFormBizPanel" });
			dbFormDef.setUpdateTime(ts);
			DatApplication datapp = datApplicationService.load(formDef.getDatApplication().getAppId());
			// The view name is set on the incoming object, which is the one handed to the template
			// engine.
			String formViewName = "VIEW_" + datapp.getAppName() + "_" + formDef.getFormName();
			formDef.setFormSqlViewName(formViewName);
			gdao.update(dbFormDef);
			mqtt(dbFormDef);
			formDef.setDatApplication(datapp);

			templateEngineService.saveOrUpdate(formDef, servletContext);
			templateEngineService.createMuiJspFile(formDef, servletContext);
			
			//表单名称变更时删除旧视图
			if (!(formDef.getFormName().equals(formName))) {
				List<String> sqlList = new ArrayList<String>();
				String sql = OracleDdlSqlUtils.removeViewSQL("VIEW_" + datapp.getAppName() + "_" + formName);
				sqlList.add(sql);
				if (!sqlList.isEmpty()) {
					nativeSqlService.execute(sqlList);
				}
			}

			// The view is rebuilt on every update from the fields currently stored, so it follows
			// the field definitions.
			List<DetFormField> fields = detFormFieldService.listAll(dbFormDef.getFormId());
			String sql = OracleDdlSqlUtils.createFormViewSQL(datapp.getAppName(), dbFormDef.getFormName(), fields);
			LOG.debug("创建SQL视图语句：" + sql);
			nativeSqlService.execute(sql);
			
			for(DetFormField field : fields){
				detFormFieldService.createFormTable(field);
			}
		} else {
			// An unknown id is only logged; nothing is written.
			LOG.warn("找不到表单对象，无法更新！表单ID：" + formId);
		}

	}
	/**
	 * Persists the entity as given. There is no permission check, page regeneration, view rebuild
	 * or MQTT message.
	 */
	public void update(DetFormDefine formDef) {
		gdao.update(formDef);
	}

	/**
	 * Every id is loaded and checked first, and the permission check throws before anything is
	 * removed. Deletion therefore happens only if every found form passes isEditor; no manager
	 * check applies here. Unknown ids are skipped. retmsg receives "name(id)" entries separated by
	 * a full-width comma.
	 */
	public void delete(String[] ids, StringBuilder retmsg, ServletContext servletContext,String deleteBy) throws Exception {
		List<DetFormDefine> formList = new ArrayList<DetFormDefine>();
		String delmsg = "";
		for (int i = 0; i < ids.length; i++) {
			DetFormDefine form = gdao.findById(DetFormDefine.class, ids[i]);
			
			if (form != null) {
				if(!isEditor(form.getFormEditor(), form.getCreator(), deleteBy)){
					throw new Exception("您不是表单编辑者无权删除表单");
				}
				formList.add(form);
				delmsg += form.getFormName() + "(" + form.getFormId() + ")";
				if (i < ids.length - 1) {
					delmsg += "，";
				}
			}
		}
		retmsg.append(delmsg);
		if (!formList.isEmpty()) {
			// Definitions are deleted first. Then, for each form, the view drop is queued and the
			// backing table is dropped if it exists.
			gdao.delete(formList);
			List<String> sqlList = new ArrayList<String>();
			for (int i = 0; i < formList.size(); i++) {
				DetFormDefine form = formList.get(i);
				String formViewName = "VIEW_" + form.getDatApplication().getAppName() + "_" + form.getFormName();
				String sql = OracleDdlSqlUtils.removeViewSQL(formViewName);
				sqlList.add(sql);
				
				// The table name is AF_<appName>_<formName> in upper case, because Oracle stores
				// unquoted identifiers in upper case in all_tables.
				String formTableName = "AF_" + form.getDatApplication().getAppName() + "_" + form.getFormName();
				formTableName = formTableName.toUpperCase();
				String tableExistSql = "select count(1) num from all_tables where TABLE_NAME = '" + formTableName + "'";
				List<Map<String,Number>> tableExist = gdao.executeJDBCSqlQuery(tableExistSql);
				// The alias num comes back from Oracle as the upper-case key NUM.
				int num = tableExist.get(0).get("NUM").intValue();
				if(num != 0){
					// A failed drop is logged and does not stop the remaining forms, views or file
					// deletions.
					try{
						gdao.executeJDBCSql("drop table " + formTableName);
					} catch(Exception e){
						LOG.error(e.getMessage(), e);
					}
				}
			}
			if (!sqlList.isEmpty()) {
				// All queued view drops run together after the table loop. The JSP files are
				// removed last.
				nativeSqlService.execute(sqlList);
			}
			templateEngineService.deleteJspFile(formList, servletContext);
			LOG.info("删除表单，已删除：" + delmsg);
		}
	}

	/**
	 * @Title formTemplate
	 * @Description 根据列数获取模板代码
	 * @param layout
	 * @param fields
	 * @return
	 * @throws Exception
	 *             String
	 */
	public String formTemplate(int layout, JSONArray fields) throws Exception {
		String template = "<style>\r\n" + " body{background: #F0F0F0;}\r\n" + ".fitem {float: left;padding-bottom: 3%;width:100%;display:block;}\r\n" + " \r\n"
				+ " .title{font-size:25px;padding-top: 1%;width: 100px;float: left; text-align: right; padding-right: 1%;}\r\n" + ".content{float:left;display:block;}\r\n" + ".row{margin-top: 2%;}\r\n"
				+ "</style> \r\n" + " <div class=\"container-fluid\">\r\n" + "  <div class=\"row-fluid\">\r\n";
		// layout is the number of columns on a 12-unit grid, so layout 0 throws
		// ArithmeticException. For example, layout 5 with 12 fields gives span 2 for the first
		// four columns and span 2+2=4 for the last. dataRow is 12/5=2 fields per column.
		int colums = 12 / layout;
		int columsPercent = 12 % layout;
		int dataRow = fields.size() / (layout);
		for (int i = 0; i < layout; i++) {
			// The last column takes its share and then drains whatever is left. With 5 columns and
			// 12 fields, the last column gets 4 fields.
			if (i == layout - 1) {
				template += " <div class=\"span" + (colums + columsPercent) + "\">\r\n";

				template += getRowData(dataRow, fields);
				// Each getRowData call removes the fields it renders from the array, which is what
				// ends this loop.
				while (fields.size() != 0) {
					template += getRowData(dataRow, fields);
				}

				template += "</div>\r\n";
			} else {
				template += "<div class=\"span" + colums + "\">\r\n";
				template += getRowData(dataRow, fields);
				template += "</div>\r\n    ";
			}
		}
		template += "</div>\r\n" + "</div>\r\n";
		return template;
	}

	/**
	 * @Title getRowData
	 * @Description 获取行数据
	 * @param dataRow
	 * @param fields
	 * @return
	 * @throws Exception
	 *             String
	 */
	public String getRowData(int dataRow, JSONArray fields) throws Exception {
		String data = "";
		if (fields.size() != 0) {
			// A positive dataRow smaller than the remaining count is kept; otherwise the rest of
			// the array is taken. For example, layout 3 with 2 fields gives dataRow 0, so the
			// first column renders both fields and the others stay empty.
			if (fields.size() > dataRow && dataRow != 0) {
			} else {
				dataRow = fields.size();
			}
			List<Object> listPage = fields.subList(0, dataRow);
			for (Object object : listPage) {
				JSONObject jsonObject = (JSONObject) object;
				Map<String, Object> tmp = new HashMap<String, Object>();
				tmp.put("id", jsonObject.get("id"));
				tmp.put("name", jsonObject.get("name"));
				tmp.put("cssstyle", jsonObject.get("cssstyle"));
				tmp.put("cssclass", jsonObject.get("cssclass"));
				tmp.put("value", jsonObject.get("value"));
				tmp.put("title", jsonObject.get("title"));
				tmp.put("type", jsonObject.get("type")); 
				tmp.put("extends",specialForTag(jsonObject.getString("type")));
				// Each field is rendered separately through the Form_template.ftl FreeMarker
				// template, using the attribute map built above.
				String frTmp = new FreeMarkUtil().getHtml("Form_template.ftl", tmp);
				data += frTmp;
			}
			// The rendered fields are removed from the caller's array. This changes the argument
			// and advances formTemplate to the next column.
			fields.subList(0, dataRow).clear();
			return data;
		} else {
			return data;
		}
	}

	/**
	 * Returns extra tag attributes only for checkbox, combobox and radio types; any other type,
	 * including null, gets an empty string.
	 */
	public String specialForTag(String type){
		String results="";
		if("checkbox".equals(type)||"combobox".equals(type)||"radio".equals(type))
			results="data=\"select role_Name text,role_Num value from ORG_ROLE \" \r\n" + 
					" staticvalue=\"1|默认值1,2|默认值2\"";
			
		return results;
	}

	public void writeDetFormDefineToFile(DetFormDefine detFormDefine, String basePath) throws Exception {
		FileUtil fileUtil = new FileUtil();
		// Flushing is switched to manual so that the changes made below for export are not written
		// back to the database.
		gdao.getSession().setHibernateFlushMode(org.hibernate.FlushMode.MANUAL); // 导出时改写的对象不写回数据库
		String filePath = basePath + File.separatorChar + detFormDefine.getFormName() + ".detFormDefine";
		// The application is replaced by a copy that holds only its name and title, so the
		// exported JSON carries no application id. Import resolves the application by name or by
		// the target id.
		DatApplication datApplication = new DatApplication();
		datApplication.setAppName(detFormDefine.getDatApplication().getAppName());
		datApplication.setAppTitle(detFormDefine.getDatApplication().getAppTitle());
		detFormDefine.setDatApplication(datApplication);
		List<DetFormField> detFormFields = detFormFieldService.listAll(detFormDefine.getFormId());
		for (DetFormField detFormField : detFormFields) {
			// The back-reference from each field to its form is cleared so the form and its fields
			// do not point at each other in the serialized graph. Right sets are dropped from the
			// export.
			detFormField.setDetFormDefine(null);
		}
		detFormDefine.setDetFormFields(new HashSet<DetFormField>(detFormFields));
		detFormDefine.setDetFormRightSets(null);
		String detFormDefineJson = JSON.toJSONString(detFormDefine);
		fileUtil.writeMessageToFile(filePath, detFormDefineJson);
	}

	/**
	 * Writes one <formName>.detFormDefine file per found id. Each file includes the form's
	 * business panels, which importFile re-creates. Unknown ids are skipped.
	 */
	public void exportFile(JSONArray detFormDefineIds, String basePath) throws Exception {
		for (Object detFormDefineId : detFormDefineIds) {
			DetFormDefine form = gdao.findById(DetFormDefine.class, detFormDefineId.toString());
			if (form != null) {
				List<DetFormBizPanel> detFormBizPanel = detFormBizPanelService.listAll(form.getFormId());
				form.setDetFormBizPanel(detFormBizPanel);
				writeDetFormDefineToFile(form, basePath);
			}
		}
	}

	public void exportJspFile(JSONArray detFormDefineIds, String downloadPath, String basePath) throws Exception {
		// The application of the first id is used for every form, so all ids are expected to
		// belong to it. The first id must resolve, because load returns null for an unknown id.
		DatApplication datapp = load(detFormDefineIds.getString(0)).getDatApplication();
		FileUtil.createDir(downloadPath + File.separatorChar + datapp.getAppName());
		// basePath is joined directly to "WEB-INF", so it must end with a separator.
		String templateMemuPath = basePath + "WEB-INF" + File.separator + "views" + File.separator + "console" + File.separator + "templates";
		for (Object detFormDefineId : detFormDefineIds) {
			DetFormDefine form = gdao.findById(DetFormDefine.class, detFormDefineId.toString());
			if (form != null) {
				FileUtil.copyFile(templateMemuPath + File.separator + datapp.getAppName() + File.separator + form.getFormName() + ".jsp",
						downloadPath + File.separatorChar + datapp.getAppName() + File.separator + form.getFormName() + ".jsp");

			}
		}
	}

	/**
	 * Each content is a JSON definition as written by writeDetFormDefineToFile. With appImport,
	 * the application is found by the name stored in the JSON; otherwise the appId argument is
	 * used. A missing application aborts the import with an exception.
	 */
	public void importFile(String appId,List<String> contents, String userName, String userId, ServletContext servletContext, boolean appImport) throws Exception {
		for (String content : contents) {
			DetFormDefine detFormDefine = (DetFormDefine) JSON.parseObject(content, DetFormDefine.class);
			DatApplication datApplication = null;
			if (appImport) {
				datApplication = datApplicationService.getDatApplicationByName(detFormDefine.getDatApplication().getAppName());
			} else {
				datApplication = datApplicationService.load(appId);
			}
			if (datApplication == null) {
				throw new Exception("应用库id:" + appId + "查询不到表单定义导入失败");
			} else {
				detFormDefine.setDatApplication(datApplication);

				// The import gets a fresh id and timestamps, the importing user becomes creator
				// and updater, and the editor list is cleared.
				String uid = "formid:" + UUID.randomUUID().toString();
				detFormDefine.setFormId(uid);
				Timestamp ts = new Timestamp(new Date().getTime());
				detFormDefine.setCreateTime(ts);
				detFormDefine.setUpdateTime(ts);
				detFormDefine.setCreator(userId);
				detFormDefine.setCreatorName(userName);
				detFormDefine.setUpdateBy(userId);
				detFormDefine.setUpdateByName(userName);
				detFormDefine.setFormEditor(null);
				// The panels are captured from the parsed object here and re-pointed below to
				// whichever form id ends up being used.
				List<DetFormBizPanel> detFormBizPanels = detFormDefine.getDetFormBizPanel();
				DetFormDefine dbform = loadByName(datApplication.getAppId(), detFormDefine.getFormName());
				String formViewName = OracleDdlSqlUtils.getFormViewName(datApplication.getAppName(), detFormDefine.getFormName());
				detFormDefine.setFormSqlViewName(formViewName);
				if (dbform == null) {
					gdao.save(detFormDefine);
				} else {
					// A same-named existing form is overwritten in place; its id, creator,
					// creation time, fields and editors are kept. The imported object then takes
					// that id, so the fields, view and panels attach to the existing form.
					BeanUtils.copyProperties(detFormDefine, dbform, new String[] { "creator", "creatorName", "createTime", "detFormFields", "formId", "formEditor" });
					gdao.update(dbform);
					detFormDefine.setFormId(dbform.getFormId());
				}
				detFormFieldService.saveOrUpdateDetFormField(detFormDefine, userId,appId);
				templateEngineService.saveOrUpdate(detFormDefine, servletContext);
				List<DetFormField> fields = detFormFieldService.listAll(detFormDefine.getFormId());
				String sql = OracleDdlSqlUtils.createFormViewSQL(datApplication.getAppName(), detFormDefine.getFormName(), fields);
				LOG.debug("创建SQL视图语句：" + sql);
				// This path runs the view DDL through gdao.executeJDBCSql rather than
				// nativeSqlService.
				gdao.executeJDBCSql(sql);
				if ( detFormBizPanels != null && !detFormBizPanels.isEmpty()) {
					for(DetFormBizPanel detFormBizPanel:detFormBizPanels){
						detFormBizPanel.setFormId(detFormDefine.getFormId());
						detFormBizPanel.setAppId(detFormDefine.getDatApplication().getAppId());
						detFormBizPanel.setCreator(userId);
						detFormBizPanel.setUpdateBy(userId);
						// Panels are re-pointed to the resolved form and application and written
						// through updateByName.
						detFormBizPanelService.updateByName(detFormBizPanel);
					}
				}
			}

		}

	}

	/**
	 * Copies a form under a new name and title in the same application and returns the new id. The
	 * copy includes its fields, business panels, pages, view and field tables. An unknown source
	 * id or an existing target name throws.
	 */
	public String copyForm(String creatorId, String formName, String formTitle, String formId, ServletContext servletContext) throws Exception {
		DetFormDefine dbFormDef = gdao.findById(DetFormDefine.class, formId);
		if (dbFormDef != null) {
			DetFormDefine dbform = loadByName(dbFormDef.getDatApplication().getAppId(), formName);
			if (dbform != null) {
				gdao.getSession().evict(dbform);
				throw new Exception("表单对象已存在！");
			}
			DetFormDefine formDef = new DetFormDefine();
			// Fields and right sets are not copied here; the fields are re-created below as new
			// rows.
			BeanUtils.copyProperties(dbFormDef, formDef, "detFormFields", "detFormRightSets");
			String uid = "formid:" + UUID.randomUUID().toString();
			formDef.setFormId(uid);
			Timestamp ts = new Timestamp(new Date().getTime());
			formDef.setCreateTime(ts);
			formDef.setUpdateTime(ts);
			formDef.setCreator(creatorId);
			formDef.setUpdateBy(creatorId);
			formDef.setFormName(formName);
			formDef.setFormTitle(formTitle);
			String formViewName = OracleDdlSqlUtils.getFormViewName(formDef.getDatApplication().getAppName(), formDef.getFormName());
			formDef.setFormSqlViewName(formViewName);
			// 拷贝表单对象时需要加入到数据库
			gdao.save(formDef);
			// The flush writes the new definition row before the dependent field and panel rows
			// and the template pages are created.
			gdao.getSession().flush();

			templateEngineService.saveOrUpdate(formDef, servletContext);
			// 拷贝表单定义字段，并加入到数据库
			List<DetFormField> sourcefields = detFormFieldService.listAll(dbFormDef.getFormId());
			for (DetFormField detFormField : sourcefields) {
				DetFormField tmp = new DetFormField();
				BeanUtils.copyProperties(detFormField, tmp);
				tmp.setDetFormDefine(formDef);
				// Each field copy points at the new form and is created through the field service
				// under the copier's id.
				detFormFieldService.create(tmp, creatorId,formDef.getDatApplication().getAppId());
			}
			
			List<DetFormBizPanel> detFormBizPanels=detFormBizPanelService.listAll(dbFormDef.getFormId());
			for(DetFormBizPanel detFormBizPanel:detFormBizPanels){
				DetFormBizPanel tmp = new DetFormBizPanel();
				BeanUtils.copyProperties(detFormBizPanel, tmp);
				tmp.setFormId(uid);
				tmp.setCreator(creatorId);
				tmp.setUpdateBy(creatorId);
				detFormBizPanelService.create(tmp);
			}
			
			// 创建表单的存储表
			String sql = OracleDdlSqlUtils.createFormViewSQL(formDef.getDatApplication().getAppName(), formDef.getFormName(), sourcefields);
			nativeSqlService.execute(sql);
			
			for(DetFormField field : sourcefields){
				detFormFieldService.createFormTable(field);
			}
			return uid;
		} else {
			throw new Exception("拷贝源表单不存在");
		}
	}

	/**
	 * 表单定义更新数据发送到mqtt
	 * 
	 * @param formDef
	 *            表单信息
	 */
	public void mqtt(DetFormDefine formDef) {
		// Everything runs inside the try, so a failed message is only logged and never fails the
		// save that called it.
		try {
			// Dates are sent at day precision. createTime must be non-null, or format throws and
			// the message is only logged.
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Map<String, Object> params = new HashMap<>();
			params.put("clientId", UUID.randomUUID());
			params.put("topicName", "CodeSearchCreateService");
			JSONObject messages = new JSONObject();
			messages.put("type", "form");
			messages.put("appId", formDef.getDatApplication().getAppId());
			messages.put("formId", formDef.getFormId());
			messages.put("appName", formDef.getDatApplication().getAppName());
			messages.put("createTime", sdf.format(formDef.getCreateTime()));
			messages.put("updateTime", sdf.format(formDef.getUpdateTime()));
			messages.put("formName", formDef.getFormName());
			// The form content is sent as the code field of the message.
			messages.put("code", formDef.getFormContent());
			MqttService.sendPubMessage(params, messages.toJSONString(), "aliveTime");
		} catch (Exception e) {
			LOG.error("表单修数据更新到mqtt异常", e);
		}

	}
	
	/**
	 * Splits on ");" and keeps the text after the last "(". For example, "Alice(alice);bob" yields
	 * the accounts alice and bob. Each account found gets its nickname followed by ";". Unknown
	 * accounts are skipped.
	 */
	public String parseEmpToNickName(String empData){
		String empNames= "";
		String[] processOwners = empData.split("\\);");
		for(String emp:processOwners){
       		//格式为 姓名(账号) 或者 账号
       		emp = emp.substring(emp.lastIndexOf("(") + 1, emp.length());
           	OrgEmployee employee = orgEmployeeService.getUser(emp);
           	if(employee!=null){
           		empNames+=employee.getNickName()+";";
           	}
           }
		return empNames;
	}
	
	/**
	 * 保存和定义表单
	 * @param formDef
	 * @return
	 */
	public String saveVuiForm(DetFormDefine formDef)
			throws SmartformsException {
		// Performs an upsert: a blank id means a new form with a generated id. A given id that is
		// not found is saved as a new form under that id.
		String formId = formDef.getFormId();
		if (StringUtils.isBlank(formId)) {
			formId = "formid:" + UUID.randomUUID().toString();
		}
		formDef.setFormId(formId);
		DetFormDefine dbformDef = loadByName(formDef.getDatApplication()
				.getAppId(), formDef.getFormName());
		if (dbformDef != null) {
			// The entity found by name is detached before comparing ids. A name owned by a
			// different form id, compared ignoring case, is rejected.
			gdao.getSession().evict(dbformDef);
			if (!formId.equalsIgnoreCase(dbformDef.getFormId())) {
				throw new SmartformsException("表单名称已存在！");
			}
		}
		DatApplication datapp = datApplicationService.load(formDef
				.getDatApplication().getAppId());
		String formViewName = OracleDdlSqlUtils.getFormViewName(datapp
				.getAppName(), formDef.getFormName());
		formDef.setFormSqlViewName(formViewName);
		formDef.setDatApplication(datapp);
		Timestamp tsnow = new Timestamp(System.currentTimeMillis());
		dbformDef = gdao.findById(DetFormDefine.class, formId);
		if (dbformDef != null) {
			String oldFormName = dbformDef.getFormName();
			// This copy keeps the same stored fields as update(formDef, servletContext). Unlike
			// that method, it checks no permissions and writes no history.
			BeanUtils.copyProperties(formDef, dbformDef, new String[] {
					"formId", "creator", "createTime", "datApplication",
					"detFormFields", "detFormRightSets", "detFormBizPanel" });
			dbformDef.setUpdateTime(tsnow);
			gdao.update(dbformDef);
			mqtt(dbformDef);//数据发送到mqtt
			// 表单名称变更时删除旧视图
			if (oldFormName != null && !oldFormName.equalsIgnoreCase(formDef.getFormName())) {
				List<String> sqlList = new ArrayList<String>();
				String sql = OracleDdlSqlUtils.removeViewSQL(OracleDdlSqlUtils.getFormViewName(datapp.getAppName(), oldFormName));
				sqlList.add(sql);
				if (!sqlList.isEmpty()) {
					nativeSqlService.execute(sqlList);
				}
			}
			List<DetFormField> fields = detFormFieldService.listAll(dbformDef
					.getFormId());
			String sql = OracleDdlSqlUtils.createFormViewSQL(datapp.getAppName(),
					dbformDef.getFormName(), fields);
			LOG.debug("创建SQL视图语句：" + sql);
			nativeSqlService.execute(sql);
		} else {
			// In the new-form branch only the view is created; no per-field tables are created
			// here.
			formDef.setCreateTime(tsnow);
			formDef.setUpdateTime(tsnow);
			gdao.save(formDef);
			mqtt(formDef);//数据发送到mqtt
			List<DetFormField> fields = detFormFieldService.listAll(formId);
			String sql = OracleDdlSqlUtils.createFormViewSQL(formDef
					.getDatApplication().getAppName(), formDef.getFormName(),
					fields);
			nativeSqlService.execute(sql);
		}
		return formId;
	}
}
