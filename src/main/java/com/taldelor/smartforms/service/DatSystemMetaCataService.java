/*
 * Keeps a tree of system-metadata categories through the inherited gdao: it creates, updates and
 * deletes categories, builds nested id/text maps for tree views, and exports or imports categories
 * together with their metadata entries as JSON. Categories link through parentCataId, and "0"
 * serves as the root id, so the tree builders recurse by querying the children of each node they
 * emit. Export writes a JSON list of category maps to a .metaInfo file; each map holds cataInfo
 * and metaData JSON strings and nested children. Import reads that file back from an uploaded zip,
 * reattaches the top node to an existing parent or the root, and then replaces or inserts
 * categories and metadata top-down. The import and copy paths stamp creator and updater fields
 * with the user number held in the Shiro session attribute "_currUserNum".
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.entity.DatSystemMetaCata;
import com.taldelor.smartforms.entity.SysOptrLog;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DatSystemMetaCataService extends BaseDataService {
	private static final long serialVersionUID = 7317738069673727861L;
	private static final Logger LOG = LoggerFactory.getLogger(DatSystemMetaCataService.class);
	
	/**
	 * Used for metadata lookups by category, id or name, and for creating and updating metadata
	 * entries when copying.
	 */
	@Autowired
	private DatSystemMetaService datSystemMetaService;

	/**
	 * 新建系统元数据分类信息
	 * @param systemMetaCata
	 * @throws SmartformsException 
	 */
	public void create(DatSystemMetaCata systemMetaCata) throws SmartformsException{
		// The id is always "sysmetacata:" plus a random UUID, so any id already set on the
		// argument is overwritten.
		systemMetaCata.setCataId(new StringBuilder("sysmetacata:").append(UUID.randomUUID().toString()).toString());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		systemMetaCata.setCreateTime(timestamp);
		systemMetaCata.setUpdateTime(timestamp);
		// Two categories may share a name only under different parents; the check runs before
		// saving, so nothing is written for a duplicate.
		List<DatSystemMetaCata> systemMetaCatas = gdao.queryHQL("from DatSystemMetaCata where cataName=? and parentCataId=?",
				systemMetaCata.getCataName(),systemMetaCata.getParentCataId());
		if(!systemMetaCatas.isEmpty()){
			throw new SmartformsException("同级目录不允许分类名称重复");	
		}
		// The path joins only the direct parent's id and the new id, e.g. parent "0" gives
		// "0/sysmetacata:<uuid>".
		systemMetaCata.setCataIdFullPath(new StringBuilder(String.valueOf(systemMetaCata.getParentCataId())).append("/")
				.append(systemMetaCata.getCataId()).toString());
		gdao.save(systemMetaCata);
	}

	/**
	 * 根据ID更新系统元数据分类信息
	 * @param systemMetaCata
	 * @throws SmartformsException 
	 */
	public void update(DatSystemMetaCata systemMetaCata) throws SmartformsException{
		DatSystemMetaCata metaCata = gdao.findById(DatSystemMetaCata.class, systemMetaCata.getCataId());
		if (metaCata != null) {
			// Spring copies every readable property except the three listed, including null
			// values, so a caller can neither move a category nor change its creation data here.
			BeanUtils.copyProperties(systemMetaCata, metaCata, new String[]{"creator","createTime","parentCataId"});
			metaCata.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			// The cataId!= condition excludes the category itself, so saving it with its current
			// name passes the check.
			List<DatSystemMetaCata> systemMetaCatas = gdao.queryHQL("from DatSystemMetaCata where cataName=? and parentCataId=? and cataId!=?",
					metaCata.getCataName(),metaCata.getParentCataId(),metaCata.getCataId());
			if(!systemMetaCatas.isEmpty()){
				throw new SmartformsException("同级目录不允许分类名称重复");	
			}
			gdao.update(metaCata);
		} else {
		    throw new SmartformsException("更新失败，找不到该分类");
		}
	}
	
	/**
	 * 根据ID删除系统元数据分类信息
	 * @param cataId
	 * @throws SmartformsException 
	 */
	public void delete(String cataId) throws SmartformsException{
		// An unknown id makes the method return without error.
		DatSystemMetaCata metaCata = gdao.findById(DatSystemMetaCata.class, cataId);
		if (metaCata != null) {
			// Deletion is refused while any child category exists, and after that while any
			// metadata entry still points at the category; only a fully empty category reaches the
			// delete.
			List<DatSystemMetaCata> systemMetaCatas = gdao.queryHQL("from DatSystemMetaCata where parentCataId=? order by createTime", cataId);
			if(!systemMetaCatas.isEmpty()){
				throw new SmartformsException("删除失败，该分类下存在子分类");
			}else{
				List<DatSystemMeta> systemMetas = gdao.queryHQL("from DatSystemMeta where metaCataId=?", cataId);
				if(!systemMetas.isEmpty()){
					throw new SmartformsException("删除失败，请先删除该分类下的所有系统元数据");	
				}	
			}
			gdao.delete(metaCata);
		}
	}
	 
	/**
	 * Returns a flat list for a client that links nodes by pid: one id/name/pid/description map
	 * per category, followed by a synthetic root with id "0" and pid "-1" that top-level
	 * categories point at.
	 */
	public List<Map<String, Object>> getSystemMetaCatas() throws SmartformsException{
        try {
        	List<Map<String, Object>> root=new ArrayList<Map<String, Object>>();
        	List<DatSystemMetaCata> systemMetaCatas = gdao.queryHQL("from DatSystemMetaCata  order by createTime");
    		for(DatSystemMetaCata cata : systemMetaCatas) {
    			Map<String, Object> map = new HashMap<String, Object>();
    			map.put("id", cata.getCataId());
    			map.put("name", cata.getCataName());
    			map.put("pid", cata.getParentCataId());
    			map.put("description", cata.getDescription());
    			root.add(map);
    		}
    		Map<String, Object> rootMap = new HashMap<String, Object>();
    		rootMap.put("id", "0");
    		rootMap.put("name", "系统元数据分类导航");
    		rootMap.put("pid", "-1");
    		root.add(rootMap);
        	return root;
        } catch (Exception e) {
        	LOG.error("封装类目树时出现错误，getSystemMetaCatas方法:",e);
            throw new SmartformsException(e);
        }
	}
	/**
	 * 获取类目树
	 */	 
	public List<Map<String, Object>> getSystemMetaCataTree(String parentCataId) throws SmartformsException{
        // A non-blank parent id loads only its direct children, and each of them becomes a node. A
        // blank id loads all categories: with null only those whose parent is "0" become nodes,
        // but with a non-null blank string every category is emitted at the top level.
        try {
        	List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        	List<DatSystemMetaCata> systemMetaCatas = null;
        	if(StringUtils.isNotBlank(parentCataId)) 
        		systemMetaCatas = gdao.queryHQL("from DatSystemMetaCata where parentCataId=? order by createTime", parentCataId);
        	else
        		systemMetaCatas = gdao.queryHQL("from DatSystemMetaCata order by createTime");
        	
			if (systemMetaCatas != null && systemMetaCatas.size() > 0) {
				for (DatSystemMetaCata cata : systemMetaCatas) {
					if ("0".equals(cata.getParentCataId())) {
						HashMap<String, Object> node = new HashMap<String, Object>();

						node.put("id", cata.getCataId());
						node.put("text", cata.getCataName());
						// Each node recurses with its own id, costing one query per node; the
						// "children" key is left out for leaves.
						List<Map<String, Object>> childNodes = getSystemMetaCataTree(cata.getCataId());
						if (childNodes != null && childNodes.size() > 0)
							node.put("children", childNodes);
						result.add(node);
					} else {
						if (parentCataId != null) {
							HashMap<String, Object> node = new HashMap<String, Object>();
							node.put("id", cata.getCataId());
							node.put("text", cata.getCataName());
							List<Map<String, Object>> childNodes = getSystemMetaCataTree(cata.getCataId());
							if (childNodes != null && childNodes.size() > 0)
								node.put("children", childNodes);
							result.add(node);
						}
					}
				}
			}
            return result;
        } catch (Exception e) {
        	LOG.error("获取分类树时出现错误：getSystemMetaCataTree方法:",e);
            throw new SmartformsException(e);
        }
	}

	/**
	 * Uses the earliest-created category with the given name and returns it with its whole subtree
	 * as nested id/text maps, or an empty map when no category has that name.
	 */
	public Map<String,Object> getChildSysMetaByCataName(String cateName) {
		Map<String,Object> data = new HashMap<>();
		String metaHQL = "from DatSystemMetaCata where cataName = ?  order by createTime";
		List<DatSystemMetaCata> cates = gdao.queryHQL(metaHQL,cateName);
		if(!cates.isEmpty()){
			DatSystemMetaCata cata = cates.get(0);
			data.put("id",cata.getCataId());
			data.put("text",cata.getCataName());
			if(!getChildSysMetaById(cata.getCataId()).isEmpty()){
				data.put("children", getChildSysMetaById(cata.getCataId()));
			}
		}
		return data;
	}

	/**
	 * Builds id/text nodes for the direct children of cataId in creation order and recurses into
	 * each; parent links must not form a cycle or the recursion does not end.
	 */
	private List<Map<String, Object>> getChildSysMetaById(String cataId) {
		List<Map<String,Object>> data = new ArrayList<>();
		String childMetaHQL ="from DatSystemMetaCata where  parentCataId = ? order by createTime ";
		List<DatSystemMetaCata> childCates = gdao.queryHQL(childMetaHQL,cataId);
		for(DatSystemMetaCata cata:childCates){
			Map<String,Object> tempData = new HashMap<>();
			tempData.put("id",cata.getCataId());
			tempData.put("text",cata.getCataName());
			if(!getChildSysMetaById(cata.getCataId()).isEmpty()){
				List<Map<String,Object>> child = getChildSysMetaById(cata.getCataId());
				tempData.put("children",child);
			}
			data.add(tempData);
		}
		return data;
	}
	/**
	 * Returns the first match or null.
	 */
	public DatSystemMetaCata getMetaCataById(String cataId){

		String cataHQL = "from DatSystemMetaCata where cataId = ? ";
		List<DatSystemMetaCata> catas = gdao.queryHQL(cataHQL,cataId);
		if(!catas.isEmpty()){
			return catas.get(0);
		}
		return null;
	}
	
	/**
	 * Returns the first category with this name under this parent, or null.
	 */
	public DatSystemMetaCata getMetaCataByNameAndParentId(String cataName,String parentId){
		
		String cataHQL = "from DatSystemMetaCata where cataName = ? and parentCataId = ? ";
		List<DatSystemMetaCata> catas = gdao.queryHQL(cataHQL,cataName,parentId);
		if(!catas.isEmpty()){
			return catas.get(0);
		}
		return null;
	}
	
	/**
	 * Returns only direct children, ordered by creation time.
	 */
	public List<DatSystemMetaCata> getMetaByParentId(String parentCataId){
		String cataHQL = "from DatSystemMetaCata where parentCataId = ?  order by createTime";
		List<DatSystemMetaCata> catas = gdao.queryHQL(cataHQL,parentCataId);

		return catas;
	}

	/**
	 * Same as the one-argument form but restricted to one parent and without ordering, so the pick
	 * among duplicates is not defined by the query.
	 */
	public Map<String,Object> getChildSysMetaByCataName(String cateName, String parentCataId) {
		Map<String,Object> data = new HashMap<>();
		String metaHQL = "from DatSystemMetaCata where cataName = ? and parentCataId = ?";
		List<DatSystemMetaCata> cates = gdao.queryHQL(metaHQL,cateName,parentCataId);
		if(!cates.isEmpty()){
			DatSystemMetaCata cata = cates.get(0);
			data.put("id",cata.getCataId());
			data.put("text",cata.getCataName());
			if(!getChildSysMetaById(cata.getCataId()).isEmpty()){
				data.put("children", getChildSysMetaById(cata.getCataId()));
			}
		}
		return data;
	}
	//目录导航操作导出
	@SuppressWarnings("unchecked")
	public void export(String downloadPath,Map<String, Object> exportData) throws Exception {
		Map<String,Object> extendInfo = new HashMap<>();
		extendInfo.put("isLimited", false);

		// exportData.metaInfo is JSON carrying metaCataId and metaIds; a non-empty metaIds exports
		// only those entries grouped by category, otherwise the whole subtree under metaCataId is
		// exported.
		String metaInfoJson = String.valueOf(exportData.get("metaInfo"));
		JSONObject metaSeleted = JSON.parseObject(metaInfoJson);
		String metaCataId = metaSeleted.getString("metaCataId");
		JSONArray metaIdArry = metaSeleted.getJSONArray("metaIds");
		List<Map<String,Object>> metaExportData = new ArrayList<>();
		if(metaIdArry != null && metaIdArry.size() !=0){
			metaExportData = getMetaDataByMetaArray(metaIdArry);
		}else{
			metaExportData = getMetaDataByCataId(metaCataId,extendInfo);
		}

		FileUtil fileUtil =new FileUtil();
		// Each export writes to a new file named downloadPath, separator, random UUID and
		// ".metaInfo"; the method returns nothing, so the caller must find the file in that
		// directory.
		String basePath = new StringBuilder(String.valueOf(downloadPath)).append(File.separatorChar).append(UUID.randomUUID().toString()).append(".metaInfo").toString();
		fileUtil.writeMessageToFile(basePath,JSON.toJSONString(metaExportData));
	}

	public void saveImportFile(MultipartFile file, HttpServletRequest request,String creatorId) throws Exception {

		Map<String,Object> exData = new HashMap<>();
		/* 获取用户的IP地址 */
		String ipAddr = HttpRequestUtils.getRemoteHost(request);
		// The operation log is saved before the upload is examined.
		SysOptrLog log = new SysOptrLog();
		String uid = new StringBuilder("logid:")
				.append(UUID.randomUUID().toString()).toString();
		log.setLogId(uid);// 日志id
		log.setIpAddr(ipAddr);// ip地址
		log.setLogType("procsnapshot");// 操作日志类型
		log.setLogDescr("开始导入元数据信息");// 日志描述
		log.setLogAction("开始导入元数据信息");// 日志操作
		log.setOperateMan(creatorId);

		Timestamp tsnow = new Timestamp(new Date().getTime());
		log.setCreateTime(tsnow);

		gdao.save(log);

		Map<String, String> data =new HashMap<>();// 存储数据流文件的键值对列表
		// For an empty upload only the log entry is written.
		if (!file.isEmpty()) {
			InputStream inputStream = file.getInputStream();
			ZipInputStream zin = new ZipInputStream(inputStream);
			ZipEntry entry;
			//循环读取zip包里的文件
			while ((entry = zin.getNextEntry()) != null) {
				// The reader wraps the zip stream, so reading to null consumes just the current
				// entry; lines are joined without separators, which is harmless for JSON text.
				BufferedReader in = new BufferedReader(new InputStreamReader(zin,"utf-8"));
				StringBuffer fileContent =new StringBuffer("");
				String s;
				while((s =in.readLine())!=null){
					fileContent.append(s);
				}
				String tmp =fileContent.toString();
				//存储元数据信息
				if(entry.getName().endsWith(".metaInfo")){
					data.put("metaInfo", tmp);
				}

			}
			//关闭输入流
			zin.closeEntry();
			zin.close();
			//导入元数据信息
			String tmp =data.get("metaInfo");
			if(StringUtils.isNotBlank(tmp)){
				List<Map<String,Object>> metaInfo =new ArrayList<>();
				// DisableSpecialKeyDetect turns off fastjson's treatment of special keys such as
				// $ref while parsing the imported text.
				metaInfo =  (List<Map<String, Object>>) JSON.parse(tmp, Feature.DisableSpecialKeyDetect);
				if(metaInfo !=null && metaInfo.size() >0){
					//重新确定顶层分类的父分类，找不到时挂在根目录下
					Map<String,Object> topNode = metaInfo.get(0);
					DatSystemMetaCata cataInfo =getMetaCataById(String.valueOf(topNode.get("id")));
					JSONObject cata = JSONObject.parseObject(String.valueOf(topNode.get("cataInfo")), Feature.DisableSpecialKeyDetect);
					if(cataInfo != null){
						cata.put("parentCataId","0");
						DatSystemMetaCata cataParentInfoNow = getMetaCataById(cataInfo.getParentCataId());
						if(cataParentInfoNow != null){
							cata.put("parentCataId",cataParentInfoNow.getCataId());
						}
						// The adjusted JSON replaces the original cataInfo string because saveMeta
						// reads the category from that string.
						topNode.put("cataInfo",cata.toString());
					}else{
						cata.put("parentCataId","0");
						DatSystemMetaCata cataParentInfo =getMetaCataById(String.valueOf(topNode.get("parentId")));
						if(cataParentInfo != null){
							cata.put("parentCataId",cataParentInfo.getCataId());
						}
						topNode.put("cataInfo",cata.toString());
					}
				}
				try {
					// Any failure while saving is rethrown as an import error.
					saveMeta(metaInfo,exData);
				}catch (Exception e){
					throw new SmartformsException("导入元数据出错", e);
				}

			}
		}
	}

	/**
	 * Builds a one-element export list for a category: id, text and parentId, using empty strings
	 * when the category is unknown. With children, the subtree is built first and then filled in
	 * recursively; without children, the category's own cataInfo and metaData are attached
	 * directly.
	 */
	public List<Map<String,Object>> getMetaDataByCataId(String cataId,Map<String, Object> expendInfo){
		List<Map<String,Object>> listCata = new ArrayList<>();
		DatSystemMetaCata metaCata = getMetaCataById(cataId);
		Map<String,Object> metaData = new HashMap<>();//保存数据
		metaData.put("id",cataId);
		metaData.put("text",metaCata != null ?metaCata.getCataName():"");//分类名称
		metaData.put("parentId",metaCata!= null?metaCata.getParentCataId():"");//父Id
		List<Map<String,Object>> childrenCataMetaList =new ArrayList<>();
		childrenCataMetaList =getChildSysMetaById(cataId);
		if(childrenCataMetaList.size() >0 ){

			metaData.put("children",childrenCataMetaList);
			listCata.add(metaData);
			for(Map<String,Object> cata:listCata){

				setmetaDataByCataId(cata);
			}
		}else{

				List<DatSystemMeta>  metas = datSystemMetaService.getByCataId(cataId);
				metaData.put("cataInfo",JSON.toJSONString(metaCata));
				metaData.put("metaData",JSON.toJSONString(metas));
				listCata.add( metaData);
		}

		return  listCata;
	}
	/**
	 * Fills a node in place with its category and metadata as JSON strings, then recurses into any
	 * children, so every level of the subtree gets both keys.
	 */
	private void setmetaDataByCataId(Map<String ,Object> cataM){
		DatSystemMetaCata cataInfo = getMetaCataById(String.valueOf(cataM.get("id")));

		cataM.put("cataInfo",JSON.toJSONString(cataInfo));
		List<DatSystemMeta>  metas = datSystemMetaService.getByCataId(String.valueOf(cataM.get("id")));
		cataM.put("metaData",JSON.toJSONString(metas));
		if(cataM.containsKey("children")) {
			List<Map<String ,Object>> childCata =(List<Map<String ,Object>>)cataM.get("children");
			if(childCata != null && childCata.size()>0){
				for(Map<String ,Object> childNode : childCata){
					setmetaDataByCataId(childNode);
				}
			}
		}
	}
	/**
	 * Works top-down, saving each category before its metadata and before its children. The node's
	 * id decides whether a category exists; an existing one keeps its creator and createTime and
	 * is deleted and saved again from the imported fields, while a new one is stamped with the
	 * current user.
	 */
	private void saveMeta(List<Map<String, Object>> metaInfo,Map<String,Object> data) {
		Session session = SecurityUtils.getSubject().getSession();
		String curUserNum = (String)session.getAttribute("_currUserNum");
		if(metaInfo !=null && metaInfo.size() >0){
			for (Map<String, Object> meta:metaInfo){
				DatSystemMetaCata cataInfo = JSON.parseObject(String.valueOf(meta.get("cataInfo")),DatSystemMetaCata.class, Feature.DisableSpecialKeyDetect);
				DatSystemMetaCata oldCataInfo  =getMetaCataById(String.valueOf(meta.get("id")));
				if(oldCataInfo !=null){
					cataInfo.setCreator(oldCataInfo.getCreator());
					cataInfo.setCreateTime(oldCataInfo.getCreateTime());
					cataInfo.setUpdateBy(curUserNum);
					cataInfo.setUpdateTime(new Timestamp(System.currentTimeMillis()));
					gdao.delete(oldCataInfo);
					gdao.save(cataInfo);
				}else{
					cataInfo.setCreator(curUserNum);
					cataInfo.setCreateTime(new Timestamp(System.currentTimeMillis()));
					cataInfo.setUpdateBy(curUserNum);
					cataInfo.setUpdateTime(new Timestamp(System.currentTimeMillis()));
					gdao.save(cataInfo);
				}
				//元数据信息处理
				JSONArray metaData = (JSONArray) JSON.parse(String.valueOf(meta.get("metaData")), Feature.DisableSpecialKeyDetect);
				for(int i=0;i<metaData.size();i++){
					DatSystemMeta metaImport = JSON.parseObject(metaData.get(i).toString(), DatSystemMeta.class, Feature.DisableSpecialKeyDetect);
					DatSystemMeta old = datSystemMetaService.getMetaByMetaId(metaImport.getMetaId());
					if(old !=null){
						metaImport.setCreator(old.getCreator());
						metaImport.setCreateTime(old.getCreateTime());
						metaImport.setUpdateBy(curUserNum);
						metaImport.setUpdateTime(new Timestamp(System.currentTimeMillis()));
						gdao.delete(old);
						gdao.save(metaImport);
					}else{
						metaImport.setCreator(curUserNum);
						metaImport.setCreateTime(new Timestamp(System.currentTimeMillis()));
						metaImport.setUpdateBy(curUserNum);
						metaImport.setUpdateTime(new Timestamp(System.currentTimeMillis()));
						gdao.save(metaImport);
					}
				}

				// The children value is turned back into text and reparsed as a list; recursion
				// happens only when there is at least one child.
				List<Map<String, Object>> metaChildData = JSON.parseObject(String.valueOf(meta.get("children")),List.class, Feature.DisableSpecialKeyDetect);
				if(metaChildData !=null && metaChildData.size()>0){

					saveMeta(metaChildData,data);
				}
			}
		}
	}

	/**
	 * Each array element maps a category id to a metadata id; ids are grouped per category, e.g.
	 * [{"c1":"m1"},{"c1":"m2"},{"c2":"m3"}] gives c1→[m1,m2] and c2→[m3].
	 */
	public List<Map<String,Object>> getMetaDataByMetaArray(JSONArray metaIdArry) {
		List<Map<String, Object>> metaExportData = new ArrayList<>();
		Map<String, Object> data = new HashMap<>();
		for (int i = 0; i < metaIdArry.size(); i++) {
			JSONObject jo = JSON.parseObject(String.valueOf(metaIdArry.get(i)));
			for (String cata : jo.keySet()) {
				List<String> metaId = new ArrayList<>();
				if (data.containsKey(cata)) {
					List<String> tempMetaId = (List<String>) data.get(cata);
					tempMetaId.add(String.valueOf(jo.get(cata)));
				} else {
					metaId.add(String.valueOf(jo.get(cata)));
					data.put(cata, JSON.toJSON(metaId));
				}
			}
		}
		// One export node per category, with no children key; the order follows HashMap iteration,
		// not the input. Every category id must exist.
		for (String cata : data.keySet()) {
			Map<String, Object> tmepData = new HashMap<>();
			DatSystemMetaCata metaCata = getMetaCataById(cata);

			tmepData.put("id", metaCata.getCataId());
			tmepData.put("text", metaCata.getCataName());
			tmepData.put("parentId", metaCata.getParentCataId());
			tmepData.put("cataInfo", JSON.toJSONString(metaCata));
			List<DatSystemMeta> metas = new ArrayList<>();
			// The grouped ids are read back through JSON text as a List of strings.
			List<String> metaIds = JSON.parseObject(String.valueOf(data.get(cata)), List.class);
			for (String metaId : metaIds) {
				DatSystemMeta meta = datSystemMetaService.getMetaByMetaId(metaId);
				metas.add(meta);
			}
			tmepData.put("metaData", JSON.toJSONString(metas));
			metaExportData.add(tmepData);
		}
		return metaExportData;
	}

	/**
	 * Each element is a full metadata JSON object: an existing metaId is replaced while keeping
	 * its creator and createTime, an unknown one is inserted. The returned list is always empty.
	 */
	public List<Map<String,Object>> saveMetaDataByMetaArray(JSONArray metaIdArry) {
		Session session = SecurityUtils.getSubject().getSession();
		String curUserNum = (String)session.getAttribute("_currUserNum");
		List<Map<String, Object>> metaExportData = new ArrayList<>();
		for (int i = 0; i < metaIdArry.size(); i++) {
			DatSystemMeta metaInfo = JSON.parseObject(String.valueOf(metaIdArry.get(i)),DatSystemMeta.class, Feature.DisableSpecialKeyDetect);
			DatSystemMeta oldMeta  = datSystemMetaService.getMetaByMetaId(metaInfo.getMetaId());
			if(oldMeta == null){
				metaInfo.setCreator(curUserNum);
				metaInfo.setCreateTime(new Timestamp(System.currentTimeMillis()));
				metaInfo.setUpdateBy(curUserNum);
				metaInfo.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				gdao.save(metaInfo);
			}else{
				metaInfo.setCreator(oldMeta.getCreator());
				metaInfo.setCreateTime(oldMeta.getCreateTime());
				metaInfo.setUpdateBy(curUserNum);
				metaInfo.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				gdao.delete(oldMeta);
				gdao.save(metaInfo);
			}
		}
		return metaExportData;
	}

	/**
	 * Changes only parentCataId of the category with this id and leaves cataIdFullPath as it is;
	 * an unknown id does nothing.
	 */
	public void remountCataNode(String id,String remountId){
		String hql ="from DatSystemMetaCata where id = ? ";
		List<DatSystemMetaCata> catas =  gdao.queryHQL(hql,id);
		if(catas != null && catas.size() > 0){
			DatSystemMetaCata cata = catas.get(0);
			cata.setParentCataId(remountId);
			gdao.update(cata);
		}

	}

	/**
	 * A non-empty metaIdList copies exactly those entries; otherwise a non-blank oCataId copies
	 * every entry of that category; with neither, nothing happens.
	 */
	public void saveMetaDataCopyTo(String oCataId, List<String> metaIdList, String copyToCataId) throws SmartformsException {
		List<DatSystemMeta> metas = new ArrayList<>();
		if(metaIdList.size() > 0){
			String hql = "from DatSystemMeta where id in (:ids) ";
			Query query = gdao.getSession().createQuery(hql);
			query.setParameterList("ids", metaIdList);
			metas = query.list();
			saveCopyToMeta(metas, copyToCataId);
		}else if(!StringUtils.isBlank(oCataId)){
			String hql = "from DatSystemMeta where metaCataId = ?";
			metas = gdao.queryHQL(hql,oCataId);
			saveCopyToMeta(metas, copyToCataId);
		}
	}

	/**
	 * Each entry is cloned through a JSON round trip, so the loaded entity is left unchanged. The
	 * clone gets fresh timestamps, the current user and the target category. If the target already
	 * holds an entry with the same name, the clone takes over that entry's metaId and updates it
	 * instead of creating a duplicate.
	 */
	private void saveCopyToMeta(List<DatSystemMeta> metas,String copyToCataId) throws SmartformsException {
		if (metas != null && metas.size() > 0) {
			for (DatSystemMeta meta : metas) {
				Timestamp timestamp = new Timestamp(System.currentTimeMillis());
				Session session = SecurityUtils.getSubject().getSession();
				String curUserNum = (String) session.getAttribute("_currUserNum");
				DatSystemMeta newMeta = new DatSystemMeta();
				String metaData = JSON.toJSONString(meta);
				newMeta = JSON.parseObject(metaData, DatSystemMeta.class);
				newMeta.setCreateTime(timestamp);
				newMeta.setUpdateTime(timestamp);
				newMeta.setCreator(curUserNum);
				newMeta.setUpdateBy(curUserNum);
				newMeta.setMetaCataId(copyToCataId);
				DatSystemMeta isExist = datSystemMetaService.getMetaByMetaNameAndCataId(copyToCataId,newMeta.getMetaName());
				if(isExist == null){
					datSystemMetaService.create(newMeta);
				}else{
					newMeta.setMetaId(isExist.getMetaId());
					datSystemMetaService.update(newMeta);
				}
			}
		}
	}
}
