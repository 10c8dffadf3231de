// Stand-in for the CodeSearchCreateService consumer: indexes the form code smartforms publishes over MQTT into the codeinfo index.
package search;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 收听主题 CodeSearchCreateService(表单/子表单保存时由 DetFormDefineService 等发布:
 * type, appId, formId, appName, createTime, updateTime, formName, code),
 * 以 formId 为ID写入索引 codeinfo(类型为消息的type), 代码放在 code.content 供代码检索页(SearchCodeController)查询。
 */
public class CodeSearchIndexer {

	public static final String TOPIC = "CodeSearchCreateService";

	public static MqttClient start(String broker, SearchStandIn standIn) throws Exception {
		MqttClient client = new MqttClient(broker, "codesearch-" + UUID.randomUUID(), new MemoryPersistence());
		MqttConnectOptions opts = new MqttConnectOptions();
		opts.setAutomaticReconnect(true);
		opts.setCleanSession(true);
		client.connect(opts);
		client.subscribe(TOPIC, (topic, msg) -> index(standIn, new String(msg.getPayload(), StandardCharsets.UTF_8)));
		return client;
	}

	static void index(SearchStandIn standIn, String message) {
		JSONObject doc = JSON.parseObject(message);
		JSONObject code = new JSONObject();
		code.put("content", doc.getString("code"));
		doc.put("code", code);
		JSONObject meta = new JSONObject();
		meta.put("_id", doc.getString("formId"));
		JSONObject action = new JSONObject();
		action.put("index", meta);
		synchronized (standIn) {
			standIn.bulk("codeinfo", doc.getString("type"), action.toJSONString() + "\n" + doc.toJSONString() + "\n");
		}
	}
}
