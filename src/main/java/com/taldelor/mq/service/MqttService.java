/*
 * Publishes messages and retained heartbeats to an MQTT broker, and subscribes to configured
 * topics, all through one shared static Paho client. Settings are read once from the classpath
 * properties file, and cfg lets a JVM system property override each key. getClient lazily creates
 * the client, reconnects it when it is not connected, and returns null on failure. publish and
 * startTopicSub both skip their work on null.
 */
package com.taldelor.mq.service;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT消息服务: 发布消息、写入存活心跳、订阅主题
 * 代理地址等取自smartforms.properties的mqtt.*配置
 */
public class MqttService {

	private static final Logger LOG = LoggerFactory.getLogger(MqttService.class);

	private static final Properties CFG = new Properties();

	private static MqttClient client;

	static {
		try (InputStream in = MqttService.class.getResourceAsStream("/smartforms.properties")) {
			// A read failure is only logged and leaves CFG empty, so every key must then come from
			// system properties or cfg returns null.
			CFG.load(in);
		} catch (IOException e) {
			LOG.error("读取MQTT配置失败", e);
		}
	}

	private static String cfg(String key) {
		// A system property wins over the file; with neither set the result is null, e.g. a
		// missing mqtt.username skips authentication.
		return System.getProperty(key, CFG.getProperty(key));
	}

	/**
	 * 取得已连接的共享客户端, 连接失败返回null
	 */
	private static synchronized MqttClient getClient() {
		if (client != null && client.isConnected()) {
			return client;
		}
		try {
			// Built once with a random client ID and in-memory persistence; later calls reuse this
			// instance and only call connect again.
			if (client == null) {
				client = new MqttClient(cfg("mqtt.broker"), "smartforms-" + UUID.randomUUID(), new MemoryPersistence());
			}
			MqttConnectOptions options = new MqttConnectOptions();
			options.setAutomaticReconnect(true);
			// Paho takes this timeout in seconds.
			options.setConnectionTimeout(3);
			// Credentials are sent only for a non-blank user name; a missing password becomes an
			// empty char array.
			if (StringUtils.isNotBlank(cfg("mqtt.username"))) {
				options.setUserName(cfg("mqtt.username"));
				options.setPassword(StringUtils.defaultString(cfg("mqtt.password")).toCharArray());
			}
			client.connect(options);
			return client;
		} catch (MqttException e) {
			LOG.error("连接MQTT代理" + cfg("mqtt.broker") + "失败", e);
			return null;
		}
	}

	private static void publish(String topic, String message, boolean retained) {
		MqttClient mqtt = getClient();
		if (mqtt == null) {
			return;
		}
		try {
			MqttMessage mqttMessage = new MqttMessage(message.getBytes(StandardCharsets.UTF_8));
			// QoS 1 asks for at-least-once delivery, so subscribers may see duplicates.
			mqttMessage.setQos(1);
			mqttMessage.setRetained(retained);
			mqtt.publish(topic, mqttMessage);
		} catch (MqttException e) {
			LOG.error("MQTT消息发布失败, topic=" + topic, e);
		}
	}

	/**
	 * 发布消息
	 * @param params clientId: 发送方标识, topicName: 消息主题
	 * @param message 消息内容
	 * @param aliveTopic 记录发送方存活时间的主题
	 */
	public static void sendPubMessage(Map<String, Object> params, String message, String aliveTopic) {
		// A missing topicName becomes the literal topic "null" through String.valueOf. The
		// heartbeat is written even when this publish fails, because publish logs and swallows
		// errors.
		publish(String.valueOf(params.get("topicName")), message, false);
		writeInHeartbeatInfo(params, aliveTopic);
	}

	/**
	 * 写入存活心跳信息(保留消息)
	 * @param params 心跳信息
	 * @param aliveTopic 心跳主题
	 */
	public static void writeInHeartbeatInfo(Map<String, Object> params, String aliveTopic) {
		// Retained, so the broker keeps the latest heartbeat on aliveTopic for any later
		// subscriber.
		publish(aliveTopic, JSON.toJSONString(params), true);
	}

	/**
	 * 订阅mqtt.subTopics配置的主题(逗号分隔), 收到的消息写入日志
	 */
	public void startTopicSub() {
		MqttClient mqtt = getClient();
		String topics = cfg("mqtt.subTopics");
		if (mqtt == null || StringUtils.isBlank(topics)) {
			return;
		}
		// Topics are trimmed, so "a, b" subscribes to "a" and "b"; a failed subscription is logged
		// and the loop continues with the next topic.
		for (String topic : topics.split(",")) {
			try {
				mqtt.subscribe(topic.trim(), (t, msg) -> LOG.info("收到MQTT消息, topic=" + t + ": "
						+ new String(msg.getPayload(), StandardCharsets.UTF_8)));
			} catch (MqttException e) {
				LOG.error("MQTT主题订阅失败, topic=" + topic, e);
			}
		}
	}
}
