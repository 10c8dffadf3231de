/*
 * Plain create, read, update and delete for SysLogConfiguration rows, each holding a title and a
 * path, through an injected GenericDao. create stamps the id, times and users and returns the new
 * id. update and delete look each row up by id first and skip ids with no row, so neither reports
 * a missing one. Lists are paged and ordered newest first by createTime.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.dao.GenericDao;
import com.taldelor.smartforms.entity.SysLogConfiguration;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SysLogConfigurationService {

	private static final Logger logger = LoggerFactory.getLogger(SysLogConfigurationService.class);

	@Resource
	private GenericDao gdao;
	
	public long countAll(){
		long count = gdao.countAll(SysLogConfiguration.class);
		return count;
	}

	public List<SysLogConfiguration> listAll(int page, int rows) {
		List<SysLogConfiguration> logs = gdao.findPageByOrder(SysLogConfiguration.class, "createTime desc", page, rows);

		return logs;
	}

	public SysLogConfiguration load(String logId) {
		SysLogConfiguration log = gdao.findById(SysLogConfiguration.class, logId);
		return log;
	}
	
	
	/**
	 * The id is "logCfg:" plus a random UUID; createTime and updateTime share one timestamp and
	 * creator doubles as updateBy, so a new row reads as never updated.
	 */
	public String create(String logTitle, String logPath, String creator) {
		
		SysLogConfiguration sysLogConfiguration = new SysLogConfiguration();
		String uid = "logCfg:" + UUID.randomUUID().toString();
		sysLogConfiguration.setLogId(uid);
		sysLogConfiguration.setLogTitle(logTitle);
		sysLogConfiguration.setLogPath(logPath);
		Timestamp tsnow = new java.sql.Timestamp(new Date().getTime());
		sysLogConfiguration.setCreateTime(tsnow);
		sysLogConfiguration.setUpdateTime(tsnow);
		sysLogConfiguration.setCreator(creator);
		sysLogConfiguration.setUpdateBy(creator);
		gdao.save(sysLogConfiguration);		
		return uid;
	}
	
	 /**
	  * Each id is looked up and deleted on its own, so unknown ids are ignored.
	  */
	 public void delete(List<String> logIds) {
		 for(String logId : logIds) {
			 SysLogConfiguration sysLogConfiguration = gdao.findById(SysLogConfiguration.class, logId);
			 if(sysLogConfiguration != null) {
				 gdao.delete(sysLogConfiguration);
			 }
		 }
	 }
	 
	 /**
	  * creator and createTime are left unchanged; only the title, path, updateTime and updateBy
	  * are written.
	  */
	 public void update(String logTitle, String logPath, String updateBy, String logId) {
		 SysLogConfiguration sysLogConfiguration = gdao.findById(SysLogConfiguration.class, logId);
		 if(sysLogConfiguration != null) {
			 sysLogConfiguration.setLogTitle(logTitle);
			 sysLogConfiguration.setLogPath(logPath);
			 Timestamp tsnow = new java.sql.Timestamp(new Date().getTime());
			 sysLogConfiguration.setUpdateTime(tsnow);
			 sysLogConfiguration.setUpdateBy(updateBy);
			 gdao.update(sysLogConfiguration);
		 }
	 }

}
