/*
 * Handles the system metadata category console through DatSystemMetaCataService. It saves and
 * deletes categories, lists them flat or as a tree, remounts a node by id onto remountId, and
 * copies metadata items from one category to another. Responses are maps with a boolean "state",
 * plus "data" for reads and "msg" on failure. The save, delete and read handlers catch only
 * SmartformsException, so any other exception escapes the handler; the remount and copy handlers
 * catch every Exception.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.DatSystemMetaCata;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DatSystemMetaCataService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 系统元数据分类结果返回
 */
@Controller
@RequestMapping("/console/systemMetaCata")
public class DatSystemMetaCataController extends BaseWebController{
	
	private final static Logger LOGGER = LoggerFactory.getLogger(DatSystemMetaCataController.class);
	@Autowired
	private DatSystemMetaCataService systemMetaCataService;
	
	@RequestMapping("/createOrUpdate")
	public @ResponseBody Map<String,Object> createOrUpdate(DatSystemMetaCata systemMetaCata){
		Map<String,Object> results = new HashMap<String,Object>();
		String writeLog = "";
		try {
			// Creator and updateBy are both set to the current employee before the branch, so an
			// update also overwrites the creator on the bound object. A blank cataId selects
			// create.
			systemMetaCata.setCreator(getEmployeeNum());
			systemMetaCata.setUpdateBy(getEmployeeNum());
			if (StringUtils.isBlank(systemMetaCata.getCataId())) {
				systemMetaCataService.create(systemMetaCata);
				writeLog = "新增系统元数据分类";
			}else {
				systemMetaCataService.update(systemMetaCata);
				writeLog = "更新系统元数据分类";
			}
			
			results.put("state", true);
		} catch (SmartformsException e) {
			LOGGER.error(writeLog+"时出现错误：", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	@RequestMapping("/delete")
	public @ResponseBody Map<String,Object> delete(String cataId){
		Map<String,Object> results = new HashMap<String,Object>();
		try {
			// Deletes a single category by cataId. A SmartformsException from the service becomes
			// state false with its message.
			systemMetaCataService.delete(cataId);
			results.put("state", true);
		} catch (SmartformsException e) {
			LOGGER.error("删除系统元数据时出现错误：", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	@RequestMapping("/getSystemMetaCatas")
	public @ResponseBody Map<String,Object> getSystemMetaCatas(){
		Map<String,Object> results = new HashMap<String,Object>();
		try {
			List<Map<String, Object>> systemMetaCatas = systemMetaCataService.getSystemMetaCatas();
			results.put("state", true);
			results.put("data", systemMetaCatas);
		} catch (SmartformsException e) {
			LOGGER.error("获取所有系统元数据分类时出现错误：", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	@RequestMapping("/getSystemMetaCataTree")
	public @ResponseBody Map<String,Object> getSystemMetaCataTree(){
		Map<String,Object> results = new HashMap<String,Object>();
		try {
			// The tree is requested with a null argument and returned under data.
			List<Map<String, Object>> systemMetaCatas = systemMetaCataService.getSystemMetaCataTree(null);
			results.put("state", true);
			results.put("data", systemMetaCatas);
		} catch (SmartformsException e) {
			LOGGER.error("获取分类树时出现错误：", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	/**
	 * 重新挂载节点
	 * @param id
	 * @param remountId
	 */
	public @ResponseBody @RequestMapping(value = "/remountCataNode") Map<String, Object> remountCataNode(String id,String remountId){
		Map<String, Object> data = new HashMap<>();
		try {
			systemMetaCataService.remountCataNode(id, remountId);
			data.put("state", true);
		} catch (Exception e) {
			data.put("state", false);
			// e.toString() puts the exception class name as well as its message into msg, and the
			// failure is not logged here.
			data.put("msg", e.toString());
		}
		return data;
	}
	
	/**
	 * 元数据赋值挂载
	 * @param oCataId
	 * @param metaIds
	 * @param copyToCataId
	 */
	@RequestMapping(value = "/metaDataCopyTo")
	public @ResponseBody Map<String, Object> metaDataCopyTo(String oCataId,String metaIds, String copyToCataId) {
		// metaIds must be a JSON array of ids. It is parsed before the try, so malformed JSON
		// throws out of the handler instead of producing a state false reply.
		List<String> metaIdList = (List<String>) JSON.parseObject(metaIds, List.class);
		Map<String, Object> data = new HashMap<>();
		try {
			// The parsed ids, the source category oCataId and the target copyToCataId go to the
			// service in one call.
			systemMetaCataService.saveMetaDataCopyTo(oCataId,metaIdList, copyToCataId);
			data.put("state", true);
		} catch (Exception e) {
			data.put("state", false);
			data.put("msg", e.toString());
			LOGGER.error("元数据赋值挂载错误", e);
		}
		return data;
	}
}
