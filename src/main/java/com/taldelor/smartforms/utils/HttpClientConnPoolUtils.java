/*
 * Applies the BPM global config's client timeout as the default socket read timeout of an HTTP
 * connection pool. It uses the pool passed in, or HttpClientUtils' shared pool when none is given,
 * and does nothing when the config is null.
 */
package com.taldelor.smartforms.utils;

import org.apache.http.config.SocketConfig;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;

/**
 * HTTP连接池参数设置
 */
public class HttpClientConnPoolUtils {
	private static final Logger LOG = LoggerFactory.getLogger(HttpClientConnPoolUtils.class);

	/**
	 * 按BPM全局配置设置连接池：bpmClientTimeout作为连接池缺省的读取超时
	 * @param poolmgr 连接池；为空（尚未登记到ServletContext）时设置HttpClientUtils的共用连接池
	 * @param bpmcfg  BPM全局配置
	 */
	public static void setHttpPoolCfg(PoolingHttpClientConnectionManager poolmgr, BpmGlobalConfig bpmcfg) {
		if (bpmcfg == null) {
			return;
		}
		PoolingHttpClientConnectionManager target = poolmgr == null ? HttpClientUtils.sharedPool() : poolmgr;
		Integer timeout = bpmcfg.getBpmClientTimeout();
		// A null or non-positive setting falls back to HttpClientUtils.DEFAULT_TIMEOUT. Example: 0
		// uses the default, while 5000 sets a read timeout of 5000 ms.
		int ms = (timeout == null || timeout <= 0) ? HttpClientUtils.DEFAULT_TIMEOUT : timeout;
		target.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(ms).build());
		LOG.info("HTTP连接池读取超时已设置为" + ms + "毫秒");
	}
}
