/*
 * Manages shared subform definitions stored through the inherited gdao: paged listing with
 * employee names filled in, create, update and delete guarded by a unique subform name and an
 * editor check, JSON export and import, and copying of generated JSP pages. Create, update and
 * import each end by asking templateEngineService to write the subform's page. Create and update
 * first publish an MQTT message describing the saved record. Update snapshots the stored record
 * into history before overwriting it.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.mq.service.MqttService;
import com.taldelor.smartforms.entity.DetShareSubformDefine;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
public class DetShareSubformDefineService extends BaseDataService {

	private static final Logger LOG = LoggerFactory
			.getLogger(DetSubformDefineService.class);

	@Autowired
	private TemplateEngineService templateEngineService;

	@Autowired
	private DetFormDefineService detFormDefineService;

	@Autowired
	private DetShareSubformDefineHistoryService detShareSubformDefineHistoryService;

	/**
	 * listAll uses this as "total", so paging controls see the count of every stored definition
	 * rather than the size of one page.
	 */
	public long countAll() {
		long count = this.gdao.countAll(DetShareSubformDefine.class);
		return count;
	}

	/**
	 * Fetches one page ordered by subformName descending, then looks up the creator and updater
	 * employees by id and sets their nick names, leaving a name unset when no employee matches.
	 */
	public Map<String, Object> listAll(int page, int rows) {
		List<DetShareSubformDefine> formlist = gdao.findByPage(
				"from DetShareSubformDefine order by subformName desc ", page,
				rows);
		for (DetShareSubformDefine detShareSubformDefine : formlist) {
			String creator = detShareSubformDefine.getCreator();
			String updateBy = detShareSubformDefine.getUpdateBy();
			OrgEmployee creatorEmp = gdao.findById(OrgEmployee.class, creator);
			if (creatorEmp != null) {
				detShareSubformDefine.setCreatorName(creatorEmp.getNickName());
			}
			OrgEmployee updateEmp = gdao.findById(OrgEmployee.class, updateBy);
			if (updateEmp != null) {
				detShareSubformDefine.setUpdateByName(updateEmp.getNickName());
			}
			// 编辑者名称
			String formEditor = detShareSubformDefine.getSubformEditor();
			// A blank editor field is skipped; otherwise detFormDefineService converts the stored
			// editor value into display names.
			if (StringUtils.isNotBlank(formEditor)) {
				String formEditorName = detFormDefineService.parseEmpToNickName(formEditor);
				detShareSubformDefine.setSubformEditorName(formEditorName);
			}
		}
		Long count = this.countAll();

		Map<String, Object> results = new HashMap<String, Object>();
		results.put("total", count);
		results.put("rows", formlist);

		return results;
	}

	public DetShareSubformDefine load(String formId) {
		DetShareSubformDefine subformdef = gdao.findById(
				DetShareSubformDefine.class, formId);
		// A missing id only logs a warning; callers receive null and must check it.
		if (subformdef == null) {
			LOG.warn("找不到子表单定义对象！");
		}
		return subformdef;
	}

	public DetShareSubformDefine loadByName(String formName) {
		List<DetShareSubformDefine> detforms = gdao.queryHQL(
				"from DetShareSubformDefine where subformName=?", formName);
		// Only the first match is returned, so with duplicate names the winner depends on query
		// order.
		if (!detforms.isEmpty()) {
			return detforms.get(0);
		}
		return null;
	}

	public String create(DetShareSubformDefine subformDef,
			ServletContext servletContext) throws Exception {
		// 检查同名表单
		DetShareSubformDefine dbsubform = loadByName(subformDef
				.getSubformName());
		if (dbsubform != null) {
			// The found duplicate is detached from the Hibernate session before failing, so the
			// session no longer tracks it.
			gdao.getSession().evict(dbsubform);
			throw new Exception("表单对象已存在！");
		}

		// Any id supplied by the caller is overwritten with "subfrmid:" followed by a random UUID.
		String uid = "subfrmid:" + UUID.randomUUID().toString();
		subformDef.setSubformId(uid);

		// Create and update times share one timestamp, so a new record shows identical values.
		Timestamp ts = new Timestamp(new Date().getTime());
		subformDef.setCreateTime(ts);
		subformDef.setUpdateTime(ts);
		gdao.save(subformDef);

		// Runs after save so the message carries the new id and times; mqtt catches its own
		// errors, so page generation still happens.
		mqtt(subformDef);
		
		templateEngineService.saveOrUpdateShareForm(subformDef, servletContext);
		return uid;
	}

	public void update(DetShareSubformDefine subformDef,
			ServletContext servletContext) throws Exception {
		String formId = subformDef.getSubformId();

		// 检查同名表单
		DetShareSubformDefine tmpForm = loadByName(subformDef.getSubformName());
		// A clash exists only when the same name belongs to a different id (compared ignoring
		// case), so saving a form under its own name passes.
		if (tmpForm != null && !tmpForm.getSubformId().equalsIgnoreCase(formId)) {
			gdao.getSession().evict(tmpForm);
			throw new Exception("子表单对象已存在！");
		}

		DetShareSubformDefine dbSubformDef = gdao.findById(
				DetShareSubformDefine.class, formId);
		if (dbSubformDef != null) {
			// formDef的编辑者 包括创建者
			String subFormEditor = dbSubformDef.getSubformEditor();
			// Permission is judged from the stored editor list and creator against the
			// caller-supplied updateBy.
			if (!isEditor(subFormEditor, dbSubformDef.getCreator(), subformDef.getUpdateBy())) {
				throw new Exception("您不是表单的编辑者,无权更新表单");
			} else {
				Timestamp ts = new Timestamp(new Date().getTime());
				// 先保存历史版本，再更新对象
				detShareSubformDefineHistoryService.saveHistory(dbSubformDef, subformDef.getUpdateBy());
				// Every other property is copied, so null fields in the incoming object also
				// overwrite stored values.
				BeanUtils.copyProperties(subformDef, dbSubformDef, new String[] { "subformId", "creator", "createTime" });
				dbSubformDef.setUpdateTime(ts);
				gdao.update(dbSubformDef);
				
				mqtt(dbSubformDef);
				/******** 保存生成的表单页面jsp ********/
				templateEngineService.saveOrUpdateShareForm(subformDef, servletContext);
			}

		} else {
			// An unknown id is not an error here: nothing is saved, published or generated.
			LOG.warn("找不到子表单对象，无法更新！表单ID：" + formId);
		}
	}

	public void delete(String[] ids, StringBuilder retmsg,
			ServletContext servletContext,String deleteBy) throws Exception {
		List<DetShareSubformDefine> formList = new ArrayList<DetShareSubformDefine>();
		String delmsg = "";
		// Permission is checked for every found id before anything is deleted, so one non-editable
		// form aborts the whole batch; unknown ids are skipped.
		for (int i = 0; i < ids.length; i++) {
			DetShareSubformDefine form = gdao.findById(
					DetShareSubformDefine.class, ids[i]);
			if (form != null) {
				// formDef的编辑者 包括创建者
				String subFormEditor = form.getSubformEditor();
				if (!isEditor(subFormEditor, form.getCreator(), deleteBy)) {
					throw new Exception("您不是表单的编辑者,无权更新表单");
				} else {
					formList.add(form);
					delmsg += form.getSubformName() + "(" + form.getSubformId()
							+ ")";
					if (i < ids.length - 1) {
						delmsg += "，";
					}
				}
			}
		}
		// The caller's builder receives entries like "name(id)" joined by full-width commas.
		retmsg.append(delmsg);

		// When no id matched, neither the delete nor the page removal runs.
		if (!formList.isEmpty()) {
			gdao.delete(formList);

			templateEngineService.deleteShareSubformDefine(formList,
					servletContext);
		}
	}

	public void export(JSONArray subformIds, String basePath) throws Exception{
		// Each element's toString is used as an id; ids that load as null are skipped without
		// error.
		for (Object subformId : subformIds) {
			DetShareSubformDefine detSubformDefine = this.load(subformId.toString());
			if(detSubformDefine!=null){
				this.writeDetSubformDefineToFile(detSubformDefine,basePath);
			}
		}
	}

	public void writeDetSubformDefineToFile(DetShareSubformDefine detSubformDefine,String basePath)
			throws Exception {
		FileUtil fileUtil = new FileUtil();
		// With basePath "/tmp/exp" and name "addr" this yields
		// "/tmp/exp/addr.detShareSubformDefine", so two forms with one name write the same file.
		String filePath = basePath
				+ File.separatorChar
				+ detSubformDefine.getSubformName()
				+ ".detShareSubformDefine";
		String detSubformDefineJson = JSON.toJSONString(detSubformDefine);
		fileUtil.writeMessageToFile(filePath, detSubformDefineJson);
	}

	public void importFile(List<String> contents, String userName,
			String userId, ServletContext servletContext, boolean appImport)
			throws Exception {
		for (String content : contents) {
			DetShareSubformDefine detSubformDefine = JSON.parseObject(
					content, DetShareSubformDefine.class);
			
			// Every imported record gets a fresh id and timestamps, the importing user as creator
			// and updater, and an empty editor list.
			String uid = "subfrmid:"+ UUID.randomUUID().toString();
			detSubformDefine.setSubformId(uid);
			Timestamp ts = new Timestamp(new Date().getTime());
			detSubformDefine.setCreateTime(ts);
			detSubformDefine.setUpdateTime(ts);
			detSubformDefine.setCreator(userId);
			detSubformDefine.setCreatorName(userName);
			detSubformDefine.setUpdateBy(userId);
			detSubformDefine.setUpdateByName(userName);
			detSubformDefine.setSubformEditor(null);

			DetShareSubformDefine dbsubform = loadByName(detSubformDefine
					.getSubformName());

			// A same-named record is updated in place, keeping its id, creator, creatorName,
			// createTime and editor; the parsed object then takes that id so the page is generated
			// for the existing record.
			if (dbsubform == null) {
				gdao.save(detSubformDefine);
			} else {
				BeanUtils.copyProperties(detSubformDefine, dbsubform,
						new String[] { "subformId", "creator", "creatorName",
								"createTime", "subformEditor" });
				gdao.update(dbsubform);
				detSubformDefine.setSubformId(dbsubform.getSubformId());
			}

			/******** 保存生成的表单页面jsp ********/
			templateEngineService.saveOrUpdateShareForm(detSubformDefine,
					servletContext);
		}
	}

	/**
	 * 生成jsp文件
	 */
	public void initJspFile(ServletContext servletContext) {
		// Regenerates the page for every stored definition, one template call per record.
		List<DetShareSubformDefine> detShareSubformDefines = gdao
				.queryHQL("from DetShareSubformDefine");
		for (DetShareSubformDefine detShareSubformDefine : detShareSubformDefines) {
			templateEngineService.saveOrUpdateShareForm(
					detShareSubformDefine, servletContext);
		}
	}

	/**
	 * 向mqtt发布消息
	 * 
	 * @param detSubformDefinef
	 */
	public void mqtt(DetShareSubformDefine detSubformDefinef) {
		try {
			// Dates are sent as yyyy-MM-dd only; any exception in building or sending, such as a
			// null createTime, is logged and never reaches the caller.
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("clientId", UUID.randomUUID());
			params.put("topicName", "CodeSearchCreateService");
			JSONObject messages = new JSONObject();
			messages.put("type", "shareSubform");
			messages.put("appId", "");
			messages.put("formId", detSubformDefinef.getSubformId());
			messages.put("appName", "");
			messages.put("createTime",
					sdf.format(detSubformDefinef.getCreateTime()));
			messages.put("updateTime",
					sdf.format(detSubformDefinef.getUpdateTime()));
			messages.put("formName", detSubformDefinef.getSubformName());
			// The message code is the subform content followed by its HTML head; a null part
			// becomes the text "null" through string concatenation.
			messages.put(
					"code",
					detSubformDefinef.getSubformContent()
							+ detSubformDefinef.getHtmlHead());
			MqttService.sendPubMessage(params, messages.toJSONString(),
					"aliveTime");
		} catch (Exception e) {
			LOG.error("共享子表单修数据更新到mqtt异常", e);
		}
	}

	public void exportJsp(JSONArray subformIds, String downloadPath,
			String basePath) throws Exception{
		// No separator is added between basePath and "WEB-INF", so basePath must already end with
		// one.
		String templateMemuPath = basePath + "WEB-INF" + File.separator+ "views" + File.separator + "console" + File.separator + "templates";
		for (Object subformId : subformIds) {
			DetShareSubformDefine detSubformDefine = this.load(subformId.toString());
			if(detSubformDefine!=null){
				
				// Copies templates/defined-sub-form/detShareSubformDefine/<name>.jsp to
				// downloadPath/<name>.jsp; ids that are not found are skipped.
				FileUtil.copyFile(templateMemuPath + File.separator + "defined-sub-form"+File.separator + "detShareSubformDefine"
						+File.separator + detSubformDefine.getSubformName()+".jsp", downloadPath + File.separatorChar
								+ detSubformDefine.getSubformName() + ".jsp");
			}
		}
	}
}
