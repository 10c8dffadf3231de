/*
 * Static HTTP helpers that send every request through one lazily created CloseableHttpClient
 * backed by a single pooling connection manager. Each doGet, doPost, doPut and doDel builds a
 * request and hands it to execute. execute reads the body as text and returns an HttpReturnStatus
 * with the HTTP status code. Any exception is turned into code -1 by errorStatus, so callers check
 * the code rather than catch exceptions. The same pool is also published under a ServletContext
 * attribute, and clients from getConnectionInPool draw from it too.
 */
package com.taldelor.smartforms.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.taldelor.smartforms.exentity.HttpReturnStatus;

/**
 * HTTP客户端工具（Apache HttpClient 4.5，共用一个连接池）
 * <p>连接池同时保存在ServletContext属性 _httpClientConnectionPool 中，供查看和调整（见HttpClientConnPoolUtils）。</p>
 */
public class HttpClientUtils {
	private static final Logger LOG = LoggerFactory.getLogger(HttpClientUtils.class);

	/** 连接池在ServletContext中的属性名 */
	private static final String POOL_ATTR = "_httpClientConnectionPool";

	/** 缺省超时（毫秒），与BPM配置 bpmClientTimeout 的缺省值一致 */
	static final int DEFAULT_TIMEOUT = 60000;

	/**
	 * The pool holds at most 200 open connections in total and 50 to any one route.
	 */
	private static final int POOL_MAX_TOTAL = 200;

	private static final int POOL_MAX_PER_ROUTE = 50;

	/**
	 * This pool is created once by sharedPool under the class lock and then shared by every client
	 * here.
	 */
	private static PoolingHttpClientConnectionManager pool;

	private static CloseableHttpClient sharedClient;

