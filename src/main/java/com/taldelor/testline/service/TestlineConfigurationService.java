package com.taldelor.testline.service;

import com.taldelor.smartforms.service.SysConfigurationService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 测试流程配置：与系统配置同存于 SYS_CONFIGURATION，类型名为 testline
 */
@Service
public class TestlineConfigurationService {

	/** 测试流程配置在 SYS_CONFIGURATION 中的类型名 */
	public static final String TYPE_NAME = "testline";

	@Autowired
	private SysConfigurationService sysConfigurationService;

	/**
	 * 获取测试流程配置，未配置时返回空Map
	 *
	 * @return 配置项
	 */
	public Map<String, Object> getConfiguration() {
		Map<String, Object> config = sysConfigurationService.getSysConfiguration(TYPE_NAME);
		return (config == null) ? new HashMap<String, Object>() : config;
	}

	/**
	 * 保存/更新测试流程配置
	 *
	 * @param cfgId 配置ID，为空时新建
	 * @param content 配置项
	 * @param userName 操作人
	 * @throws Exception
	 */
	public void saveOrUpdate(String cfgId, JSONObject content, String userName) throws Exception {
		sysConfigurationService.saveOrUpdate(cfgId, content, TYPE_NAME, userName, null, null);
	}
}
