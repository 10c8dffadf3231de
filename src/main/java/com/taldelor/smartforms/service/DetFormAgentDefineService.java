/*
 * Manages stored form agent definitions: paged listing with creator and updater nicknames, create
 * or update with a unique-name check, lookup, deletion, export to files and import from JSON
 * strings. Each successful save or update, including each imported one, is followed by
 * templateEngineService.saveOrUpdateAgnentDefine, and init repeats that call for every stored
 * definition. Data access goes through the inherited gdao. Paths built from a definition name pass
 * isInsideFolder before a file is written or deleted.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetFormAgentDefine;
import com.taldelor.smartforms.entity.OrgEmployee;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetFormAgentDefineService  extends BaseDataService{

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private TemplateEngineService templateEngineService;
	
	public long countAll() {
		long count = gdao.countAll(DetFormAgentDefine.class);
		return count;
	}
	
	/**
	 * A non-blank name is lowercased and wrapped in wildcards, so "Abc" matches "xabcx" in any
	 * case; page and rows go straight to findByPage, and the result map holds "total" and "rows".
	 */
	public Map<String, Object> listAll(int page, int rows, String name) {
		String condition = "";
		List<Object> params = new ArrayList<Object>();
		if(StringUtils.isNotBlank(name)) {
			name = name.toLowerCase();
			condition = " and lower(name) like ? ";
			params.add("%" + name + "%");
		}
		
		String hql = new StringBuilder("from DetFormAgentDefine where 1=1 ")
			.append(condition)
			.append(" order by updateTime desc")
			.toString();
		
		List<DetFormAgentDefine> agentList = gdao.findByPage(hql, page, rows, params.toArray());
		// Each row costs up to two employee lookups; a name is set only when that employee exists,
		// otherwise it stays unset.
		for(DetFormAgentDefine agent : agentList) {
			String creator = agent.getCreator();
			String updateBy = agent.getUpdateBy();
			OrgEmployee creatorEmp = this.gdao.findById(OrgEmployee.class, creator);
			if(creatorEmp != null) {
				agent.setCreatorName(creatorEmp.getNickName());
			}
			OrgEmployee updateEmp = this.gdao.findById(OrgEmployee.class, updateBy);
			if(updateEmp != null) {
				agent.setUpdateByName(updateEmp.getNickName());
			}
		}
		// Counting with the same query and parameters makes total cover every match, not just the
		// current page.
		long count = this.gdao.count(hql, params.toArray());
		Map<String,Object> results = new HashMap<String,Object>();
		results.put("total", count);
		results.put("rows", agentList);
		return results;
	}

	/**
	 * A blank agentId means a new record, which gets a "fmagentId:"-prefixed UUID; an unknown
	 * non-blank agentId does nothing and raises no error.
	 */
	public void createOrUpdate(DetFormAgentDefine detAgnentDefine, ServletContext servletContext) throws Exception {
		if(StringUtils.isBlank(detAgnentDefine.getAgentId())){
			detAgnentDefine.setAgentId("fmagentId:"+UUID.randomUUID().toString());
			List<DetFormAgentDefine> exist = this.gdao.queryHQL("from DetFormAgentDefine where name=?", detAgnentDefine.getName());
			if(!exist.isEmpty()) {
				throw new Exception(new StringBuilder("表单名称:").append(detAgnentDefine.getName()).append(" 已经存在保存失败").toString());
			}
			this.gdao.save(detAgnentDefine);
			this.templateEngineService.saveOrUpdateAgnentDefine(detAgnentDefine, servletContext);
		}else{
			DetFormAgentDefine agnent = this.gdao.findById(DetFormAgentDefine.class, detAgnentDefine.getAgentId());
			if(agnent != null) {
				// Excluding the record's own id lets an update keep its current name while still
				// rejecting a name used by another record.
				List<DetFormAgentDefine> exist = this.gdao.queryHQL("from DetFormAgentDefine where name=? and agentId!=?", detAgnentDefine.getName(), detAgnentDefine.getAgentId());
				if(!exist.isEmpty()) {
					throw new Exception(new StringBuilder("表单名称:").append(detAgnentDefine.getName()).append(" 已经存在保存失败").toString());
				}
				// All other properties are copied from the incoming object, including nulls, so
				// only creator and createTime survive from the stored record.
				BeanUtils.copyProperties(detAgnentDefine, agnent, new String[]{"creator", "createTime"});
				this.gdao.update(agnent);
				this.templateEngineService.saveOrUpdateAgnentDefine(agnent, servletContext);
			}
		}
	}

	/**
	 * Never returns null: a blank or unknown id yields a new empty entity.
	 */
	public DetFormAgentDefine getById(String agentId) {
		DetFormAgentDefine agent = new DetFormAgentDefine();
		if(StringUtils.isNotBlank(agentId)) {
			DetFormAgentDefine define = this.gdao.findById(DetFormAgentDefine.class, agentId);
			if(define != null) {
				agent = define;
			}
		}
		return agent;
	}

	public void init(ServletContext servletContext) {
		List<DetFormAgentDefine> detAgentDefines = this.gdao.findAll(DetFormAgentDefine.class);
		for(DetFormAgentDefine detAgentDefine : detAgentDefines) {
			this.templateEngineService.saveOrUpdateAgnentDefine(detAgentDefine, servletContext);
		}
	}

	public void delete(String[] agentIds, ServletContext servletContext) {
		String basePath = servletContext.getRealPath("/");
		// Ensures a trailing separator so the appended folder names join correctly.
		if(!basePath.endsWith(File.separator)){
			basePath = new StringBuilder(basePath).append(File.separator).toString();
		}
		String path = new StringBuilder(basePath)
			.append("WEB-INF").append(File.separator)
			.append("views").append(File.separator)
			.append("console").append(File.separator)
			.append("templates").append(File.separator)
			.append("det-form-agent").append(File.separator).toString();
		for(String agentId : agentIds) {
			DetFormAgentDefine detAgentDefine = this.gdao.findById(DetFormAgentDefine.class, agentId);
			if(detAgentDefine != null) {
				// The record is removed before the path check, so a name resolving outside the
				// template folder leaves its file in place.
				this.gdao.delete(detAgentDefine);
				String jspPath = new StringBuilder(path).append(detAgentDefine.getName()).append(".jsp").toString();
				if(isInsideFolder(path, new File(jspPath))) {
					this.templateEngineService.deleteFile(jspPath);
				}
			}
		}
	}

	/**
	 * Ids are converted with toString; ids with no stored record are skipped.
	 */
	public void export(JSONArray agentIds, String basePath) throws Exception {
		for(Object agentId : agentIds) {
			DetFormAgentDefine detAgentDefine = this.gdao.findById(DetFormAgentDefine.class, agentId.toString());
			if(detAgentDefine != null) {
				this.writeDefineToFile(detAgentDefine, basePath);
			}
		}
	}
	
	/**
	 * Writes the definition as one line of UTF-8 JSON to basePath/name.formagent, replacing any
	 * existing file; a name such as "../x" resolves outside the folder and throws instead.
	 */
	public void writeDefineToFile(DetFormAgentDefine detAgentDefine, String basePath) throws Exception {
		String folder = new StringBuilder(basePath).append(File.separatorChar).toString();
		String filePath = new StringBuilder(folder)
			.append(detAgentDefine.getName()).append(".formagent").toString();
		if(!isInsideFolder(folder, new File(filePath))) {
			throw new Exception(new StringBuilder("表单名称无效:").append(detAgentDefine.getName()).toString());
		}
		String detAgentDefineJson = JSON.toJSONString(detAgentDefine);
		FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath));
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
		BufferedWriter bw = new BufferedWriter(outputStreamWriter);
		bw.write(detAgentDefineJson, 0, detAgentDefineJson.length());
		bw.newLine();
		
		bw.flush();
		bw.close();
		outputStreamWriter.close();
		fileOutputStream.close();
	}

	/**
	 * Canonical paths resolve ".." before comparing; the added trailing separator stops "/a/bc"
	 * counting as inside "/a/b". Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, File target) {
		try {
			String base = new File(folder).getCanonicalPath();
			if(!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Each string is parsed into a definition whose creator and updater become empId and whose
	 * timestamps become now; a new name is saved with a fresh id, a known name updates the first
	 * stored match.
	 */
	public void saveZipImport(List<String> agents, ServletContext servletContext,String empId) throws Exception {
		for(String agent : agents) {
			DetFormAgentDefine detAgnentDefine = JSON.parseObject(agent, DetFormAgentDefine.class);
			detAgnentDefine.setCreator(empId);
			detAgnentDefine.setUpdateBy(empId);
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			detAgnentDefine.setCreateTime(ts);
			detAgnentDefine.setUpdateTime(ts);
			List<DetFormAgentDefine> exist = this.gdao.queryHQL("from DetFormAgentDefine where name=?", detAgnentDefine.getName());
			if(exist.isEmpty()) {
				detAgnentDefine.setAgentId("fmagentId:"+UUID.randomUUID().toString());
				this.gdao.save(detAgnentDefine);
				this.templateEngineService.saveOrUpdateAgnentDefine(detAgnentDefine, servletContext);
				continue;
			}
			
			DetFormAgentDefine agnent = exist.get(0);
			// Excluding agentId keeps the stored key, so the imported id is ignored; updateBy and
			// updateTime are taken from the import.
			BeanUtils.copyProperties(detAgnentDefine, agnent, new String[]{"agentId", "creator", "createTime"});
			this.gdao.update(agnent);
			this.templateEngineService.saveOrUpdateAgnentDefine(agnent, servletContext);
		}
	}

}
