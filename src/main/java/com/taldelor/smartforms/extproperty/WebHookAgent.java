/*
 * Fans a workflow or system notice out to the webhooks configured for each pusher and reports the
 * HTTP outcome as a JSON string. Each sender parses its message with fastjson, splits a
 * comma-separated pusher list, and asks WebHookService for the valid Webhook rows of each pusher.
 * It then builds a body from the row's type: a MessageFormat text template sent as a form field, a
 * markdown JSON template, or the message itself. Posting goes through HttpClientUtils.doPost,
 * whose status is copied into the result object. test sends to one given Webhook with no lookup,
 * and sysNoticeInfo posts a message that is already formatted.
 */
package com.taldelor.smartforms.extproperty;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.Webhook;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.WebHookService;
import com.taldelor.smartforms.utils.FormatStr;
import com.taldelor.smartforms.utils.HttpClientUtils;
import com.taldelor.smartforms.utils.SpringContextUtils;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static senders and a logger; each sender returns a JSON string with resultCode and
 * resultMsg instead of throwing.
 */
public class WebHookAgent {
	/**
	 * 日志
	 */
	private static final Logger LOG = LoggerFactory.getLogger(WebHookAgent.class);

	/**
	 * 事件调用方法
	 * 
	 * @param message
	 *            事物信息
	 * @return
	 */
	public static String execute(String message) {
		// Starts as code 0 with an empty message, which is what is returned when no webhook is
		// found for any pusher.
		JSONObject jsoResult = new JSONObject();
		jsoResult.put("resultCode", 0);
		jsoResult.put("resultMsg", "");

		// Parsing, bean lookup and every post share this one try, so the first exception stops all
		// remaining pushers and webhooks.
		try {
			// 参数转换
			JSONObject messages = JSONObject.parseObject(message);

			// The service is fetched from the Spring context on each call because this class is
			// static and not itself a bean.
			WebHookService webHookService = (WebHookService) SpringContextUtils.getBean("webHookService");

			String pushers = messages.getString("pushers");
			// Drops one trailing comma, so "a,b," becomes "a,b" and splits into ["a","b"]; a
			// missing pushers key gives null here and ends the call with -1.
			pushers = pushers.endsWith(",") ? pushers.substring(0, pushers.length() - 1) : pushers;

			List<String> pusher = Arrays.asList(pushers.split(","));

			// 获取配置信息
			for (int j = 0; j < pusher.size(); j++) {
				// Rows are looked up per pusher using the form id and app id from the message, so
				// one pusher may yield several webhooks or none.
				List<Webhook> webhooks = webHookService.findValidWebhook(messages.getString("formId"),
						messages.getString("appId"), pusher.get(j));

				// A fresh list per pusher is handed to every doPost made for that pusher.
				List<Exception> exceptions = new ArrayList<Exception>();

				// 循环调用
				for (int i = 0; i < webhooks.size(); i++) {
					// The type is compared with equals on the row's value, so a row with a null
					// type throws and the call returns -1.
					if (webhooks.get(i).getType().equals("0")) {
						// 响应类型:0:文字 1：markdown格式

						String str = "'{'\"text\":\"【{0}】 <{1}|{2}>\n \u7533\u8bf7\u4eba:{3} \n \u5f53\u524d\u73af\u8282:{4}  {5} \n  \u6d41\u7a0b\u540d\u79f0\uff1a{6}  \n  \u66f4\u65b0\u65f6\u95f4:{7} \"'}'";

						// In a MessageFormat pattern '{' and '}' quote literal braces, so only {0}
						// to {7} are replaced; argument {5} stays empty unless approval is
						// non-blank, and every value is JSON-escaped before it lands inside the
						// quoted text.
						str = MessageFormat.format(str, FormatStr.escapeJson(messages.getString("source")), FormatStr.escapeJson(messages.getString("link")),
								FormatStr.escapeJson(messages.getString("title")), FormatStr.escapeJson(messages.getString("draft")),
								FormatStr.escapeJson(messages.getString("taskphase")),
								(StringUtils.isNotBlank(messages.getString("approval"))
										? " \n \u5ba1\u6279\u610f\u89c1:" + FormatStr.escapeJson(messages.getString("approval")) : ""),
								FormatStr.escapeJson(messages.getString("bpdName")), FormatStr.escapeJson(messages.getString("updateTime")));

						Map<String, String> header = new HashMap<String, String>();
						header.put("Content-Type", "application/x-www-form-urlencoded");

						// The JSON text travels as the URL-encoded form field payload, so a space
						// becomes "+" and the braces become percent escapes.
						str = "payload=" + URLEncoder.encode(str, "UTF-8");

						// 发送请求
						HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.get(i).getUrl(), str, header,
								exceptions);

						// Each post overwrites the result, so the returned status is that of the
						// last webhook posted across all pushers.
						jsoResult.put("resultCode", hstatus.getCode());
						jsoResult.put("resultMsg", hstatus.getMsg());
					} else if (webhooks.get(i).getType().equals("1")) {
						// 响应类型:0:文字 1：markdown格式

						String str = "'{'\"msgtype\": \"markdown\",\"markdown\": '{'\"title\":\"{0}\",\"text\": \"【{1}】  [{2}]({3}) \n > \u7533\u8bf7\u4eba\uff1a{4}  \n > \u5f53\u524d\u73af\u8282\uff1a{5}  {6} \n > \u6d41\u7a0b\u540d\u79f0\uff1a{7}\n >###### \u66f4\u65b0\u65f6\u95f4\uff1a{8}  \n\" '}}'";

						// The approval line is built separately and passed in as {6}, so the
						// template keeps a fixed slot even when there is no approval.
						String note = (StringUtils.isNotBlank(messages.getString("approval"))
								? " \n > \u5ba1\u6279\u610f\u89c1:" + FormatStr.escapeJson(messages.getString("approval")) + " \n " : "");

						// source fills both {0} (title) and {1} (bracketed prefix); title and link
						// fill {2} and {3} to form the markdown link [title](link).
						str = MessageFormat.format(str, FormatStr.escapeJson(messages.getString("source")), FormatStr.escapeJson(messages.getString("source")),
								FormatStr.escapeJson(messages.getString("title")), FormatStr.escapeJson(messages.getString("link")), FormatStr.escapeJson(messages.getString("draft")),
								FormatStr.escapeJson(messages.getString("taskphase")), note, FormatStr.escapeJson(messages.getString("bpdName")),
								FormatStr.escapeJson(messages.getString("updateTime")));

						Map<String, String> header = new HashMap<String, String>();
						// Unlike type 0, the markdown JSON is posted as the raw body, with no form
						// encoding.
						header.put("Content-Type", "application/json");

						HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.get(i).getUrl(), str, header,
								exceptions);

						jsoResult.put("resultCode", hstatus.getCode());
						jsoResult.put("resultMsg", hstatus.getMsg());
					} else {
						// 默认为自定义，即透传响应

						Map<String, String> header = new HashMap<String, String>();
						header.put("Content-Type", "application/json");

						// Any other type gets the whole incoming message, re-serialized by
						// fastjson, as its JSON body.
						HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.get(i).getUrl(),
								messages.toJSONString(), header, exceptions);

						jsoResult.put("resultCode", hstatus.getCode());
						jsoResult.put("resultMsg", hstatus.getMsg());
					}
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);

