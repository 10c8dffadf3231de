/*
 * Request listener that writes an MQTT liveness heartbeat at the start of every servlet request.
 * It builds a map holding the module name and the current time in epoch milliseconds and hands it
 * to MqttService under "modularAliveTime". Nothing is done when a request ends.
 */
package com.taldelor.smartforms.webload;

import com.taldelor.mq.service.MqttService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成mqtt存活心跳检测模块信息
 */
public class MqttHeartbeatListener implements ServletRequestListener {
	private static final Logger LOG = LoggerFactory.getLogger(MqttHeartbeatListener.class);

	@Override
	public void requestDestroyed(ServletRequestEvent requestEvent) {
	}

	/**
	 * 每次访问smartforms这个模块，就写入一次存活心跳信息
	 */
	@Override
	public void requestInitialized(ServletRequestEvent requestEvent) {
		Map<String, Object> params = new HashMap<String, Object>();
		String modularName = "smartforms";
		Long aliveTime = System.currentTimeMillis();

		params.put("name", modularName);
		params.put("updateTime", aliveTime);
		LOG.info("MQTT存活检测心脏线，正在检测中......");
		// The write runs synchronously on the request thread before the request is handled, so its
		// cost is added to every request.
		MqttService.writeInHeartbeatInfo(params, "modularAliveTime");
	}

}
