/*
 * At web-application start-up, creates an MqttService, starts its topic subscription and logs that
 * it started; shutdown does nothing.
 */
package com.taldelor.smartforms.webload;

import com.taldelor.mq.service.MqttService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttServiceInitListener implements ServletContextListener {
	private static final Logger LOG = LoggerFactory.getLogger(MqttServiceInitListener.class);

	@Override
	public void contextDestroyed(ServletContextEvent srvctxEvt) {
	}

	@Override
	public void contextInitialized(ServletContextEvent srvctxEvt) {
		MqttService mqttsrv = new MqttService();
		mqttsrv.startTopicSub();
		// Because this follows the call, the line is logged only if startTopicSub returns without
		// throwing.
		LOG.info("MQTT topic sub started......");
	}

}