	/**
	 * 共用连接池（首次使用时创建）
	 */
	static synchronized PoolingHttpClientConnectionManager sharedPool() {
		// sharedPool is synchronized on the class, so concurrent first calls still create only one
		// pool. It sets a default socket read timeout of 60000 ms on the pool.
		if (pool == null) {
			pool = new PoolingHttpClientConnectionManager();
			pool.setMaxTotal(POOL_MAX_TOTAL);
			pool.setDefaultMaxPerRoute(POOL_MAX_PER_ROUTE);
			pool.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(DEFAULT_TIMEOUT).build());
		}
		return pool;
	}

	private static synchronized CloseableHttpClient sharedClient() {
		if (sharedClient == null) {
			// A shared connection manager means closing this client does not shut down the pool.
			// Connect and pool-wait timeouts are 60000 ms. A socket timeout of -1 leaves the read
			// timeout to the pool's 60000 ms SocketConfig.
			sharedClient = HttpClients.custom().setConnectionManager(sharedPool()).setConnectionManagerShared(true)
					.setDefaultRequestConfig(RequestConfig.copy(getRequestConfig(null)).setSocketTimeout(-1).build())
					.build();
		}
		return sharedClient;
	}

	/**
	 * 获取连接池，并登记到ServletContext属性 _httpClientConnectionPool
	 * @param srvctx ServletContext
	 * @return 连接池
	 */
	public static PoolingHttpClientConnectionManager getConnectionPool(ServletContext srvctx) {
		// This holds the same class lock as sharedPool, and the nested call re-enters it safely.
		// If the attribute already holds a pool, that pool is returned as it is, even if it is not
		// the shared one.
		synchronized (HttpClientUtils.class) {
			Object attr = srvctx.getAttribute(POOL_ATTR);
			if (attr instanceof PoolingHttpClientConnectionManager) {
				return (PoolingHttpClientConnectionManager) attr;
			}
			PoolingHttpClientConnectionManager poolmgr = sharedPool();
			srvctx.setAttribute(POOL_ATTR, poolmgr);
			return poolmgr;
		}
	}

	/**
	 * 获取使用连接池的HttpClient；调用方关闭该客户端不会关闭连接池
	 * @param srvctx ServletContext
	 * @return HttpClient
	 */
	public static CloseableHttpClient getConnectionInPool(ServletContext srvctx) {
		// Each call builds a new client on the pool. The caller should close it, and the pool
		// stays open.
		return HttpClients.custom().setConnectionManager(getConnectionPool(srvctx)).setConnectionManagerShared(true)
				.build();
	}

	/**
	 * 按超时时间生成请求配置（连接、读取、从池中取连接都使用该超时）
	 * @param timeout 超时毫秒数，为空或不大于0时使用60000
	 * @return 请求配置
	 */
	public static RequestConfig getRequestConfig(Integer timeout) {
		// Null, 0 or a negative value falls back to 60000. For example, 5000 sets all three
		// timeouts to 5000 ms.
		int ms = (timeout == null || timeout <= 0) ? DEFAULT_TIMEOUT : timeout;
		return RequestConfig.custom().setConnectTimeout(ms).setSocketTimeout(ms).setConnectionRequestTimeout(ms)
				.build();
	}

	/**
	 * 常用请求头
	 * @param type 报文类型，例如 json（Content-Type: application/json;charset=UTF-8）
	 * @return 请求头
	 */
	public static Map<String, String> getCommonHttpHeaders(String type) {
		Map<String, String> headers = new HashMap<String, String>();
		// For example, json gives Content-Type application/json;charset=UTF-8 and Accept
		// application/json.
		headers.put("Content-Type", "application/" + type + ";charset=UTF-8");
		headers.put("Accept", "application/" + type);
		return headers;
	}

	/**
	 * GET请求
	 * @param url    地址
	 * @param params 查询参数
	 * @return code为HTTP状态码，msg为响应内容；异常时code为-1，msg为异常信息
	 */
	public static HttpReturnStatus doGet(String url, Map<String, Object> params) {
		try {
			// URIBuilder keeps any query already in the url and appends encoded parameters,
			// skipping null values. A malformed url ends up in errorStatus with code -1.
			URIBuilder builder = new URIBuilder(url);
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (entry.getValue() != null) {
						builder.addParameter(entry.getKey(), String.valueOf(entry.getValue()));
					}
				}
			}
			return execute(new HttpGet(builder.build()), null);
		} catch (Exception e) {
			return errorStatus(url, e, null);
		}
	}

	/**
	 * 以表单（application/x-www-form-urlencoded）方式POST
	 * @param url    地址
	 * @param params 表单参数，值为null的参数不发送
	 * @return code为HTTP状态码，msg为响应内容；异常时code为-1，msg为异常信息
	 */
	public static HttpReturnStatus doPost(String url, Map<String, Object> params) {
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (entry.getValue() != null) {
						pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
					}
				}
			}
			// Parameters are form-encoded as UTF-8. A null or empty map sends an empty form body.
			post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
			return execute(post, null);
		} catch (Exception e) {
			return errorStatus(url, e, null);
		}
	}

	/**
	 * POST JSON报文
	 * @param url        地址
	 * @param body       报文
	 * @param exceptions 收集发生的异常
	 * @return code为HTTP状态码，msg为响应内容；异常时code为-1，msg为异常信息
	 */
	public static HttpReturnStatus doPost(String url, String body, List<Exception> exceptions) {
		// This uses the JSON headers from getCommonHttpHeaders, so the body is sent as
		// application/json in UTF-8.
		return doPost(url, body, getCommonHttpHeaders("json"), exceptions);
	}

	/**
	 * POST报文
	 * @param url     地址
	 * @param body    报文
	 * @param headers 请求头
	 * @return code为HTTP状态码，msg为响应内容；异常时code为-1，msg为异常信息
	 */
	public static HttpReturnStatus doPost(String url, String body, Map<String, String> headers) {
		// A new list is passed and then dropped, so with this overload failures are only logged
		// and reflected in the -1 code.
		return doPost(url, body, headers, new ArrayList<Exception>());
	}

	/**
	 * POST报文
	 * @param url        地址
	 * @param body       报文（UTF-8）
	 * @param headers    请求头（含Content-Type）
	 * @param exceptions 收集发生的异常
	 * @return code为HTTP状态码，msg为响应内容；异常时code为-1，msg为异常信息
	 */
	public static HttpReturnStatus doPost(String url, String body, Map<String, String> headers,
			List<Exception> exceptions) {
		try {
			HttpPost post = new HttpPost(url);
			// A null body is sent as empty. The entity's content type comes from the Content-Type
			// header, or JSON if there is none.
			post.setEntity(new StringEntity(body == null ? "" : body, contentTypeOf(headers)));
			// The headers go to execute, which sets every header except Content-Type, because the
			// entity already carries that.
			return execute(post, headers);
		} catch (Exception e) {
			return errorStatus(url, e, exceptions);
		}
	}

	/**
	 * PUT JSON报文
	 * @param url  地址
	 * @param body 报文
	 * @return code为HTTP状态码，msg为响应内容；异常时code为-1，msg为异常信息
	 */
	public static HttpReturnStatus doPut(String url, String body) {
		try {
			HttpPut put = new HttpPut(url);
			// A null or empty body sends the PUT with no entity at all.
			if (body != null && !body.isEmpty()) {
				put.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
			}
			return execute(put, null);
		} catch (Exception e) {
			return errorStatus(url, e, null);
		}
	}

	/**
	 * DELETE请求
	 * @param url 地址
	 * @return code为HTTP状态码，msg为响应内容；异常时code为-1，msg为异常信息
	 */
	public static HttpReturnStatus doDel(String url) {
		try {
			return execute(new HttpDelete(url), null);
		} catch (Exception e) {
			return errorStatus(url, e, null);
		}
	}

	private static ContentType contentTypeOf(Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				if ("Content-Type".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
					// The first Content-Type key matches whatever its case. A value without a
					// charset gets UTF-8, so application/xml becomes application/xml;
					// charset=UTF-8. An unparsable value throws into the caller's catch and yields
					// -1.
					ContentType type = ContentType.parse(entry.getValue());
					return type.getCharset() == null ? type.withCharset(StandardCharsets.UTF_8) : type;
				}
			}
		}
		return ContentType.APPLICATION_JSON;
	}

	private static HttpReturnStatus execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				// setHeader replaces any earlier header with the same name. Content-Type is
				// skipped, so the entity's type is the one sent.
				if (!"Content-Type".equalsIgnoreCase(entry.getKey())) {
					request.setHeader(entry.getKey(), entry.getValue());
				}
			}
		}
		// try-with-resources closes the response after the body is read, which releases the
		// connection back to the shared pool.
		try (CloseableHttpResponse response = sharedClient().execute(request)) {
			HttpEntity entity = response.getEntity();
			// The body is decoded with the charset the response declares, or with UTF-8 if it
			// declares none. A response without an entity gives an empty msg.
			String msg = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			HttpReturnStatus status = new HttpReturnStatus();
			// Error statuses are returned as normal results. For example, a 404 gives code 404
			// with the server's body, and only exceptions produce -1.
			status.setCode(response.getStatusLine().getStatusCode());
			status.setMsg(msg);
			return status;
		}
	}

	private static HttpReturnStatus errorStatus(String url, Exception e, List<Exception> exceptions) {
		// The failure is logged with its URL and, when the caller supplied a list, added to it. An
		// exception without a message reports its toString(), such as the bare class name.
		LOG.error("HTTP请求失败：" + url, e);
		if (exceptions != null) {
			exceptions.add(e);
		}
		HttpReturnStatus status = new HttpReturnStatus();
		status.setCode(-1);
		status.setMsg(e.getMessage() == null ? e.toString() : e.getMessage());
		return status;
	}
}
