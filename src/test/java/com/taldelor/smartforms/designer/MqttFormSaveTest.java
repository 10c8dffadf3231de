/*
 * Checks that saving a form publishes a JSON message on the CodeSearchCreateService MQTT topic
 * carrying the form's name and code. It uses a Paho client against the local broker on port 1883.
 * The subscription is made before the form is saved, so the message cannot be published before
 * anyone listens.
 */
package com.taldelor.smartforms.designer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** 需要本机的MQTT代理(Debian的mosquitto, tcp://localhost:1883) */
public class MqttFormSaveTest extends DesignerTestBase {

	@Test
	public void savingAFormPublishesItsCode() throws Exception {
		BlockingQueue<String> messages = new ArrayBlockingQueue<>(10);
		// A client id suffixed with nanoTime stays unique, so a second run connecting at the same
		// time does not make the broker drop this client for a duplicate id.
		MqttClient sub = new MqttClient("tcp://localhost:1883", "mqtt-test-" + System.nanoTime(), new MemoryPersistence());
		sub.connect();
		try {
			// The callback turns each payload from UTF-8 into a string and queues it. The queue
			// holds ten messages; add throws once it is full.
			sub.subscribe("CodeSearchCreateService", (t, m) -> messages.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
			MockHttpSession s = signIn();
			createForm(s, createApp(s, "TAPP8"), "MQFORM", "<p>mq</p>");
			// poll returns null if no message arrives within ten seconds, and the first
			// containsString assertion then fails on that null.
			String msg = messages.poll(10, TimeUnit.SECONDS);
			assertThat(msg, containsString("\"formName\":\"MQFORM\""));
			assertThat(msg, containsString("\"code\":\"<p>mq</p>\""));
		} finally {
			sub.disconnect();
		}
	}
}