			// Replaces any status already stored; for an exception without a message, resultMsg is
			// null.
			jsoResult.put("resultCode", -1);
			jsoResult.put("resultMsg", e.getMessage());
		}

		return jsoResult.toJSONString();
	}

	/**
	 * 调用webhook
	 * 
	 * @param webhooks
	 * @param message
	 * @return
	 */
	public static String test(Webhook webhooks, String message) {
		// Formats and posts the sample message to the single given webhook, choosing the template
		// by getType and one label by getHookType, and returns the same resultCode/resultMsg JSON
		// as execute.
		JSONObject jsoResult = new JSONObject();
		jsoResult.put("resultCode", 0);
		jsoResult.put("resultMsg", "");

		try {
			// 参数转换
			JSONObject messages = JSONObject.parseObject(message);

			List<Exception> exceptions = new ArrayList<Exception>();

			// No service lookup happens here; a null webhooks argument or null type is caught
			// below and returns -1.
			if (webhooks.getType().equals("0")) {
				// 响应类型:0:文字 1：markdown格式

				String str = "'{'\"text\":\"【{0}】 <{1}|{2}>\n \u7533\u8bf7\u4eba:{3} \n \u5f53\u524d\u73af\u8282:{4}  {5} \n  "
						+ ("0".equals(webhooks.getHookType()) ? "\u6d41\u7a0b\u540d\u79f0" : "\u901a\u77e5\u7c7b\u578b")
						+ "\uff1a{6}  \n  \u66f4\u65b0\u65f6\u95f4:{7} \"'}'";

				// The label before {6} was chosen when the pattern was built: one text for
				// hookType "0", another for any other value, including null. Message values go in
				// as read, without escapeJson.
				str = MessageFormat.format(str, messages.getString("source"), messages.getString("link"),
						messages.getString("title"), messages.getString("draft"), messages.getString("taskphase"),
						(StringUtils.isNotBlank(messages.getString("approval"))
								? " \n \u5ba1\u6279\u610f\u89c1:" + messages.getString("approval") : ""),
						messages.getString("bpdName"), messages.getString("updateTime"));

				Map<String, String> header = new HashMap<String, String>();
				header.put("Content-Type", "application/x-www-form-urlencoded");

				// Same form encoding as in execute: the formatted JSON becomes the value of
				// payload.
				str = "payload=" + URLEncoder.encode(str, "UTF-8");

				// 发送请求
				HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.getUrl(), str, header, exceptions);

				jsoResult.put("resultCode", hstatus.getCode());
				jsoResult.put("resultMsg", hstatus.getMsg());
			} else if (webhooks.getType().equals("1")) {
				// 响应类型:0:文字 1：markdown格式

				String str = "'{'\"msgtype\": \"markdown\",\"markdown\": '{'\"title\":\"{0}\",\"text\": \"【{1}】  [{2}]({3}) \n > \u7533\u8bf7\u4eba\uff1a{4}  \n > \u5f53\u524d\u73af\u8282\uff1a{5}  {6} \n > "
						+ ("0".equals(webhooks.getHookType()) ? "\u6d41\u7a0b\u540d\u79f0" : "\u901a\u77e5\u7c7b\u578b")
						+ "\uff1a{7}\n >###### \u66f4\u65b0\u65f6\u95f4\uff1a{8}  \n\" '}}'";

				String note = (StringUtils.isNotBlank(messages.getString("approval"))
						? " \n > \u5ba1\u6279\u610f\u89c1:" + messages.getString("approval") + " \n " : "");

				// Argument order matches execute's markdown case: source twice, then title, link,
				// draft, taskphase, note, bpdName and updateTime.
				str = MessageFormat.format(str, messages.getString("source"), messages.getString("source"),
						messages.getString("title"), messages.getString("link"), messages.getString("draft"),
						messages.getString("taskphase"), note, messages.getString("bpdName"),
						messages.getString("updateTime"));

				Map<String, String> header = new HashMap<String, String>();
				header.put("Content-Type", "application/json");

				HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.getUrl(), str, header, exceptions);

				jsoResult.put("resultCode", hstatus.getCode());
				jsoResult.put("resultMsg", hstatus.getMsg());
			} else {
				// 默认为自定义，即透传响应

				Map<String, String> header = new HashMap<String, String>();
				header.put("Content-Type", "application/json");

				// A custom webhook receives the parsed message written back out as JSON.
				HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.getUrl(), messages.toJSONString(), header,
						exceptions);

				jsoResult.put("resultCode", hstatus.getCode());
				jsoResult.put("resultMsg", hstatus.getMsg());
			}

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);

			jsoResult.put("resultCode", -1);
			jsoResult.put("resultMsg", e.getMessage());
		}

		return jsoResult.toJSONString();
	}

	/**
	 * 系统事件调用方法
	 * 
	 * @param message
	 *            事物信息
	 * @return
	 */
	public static String sysNotice(String message) {
		// Sends a system notice with source, title and noticeContext to the webhooks of each
		// listed pusher, stamping the text formats with the time of sending.
		JSONObject jsoResult = new JSONObject();
		jsoResult.put("resultCode", 0);
		jsoResult.put("resultMsg", "");

		try {
			// 参数转换
			JSONObject messages = JSONObject.parseObject(message);

			WebHookService webHookService = (WebHookService) SpringContextUtils.getBean("webHookService");

			String pushers = messages.getString("pushers");
			pushers = pushers.endsWith(",") ? pushers.substring(0, pushers.length() - 1) : pushers;

			List<String> pusher = Arrays.asList(pushers.split(","));

			// 获取配置信息
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The time is formatted once before the loop, so every webhook of every pusher gets
			// the same send time; the formatter is local to this call.
			String updTime = sdf.format(new Date());
			for (int j = 0; j < pusher.size(); j++) {
				// Rows are found by the message's source and the pusher, not by form and app ids
				// as in execute.
				List<Webhook> webhooks = webHookService.findValidWebhook(messages.getString("source"), pusher.get(j));

				List<Exception> exceptions = new ArrayList<Exception>();

				// 循环调用
				for (int i = 0; i < webhooks.size(); i++) {
					if (webhooks.get(i).getType().equals("0")) {
						// 响应类型:0:文字 1：markdown格式

						String str = "'{'\"text\":\"【{0}】 <{1}>\n  {2} \n   \u53d1\u9001\u65f6\u95f4:{3} \"'}'";

						// Only four arguments: the template carries source, title, notice text and
						// the send time.
						str = MessageFormat.format(str, FormatStr.escapeJson(messages.getString("source")), FormatStr.escapeJson(messages.getString("title")),
								FormatStr.escapeJson(messages.getString("noticeContext")), updTime);

						Map<String, String> header = new HashMap<String, String>();
						header.put("Content-Type", "application/x-www-form-urlencoded");

						str = "payload=" + URLEncoder.encode(str, "UTF-8");

						// 发送请求
						HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.get(i).getUrl(), str, header,
								exceptions);

						jsoResult.put("resultCode", hstatus.getCode());
						jsoResult.put("resultMsg", hstatus.getMsg());
					} else if (webhooks.get(i).getType().equals("1")) {
						// 响应类型:0:文字 1：markdown格式

						String str = "'{'\"msgtype\": \"markdown\",\"markdown\": '{'\"title\":\"{0}\",\"text\": \"【{1}】  {2} \n > {3}  \n  >###### \u66f4\u65b0\u65f6\u95f4\uff1a{4}  \n\" '}}'";

						// source again fills both the markdown title and the bracketed prefix; {3}
						// is the notice text and {4} the shared send time.
						str = MessageFormat.format(str, FormatStr.escapeJson(messages.getString("source")), FormatStr.escapeJson(messages.getString("source")),
								FormatStr.escapeJson(messages.getString("title")), FormatStr.escapeJson(messages.getString("noticeContext")), updTime);

						Map<String, String> header = new HashMap<String, String>();
						header.put("Content-Type", "application/json");

						HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.get(i).getUrl(), str, header,
								exceptions);

						jsoResult.put("resultCode", hstatus.getCode());
						jsoResult.put("resultMsg", hstatus.getMsg());
					} else {
						// 默认为自定义，即透传响应

						Map<String, String> header = new HashMap<String, String>();
						header.put("Content-Type", "application/json");

						// The custom body is the original message, which carries no send time.
						HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.get(i).getUrl(),
								messages.toJSONString(), header, exceptions);

						jsoResult.put("resultCode", hstatus.getCode());
						jsoResult.put("resultMsg", hstatus.getMsg());
					}
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);

			jsoResult.put("resultCode", -1);
			jsoResult.put("resultMsg", e.getMessage());
		}

		return jsoResult.toJSONString();
	}

	/**
	 * 系统事件调用方法（发送已格式化的信息）
	 * 
	 * @param message
	 *            事物信息
	 * @param pushers
	 *            推送目标
	 * @param source
	 *            来源
	 * @return
	 */
	public static String sysNoticeInfo(String message, String pushers, String source) {
		// Posts a message the caller has already formatted to the webhooks found for source and
		// each pusher, changing only how it is encoded per type.
		JSONObject jsoResult = new JSONObject();
		jsoResult.put("resultCode", 0);
		jsoResult.put("resultMsg", "");

		// The message is parsed first, so text that is not JSON fails with -1 before any post,
		// even for the types that would send it unchanged.
		try {
			// 参数转换
			JSONObject messages = JSONObject.parseObject(message);

			WebHookService webHookService = (WebHookService) SpringContextUtils.getBean("webHookService");

			// Here pushers is a parameter, so a null argument throws and the call returns -1.
			pushers = pushers.endsWith(",") ? pushers.substring(0, pushers.length() - 1) : pushers;

			List<String> pusher = Arrays.asList(pushers.split(","));

			// 获取配置信息
			for (int j = 0; j < pusher.size(); j++) {
				List<Webhook> webhooks = webHookService.findValidWebhook(source, pusher.get(j));

				List<Exception> exceptions = new ArrayList<Exception>();

				// 循环调用
				for (int i = 0; i < webhooks.size(); i++) {
					if (webhooks.get(i).getType().equals("0")) {
						// 响应类型:0:文字 1：markdown格式

						Map<String, String> header = new HashMap<String, String>();
						header.put("Content-Type", "application/x-www-form-urlencoded");

						// The caller's string itself is URL-encoded as the payload field.
						String payload = "payload=" + URLEncoder.encode(message, "UTF-8");

						// 发送请求
						HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.get(i).getUrl(), payload, header,
								exceptions);

						jsoResult.put("resultCode", hstatus.getCode());
						jsoResult.put("resultMsg", hstatus.getMsg());
					} else if (webhooks.get(i).getType().equals("1")) {
						// 响应类型:0:文字 1：markdown格式

						Map<String, String> header = new HashMap<String, String>();
						header.put("Content-Type", "application/json");

						// Sent byte for byte as given.
						HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.get(i).getUrl(), message, header,
								exceptions);

						jsoResult.put("resultCode", hstatus.getCode());
						jsoResult.put("resultMsg", hstatus.getMsg());
					} else {
						// 默认为自定义，即透传响应

						Map<String, String> header = new HashMap<String, String>();
						header.put("Content-Type", "application/json");

						// Only this branch re-serializes the parsed object, so spacing and layout
						// may differ from the input string.
						HttpReturnStatus hstatus = HttpClientUtils.doPost(webhooks.get(i).getUrl(),
								messages.toJSONString(), header, exceptions);

						jsoResult.put("resultCode", hstatus.getCode());
						jsoResult.put("resultMsg", hstatus.getMsg());
					}
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);

			jsoResult.put("resultCode", -1);
			jsoResult.put("resultMsg", e.getMessage());
		}

		return jsoResult.toJSONString();
	}

	/**
	 * Posts one hard-coded sample message as JSON to a local test endpoint; the returned status is
	 * not read.
	 */
	public static void main(String[] args) {
		List<Exception> exceptions = new ArrayList<Exception>();

		// The sample carries the same keys execute reads: source, title, draft, taskphase,
		// updateTime, approval, link, formId, appId and bpdName.
		String message = "{\"source\":\"待阅/待办\",\"title\":\"待办\",\"draft\":\"王小明s\",\"taskphase\":\"填写申请[10]\", "
				+ "\"updateTime\":\"2018-03-09 18:27:01\",\"approval\":\"asdf1234\","
				+ "\"link\":\"http://203.0.113.54:8080/smartforms/console/template/engine/opendocument/appid:95be00fc-e61d-45ee-9729-0b81220503a4/"
				+ "docid:01253050-aec1-41c0-9205-9e4050d97756.xsp?mode=edit&taskId=10144\","
				+ "\"formId\":\"docid:01253050-aec1-41c0-9205-9e4050d97756\","
				+ "\"appId\":\"appid:95be00fc-e61d-45ee-9729-0b81220503a4\"," + "\"bpdName\":\"测试流程（testuser）\"}";

		JSONObject jsoResult = new JSONObject();
		JSONObject messages = JSONObject.parseObject(message);

		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json");

		// The message is parsed and written out again before posting, as the custom branch does.
		HttpReturnStatus hstatus = HttpClientUtils.doPost("http://127.0.0.1/smartforms/console/webhook/test.xsp",
				messages.toJSONString(), header, exceptions);
	}
}
