/*
 * Publishes Redis messages on a background thread, but only when the first active BPM global
 * config has its pub/sub message setting equal to "enabled".
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

@Service
public class RedisPubSubService extends JedisPubSub {
	private static final Logger LOG = LoggerFactory
			.getLogger(RedisPubSubService.class);

	@Autowired(required = false)
	private JedisPool jedisPool;

	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;

	public void publish(final String channel, final String message) {
		
		// The config is read on every call, so changing the setting takes effect at the next
		// publish.
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();

		if ("enabled".equals(bpmcfg.getPsubMsg())) {
			// Each message gets its own thread, so the caller never waits on Redis, and publish
			// errors do not reach the caller.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Jedis jedis = jedisPool.getResource();

					try {
						jedis.publish(channel, message);
					} finally {
						// Closing in finally returns the connection to the pool even when publish
						// throws.
						jedis.close();
					}
				}
			}).start();
		}
		
		
	}

}
