/*
 * Reads and writes named caches from the Spring bean "cacheManager", looking the manager up again
 * on every call. A missing cache or a null key makes reads return null and writes do nothing; only
 * the missing-cache case is logged.
 */
package com.taldelor.smartforms.utils;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统缓存工具，缓存由Spring的cacheManager提供（_sysTmpData、_bpmPushMsg、_tplText）
 */
public class CacheUtil {
	private static final Logger LOG = LoggerFactory.getLogger(CacheUtil.class);

	private static Cache getCache(String cacheName) {
		CacheManager cacheManager = (CacheManager) SpringContextUtils.getBean("cacheManager");
		Cache cache = cacheManager.getCache(cacheName);
		if (cache == null) {
			LOG.warn("缓存不存在：" + cacheName);
		}
		return cache;
	}

	/**
	 * 读取缓存
	 * @param cacheName 缓存名
	 * @param key       键
	 * @return 缓存的对象，不存在时返回null
	 */
	public static Object getObject(String cacheName, String key) {
		Cache cache = getCache(cacheName);
		if (cache == null || key == null) {
			return null;
		}
		Cache.ValueWrapper wrapper = cache.get(key);
		// A null wrapper means the key is absent, while a wrapper can also hold a cached null.
		// Both cases return null, so callers cannot tell them apart.
		return wrapper == null ? null : wrapper.get();
	}

	/**
	 * 写入缓存
	 * @param cacheName 缓存名
	 * @param key       键
	 * @param value     值
	 */
	public static void putCache(String cacheName, String key, Object value) {
		Cache cache = getCache(cacheName);
		if (cache == null || key == null) {
			return;
		}
		// Writing an existing key replaces its earlier value.
		cache.put(key, value);
	}
}
