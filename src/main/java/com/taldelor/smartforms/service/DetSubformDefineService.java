/*
 * Manages subform definitions stored through Hibernate. It counts them, lists them page by page
 * with a case-insensitive name filter, and guards create, update and delete with name-uniqueness
 * and editor checks. It also exports and imports them as JSON and copies their JSP files. Create,
 * update and import each persist the entity, reload its application and pass it to the template
 * engine to regenerate the JSP, and create and update also publish an MQTT summary of the form.
 * Several methods switch the shared session to manual flush before rewriting associations in
 * memory. File names built from subform names go through pathInside so they stay within the target
 * directory.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.mq.service.MqttService;
import com.taldelor.smartforms.dao.DetSubformDefineDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetSubformDefine;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.io.IOException;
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
public class DetSubformDefineService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(DetSubformDefineService.class);

	@Autowired
	private DetSubformDefineDao detSubFormDefineDao;


	@Autowired
	private TemplateEngineService templateEngineService;

	@Autowired
	private DatApplicationService datApplicationService;

	@Autowired
    private DetSubformDefineHistoryService detSubformDefineHistoryService;
	
	/**
	 * 获取全部子表单定义数量
	 * @return
	 */
	public long countAll() {
		long count = this.gdao.countAll(DetSubformDefine.class);
		return count;
	}
	
	/**
	 * 根据应用库ID获取子表单定义数量
	 * @param datAppId
	 * @return
	 */
	public long countAll(String datAppId,String name) {

		// A blank application ID yields 0 without querying.
		if (StringUtils.isBlank(datAppId)) {
			return 0;
		}
		// Only the ID is set, and the transient DatApplication is bound as the parameter for the
		// association comparison.
		DatApplication datapp = new DatApplication();
		datapp.setAppId(datAppId);
		String hql = "from DetSubformDefine where datApplication=?";
		List<Object> params = new ArrayList<Object>();
		params.add(datapp);

		// The name is lowercased, trimmed and wrapped in % for a substring match, so " Order "
		// becomes "%order%" and is compared against lower(subformName).
		if(StringUtils.isNotBlank(name)){
			name = name.toLowerCase();
			hql += "  and lower(subformName) like ? ";
			params.add("%"+name.trim()+"%");
		}

		long count = this.gdao.count(hql, params.toArray());
		return count;
	}
	/**
	 * 获取全部子表单定义
	 * @param datAppId	应用库ID
	 * @return
	 */
	public List<DetSubformDefine> listAll(String datAppId) {
		
		// A blank ID returns null, not an empty list, so callers must check for null.
		if (StringUtils.isBlank(datAppId)) {
			return null;
		}
		
		List<DetSubformDefine> formlist = this.detSubFormDefineDao.listAll(datAppId);
		
		// An empty result is only logged, and the empty list is still returned.
		if (formlist.isEmpty()) {
			LOG.warn("没有找到子表单！");
		}
		
		return formlist;
		
	}
	
	/**
	 * 分页获取全部子表单定义
	 * @param datAppId
	 * @param page
	 * @param rows
	 * @return
	 */
	public List<DetSubformDefine> listAll(String datAppId, int page, int rows,String name) {
		
		if (StringUtils.isBlank(datAppId)) {
			return null;
		}
		
		DatApplication datapp = new DatApplication();
		datapp.setAppId(datAppId);

		String hql = "from DetSubformDefine where datApplication=?";
		List<Object> params = new ArrayList<Object>();
		params.add(datapp);

		if(StringUtils.isNotBlank(name)){
			name = name.toLowerCase();
			hql += "  and lower(subformName) like ?";
			params.add("%"+name.trim()+"%");
		}

		// The filter must be appended before ORDER BY, and the newest updates come first.
		hql += "  order by updateTime desc";

		List<DetSubformDefine> formlist = this.gdao.findByPage(hql, page, rows, params.toArray());
		
		if (formlist.isEmpty()) {
			LOG.warn("没有找到子表单！");
		}
		
		// Manual flush is set before the loop so that nulling datApplication on managed entities
		// is not written back, and it stays in force for the rest of the session.
		gdao.getSession().setHibernateFlushMode(org.hibernate.FlushMode.MANUAL); // 列表里去掉的应用库不写回数据库
		for (DetSubformDefine detSubformDefine : formlist) {
			detSubformDefine.setDatApplication(null);
		}
		
		return formlist;
	}
	
	/**
	 * Returns null and logs a warning when no row has this ID.
	 */
	public DetSubformDefine load(String formId) {
		
		DetSubformDefine subformdef = this.gdao.findById(DetSubformDefine.class, formId);
		
		if (subformdef == null) {
			LOG.warn("找不到子表单定义对象！");
		}

		return subformdef;

	}
	
	/**
	 * The name lookup is scoped to one application.
	 */
	public DetSubformDefine loadByName(String appId, String formName) {
		
		DetSubformDefine detform = this.detSubFormDefineDao.getFormByName(appId, formName);
		
		if (detform == null) {
			LOG.warn("找不到子表单对象，应用库ID："+appId+"，表单名称："+formName);
		}
		
		return detform;
	}

	/**
	 * Rejects a name already used in the same application, and detaches the found instance from
	 * the session before throwing.
	 */
	public String create(DetSubformDefine subformDef, ServletContext servletContext) throws Exception {
		DetSubformDefine dbsubform = this.loadByName(subformDef.getDatApplication().getAppId(),subformDef.getSubformName());
		
		if(dbsubform != null){
			this.gdao.getSession().evict(dbsubform);
			throw new Exception("表单对象已存在！");
		}
		
		// 动态生成子表单ID
		String uid = "subfrmid:"+UUID.randomUUID().toString();
		subformDef.setSubformId(uid);

		// 创建时间和修改时间默认为当前时间
		Timestamp ts = new Timestamp(new Date().getTime());

		subformDef.setCreateTime(ts);
		subformDef.setUpdateTime(ts);
		
		this.gdao.save(subformDef);
		
		// 重新加载所属应用库，补全关联对象
		DatApplication datapp = this.datApplicationService.load(subformDef.getDatApplication().getAppId());
		subformDef.setDatApplication(datapp);
		// mqtt catches and logs its own failures, so a publish error does not stop the JSP
		// generation that follows.
		this.mqtt(subformDef);
		// 调用JSP生成服务生成或更新子表单JSP
		this.templateEngineService.saveOrUpdate(subformDef, servletContext);
		
		return uid;
	}

	public void update(DetSubformDefine subformDef, ServletContext servletContext) throws Exception {
		
		String formId = subformDef.getSubformId();

		// 根据表单名称查找子表单，如果有同名的则抛出异常
		DetSubformDefine tmpForm = this.loadByName(subformDef.getDatApplication().getAppId(), subformDef.getSubformName());

		// 同名表单是其他表单时不能更新
		if(tmpForm != null && !tmpForm.getSubformId().equalsIgnoreCase(formId)){
			this.gdao.getSession().evict(tmpForm);
			throw new Exception("子表单对象已存在！");
		}

		DetSubformDefine dbSubformDef = gdao.findById(DetSubformDefine.class, formId);
		
		if (dbSubformDef != null) {
			// Editor rights are judged from the stored editor and creator against the caller's
			// updateBy.
			if(!isEditor(dbSubformDef.getSubformEditor(), dbSubformDef.getCreator(), subformDef.getUpdateBy())){
				throw new Exception("您不是表单的编辑者,无权更新表单");
			}

			Timestamp ts = new Timestamp(new Date().getTime());

			dbSubformDef.getSubformName();

			//保存该子表单更新前的历史记录
			detSubformDefineHistoryService.saveHistory(dbSubformDef,subformDef.getUpdateBy());

			// Every property except the ID, creator, creation time and application is copied,
			// including null ones, which overwrite the stored values.
			BeanUtils.copyProperties(subformDef,dbSubformDef,new String[] { "subformId", "creator","createTime", "datApplication"});

			dbSubformDef.setUpdateTime(ts);
						
			gdao.update(dbSubformDef);
			// 重新加载所属应用库
			DatApplication datapp = this.datApplicationService.load(subformDef.getDatApplication().getAppId());
			subformDef.setDatApplication(datapp);

			// The template engine gets the incoming object with the reloaded application, not the
			// merged database entity.
			this.templateEngineService.saveOrUpdate(subformDef, servletContext);
			
			// The reloaded appName is set on the managed entity's application so the MQTT message
			// carries it.
			dbSubformDef.getDatApplication().setAppName(datapp.getAppName());

			this.mqtt(dbSubformDef);
		}
		else {
			// An unknown ID is only logged, and the method returns without error.
			LOG.warn("找不到子表单对象，无法更新！表单ID："+formId);
		}
	}

	/**
	 * All IDs are checked before anything is deleted, so the first form the caller may not edit
	 * throws and nothing is removed; IDs that are not found are skipped.
	 */
	public void delete(String[] ids, StringBuilder retmsg, ServletContext servletContext,String deleteBy) throws Exception {
		
		List<DetSubformDefine> formList = new ArrayList<DetSubformDefine>();

		String delmsg = "";

		for (int i=0; i<ids.length; i++) {
			DetSubformDefine form = this.gdao.findById(DetSubformDefine.class, ids[i]);
			
			if (form != null) {
				if(!isEditor(form.getSubformEditor(), form.getCreator(), deleteBy)){
					throw new Exception("您不是表单的编辑者,无权更新表单");
				}

				formList.add(form);

				delmsg += form.getSubformName() + "(" + form.getSubformId() + ")";
				
				// A full-width comma is added after each found entry unless its index is the last
				// one.
				if (i<ids.length-1) {
					delmsg += "，";
				}
			}
		}
		
		retmsg.append(delmsg);

		// Rows and generated JSP files are removed only when at least one form was found.
		if (!formList.isEmpty()) {
			gdao.delete(formList);
			templateEngineService.deleteSubformFile(formList, servletContext);
		}
	}
	/**
	 * 导出
	 * @param subformIds
	 * @param basePath 表单定义文件存放路径
	 * @throws Exception
	 */
	public void export(JSONArray subformIds,String basePath) throws Exception {
		// IDs that do not load are skipped silently.
		for(Object subformId:subformIds){
			DetSubformDefine detSubformDefine = this.load(subformId.toString());
			if(detSubformDefine!=null){
				this.writeDetSubformDefineToFile(detSubformDefine,basePath);
			}
		}
	}

	/**
	 * 表单定义导出
	 * @param detSubformDefine
	 * @param basePath
	 * @throws Exception
	 */
	public void writeDetSubformDefineToFile(DetSubformDefine detSubformDefine,String basePath) throws Exception{
		FileUtil fileUtil = new FileUtil();
		// Manual flush keeps the replacement association out of the database, and the detached
		// application holding only its name and title keeps other application fields out of the
		// JSON.
		gdao.getSession().setHibernateFlushMode(org.hibernate.FlushMode.MANUAL); // 导出时改写的对象不写回数据库
		DatApplication datApplication = new DatApplication();
		datApplication.setAppName(detSubformDefine.getDatApplication().getAppName());
		datApplication.setAppTitle(detSubformDefine.getDatApplication().getAppTitle());
		detSubformDefine.setDatApplication(datApplication);
		// The file is basePath/subformName.detSubformDefine, and pathInside throws if the name
		// resolves outside basePath.
		String filePath = pathInside(basePath+File.separatorChar, detSubformDefine.getSubformName()+ ".detSubformDefine");
		String detSubformDefineJson = JSON.toJSONString(detSubformDefine);
		fileUtil.writeMessageToFile(filePath,detSubformDefineJson);
	}
	/**
	 * 表单定义导入
	 * @param appId
	 * @param contents
	 * @param userName
	 * @param userId
	 * @param servletContext
	 * @throws Exception
	 */
	public void importFile(String appId,List<String> contents,String userName,String userId, ServletContext servletContext,boolean appImport) throws Exception {
		for(String content : contents) {
			DetSubformDefine detSubformDefine = JSON.parseObject(content, DetSubformDefine.class);
			DatApplication datApplication = null;
			// For an application import, the target is found by the appName in the JSON; otherwise
			// appId is used. A null result throws and stops the remaining contents.
			if(appImport){
				datApplication = datApplicationService.getDatApplicationByName(detSubformDefine.getDatApplication().getAppName());
			}
			else {
				datApplication = datApplicationService.load(appId);
			}

			if(datApplication == null) {
				throw new Exception("应用库id:"+appId+"查询不到表单定义导入失败");
			}
			detSubformDefine.setDatApplication(datApplication);

			//生成uuId
			String uid = "subfrmid:"+UUID.randomUUID().toString();
			detSubformDefine.setSubformId(uid);

			// 创建时间和修改时间默认为当前时间
			Timestamp ts = new Timestamp(new Date().getTime());

			detSubformDefine.setCreateTime(ts);
			detSubformDefine.setUpdateTime(ts);
			// 创建人为当前登陆人
			detSubformDefine.setCreator(userId);
			detSubformDefine.setCreatorName(userName);
			detSubformDefine.setUpdateBy(userId);
			detSubformDefine.setUpdateByName(userName);
			detSubformDefine.setSubformEditor(null);

			// 查看表单是否存在，存在则更新不存在则保存
			DetSubformDefine dbsubform = this.loadByName(detSubformDefine.getDatApplication().getAppId(), detSubformDefine.getSubformName());
			// This is an upsert by name. An existing form keeps its ID, creator, creator name,
			// creation time and editor, and its ID is put back on the imported object so the
			// template engine targets the existing JSP.
			if(dbsubform == null){
				this.gdao.save(detSubformDefine);
			}
			else {
				BeanUtils.copyProperties(detSubformDefine, dbsubform,new String[] { "subformId", "creator","creatorName", "createTime","subformEditor"});
				this.gdao.update(dbsubform);
				detSubformDefine.setSubformId(dbsubform.getSubformId());
			}
			this.templateEngineService.saveOrUpdate(detSubformDefine, servletContext);
		}
	}
	/**
	 * Publishes a JSON summary to the CodeSearchCreateService topic, with dates as yyyy-MM-dd and
	 * code as htmlHead followed by subformContent. Any exception, including one from a null
	 * application or timestamp, is logged and not rethrown.
	 */
	public void mqtt(DetSubformDefine subformDef) {

		try{
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Map<String, Object> params = new HashMap<>();
			params.put("clientId", UUID.randomUUID());
			params.put("topicName", "CodeSearchCreateService");
			JSONObject messages=new JSONObject();
			messages.put("type","subfrmid");
			messages.put("appId", subformDef.getDatApplication().getAppId());
			messages.put("formId", subformDef.getSubformId());
			messages.put("appName", subformDef.getDatApplication().getAppName());
			messages.put("createTime", sdf.format(subformDef.getCreateTime()));
			messages.put("updateTime", sdf.format(subformDef.getUpdateTime()));
			messages.put("formName", subformDef.getSubformName());
			messages.put("code", subformDef.getHtmlHead()+subformDef.getSubformContent());
			MqttService.sendPubMessage(params,messages.toJSONString(),"aliveTime");
		} catch (Exception e) {
			LOG.error("子表单修数据更新到mqtt异常",e);
		}

	}
	/**
	 * 导出jsp
	 * @param subformIds
	 * @param datAppId
	 * @param downloadPath
	 * @param basePath
	 * @throws Exception
	 */
	public void exportJsp(JSONArray subformIds,String datAppId,String downloadPath,String basePath) throws Exception {
		DatApplication datapp = this.datApplicationService.load(datAppId);
		// The per-application target folder is created before copying.
		FileUtil.createDir(downloadPath+File.separatorChar+datapp.getAppName()); //新建应用库名称的文件夹
		String templateMemuPath = basePath+"WEB-INF"+File.separator+"views"+File.separator+"console"+File.separator+"templates";
		for(Object subformId:subformIds){
			DetSubformDefine detSubformDefine = this.load(subformId.toString());
			if(detSubformDefine!=null){
				// Copies templates/defined-sub-form/appName/name.jsp under basePath to
				// downloadPath/appName/name.jsp, and both paths are checked by pathInside.
				FileUtil.copyFile(pathInside(templateMemuPath+File.separator+"defined-sub-form"+File.separator+datapp.getAppName()+File.separator, detSubformDefine.getSubformName()+".jsp"),
						pathInside(downloadPath+File.separatorChar+datapp.getAppName()+File.separator, detSubformDefine.getSubformName()+".jsp"));
			}
		}
	}

	/**
	 * 拼接文件路径，并确认其位于指定目录之内
	 * @param dir 以分隔符结尾的目录
	 * @param fileName 文件名
	 * @return 拼接后的路径
	 * @throws IOException
	 */
	private static String pathInside(String dir, String fileName) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(dir + fileName).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("非法的子表单名称：" + fileName);
		}
		return dir + fileName;
	}

}
