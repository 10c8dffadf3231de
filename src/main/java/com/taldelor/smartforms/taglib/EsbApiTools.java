/*
 * Sends outbound calls to three kinds of registered targets and records each call in a success log
 * or an error log: plain HTTP APIs, SOAP services and ESB adapters. getResultValue first puts
 * fresh log objects and the request source into static fields. It then routes by request type to
 * one of three fetchers. Each fetcher fills those shared fields, posts through HttpClientUtils and
 * saves a log through the shared log service. Because that state is static, the entry method is
 * synchronized, and the public fetchers expect getResultValue to have reset the fields before they
 * run.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.EsbAdapterInfo;
import com.taldelor.smartforms.entity.EsbServiceInfo;
import com.taldelor.smartforms.entity.OpenApiErrLog;
import com.taldelor.smartforms.entity.OpenApiReqLog;
import com.taldelor.smartforms.entity.RegOpenApi;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.EsbAdapterService;
import com.taldelor.smartforms.service.EsbServiceService;
import com.taldelor.smartforms.service.OpenApiLogService;
import com.taldelor.smartforms.service.OpenApiService;
import com.taldelor.smartforms.utils.FormatStr;
import com.taldelor.smartforms.utils.HttpClientUtils;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.SpringContextUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSON;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang3.StringUtils;

public class EsbApiTools {
	/**
	 * Shared request source set by getResultValue; getEsbResult compares it to choose between
	 * building the body from a stored document and posting the caller's message as-is.
	 */
	public static String reqSource = "";
	/**
	 * Per-call log entries replaced on each getResultValue call; the fetchers fill in fields and
	 * save them.
	 */
	public static OpenApiErrLog errLog = new OpenApiErrLog();
	public static OpenApiReqLog reqLog = new OpenApiReqLog();
	/**
	 * Looked up from the Spring context when the class is first loaded, so the context must
	 * already be started before this class is touched.
	 */
	public static OpenApiLogService gdao = (OpenApiLogService) SpringContextUtils.getBean("openApiLogService");
	
	/*
	 * @param reqType 请求类型
	 * @param inputParas 请求参数
	 * @param reqSources 请求来源
	 * @param cip 请求ip
	 */
	public static synchronized String getResultValue(String reqType, JSONObject inputParas, String reqSources, String cip) {
		// Fresh objects on every call give each saved entry its own id and timestamp; reusing the
		// old ones would save earlier ids and leftover fields again.
		reqLog = getReqLog();
		errLog = getErrLog();
		reqSource = reqSources;
		errLog.setReqSource(reqSources);
		errLog.setClientIp(cip);
		reqLog.setReqSource(reqSources);
		reqLog.setClientIp(cip);
		String html = "";
		// Only "1", "2" and "3" are routed; any other type returns an empty string and saves no
		// log.
		if (reqType.equals("1")) { // 请求OpenApi
			html = getOpenApiResult(inputParas);
		} else if (reqType.equals("2")) { // 请求wsdlApi
			html = getWsdlApiResult(inputParas);
		} else if (reqType.equals("3")) { // 请求Esb 服务
			html = getEsbResult(inputParas);
		}
		return html;
	}
	
	/**
	 * 解析请求参数中的${}
	 * 
	 * @param conent 配置的字符串 如httpPath = "ReqInstanceById/${id}";
	 * @param data 输入的参数
	 * @return
	 */
	public static String pasePlaceholder(String conent, Map<String, Object> data) {
		// Blank content or null data comes back unchanged.
		if (StringUtils.isNotBlank(conent) && data != null) {
			// Each match runs from "${" to the first closing brace, so "ReqInstanceById/${id}"
			// yields the single match "${id}".
			String regEx = "\\$\\{[^}]*\\}";
			// 编译正则表达式
			Pattern pat = Pattern.compile(regEx);
			// 指定要匹配的字符串
			Matcher mat = pat.matcher(conent);
			while (mat.find()) {
				String tmp = mat.group(0);
				// Strips the delimiters to get the lookup key, e.g. "${id}" becomes "id".
				tmp = tmp.replaceAll("\\$\\{", "").replaceAll("\\}", "");
				// 由data获取的指定的值
				Object raw = data.get(tmp);
				// Missing keys become an empty string, and the value is JSON-escaped because the
				// filled template is JSON text.
				String value = FormatStr.escapeJson(raw == null ? "" : raw + "");
				// Replaces every occurrence of this placeholder at once; quoteReplacement keeps
				// any "$" or "\" in the value literal. With data {id=42}, "ReqInstanceById/${id}"
				// becomes "ReqInstanceById/42".
				conent = conent.replaceAll("\\$\\{" + tmp + "\\}", Matcher.quoteReplacement(value));
			}
			return conent;
		}
		return conent;
	}

	/**
	 * Converts an XML string to JSON text through json-lib's XMLSerializer; getEsbResult uses it
	 * to turn the stored ESB template into JSON before filling placeholders.
	 */
	public static String xml2json(String xmlString) {
		XMLSerializer xmlSerializer = new XMLSerializer();
		JSON json = xmlSerializer.read(xmlString);
		return json.toString();
	}
	/**
	 * 获取注册RegOpenApi服务的返回值
	 * @param inputParas 服务参数
	 */
	public static String getOpenApiResult(JSONObject inputParas) {
		String html = "";
		// Without reqCode, or when no API is registered under it, a message is returned and
		// nothing is logged.
		if (inputParas.containsKey("reqCode")) {
			String reqCode = inputParas.getString("reqCode");
			OpenApiService openApiService = (OpenApiService) SpringContextUtils.getBean("openApiService");
			// 根据唯一编码获取注册api 获取其请求路径
			RegOpenApi openApi = openApiService.getRegOpenApiByCode(reqCode);
			try {
				if (openApi == null) {
					html = "唯一编码 reqCode错误找不到请求API";
				} else {
					if (inputParas.containsKey("requestMsg")) {
						String requestMsg = inputParas.getString("requestMsg");
						Map<String, Object> map = new HashMap<String, Object>();
						// The measured time covers parsing requestMsg as well as the POST itself.
						long starTime = new Date().getTime();
						// requestMsg must be a JSON object; its parsed map goes to the map
						// overload of doPost against the registered pathStr.
						map = (Map<String, Object>) com.alibaba.fastjson.JSON.parseObject(requestMsg, Map.class);
						HttpReturnStatus httpReturnStatus = HttpClientUtils.doPost(openApi.getPathStr(), map);
						// The response body is returned whatever the status code; only the choice
						// of log depends on the status.
						html = httpReturnStatus.getMsg();
						long endTime=new Date().getTime();
						// Only status 200 counts as success; any other code goes to the error log,
						// with its own message for 404.
						if (httpReturnStatus.getCode() == 200) {
							reqLog.setParam(JSONObject.toJSONString(map));
							reqLog.setReqPath(openApi.getPathStr());
							reqLog.setResponseTime(String.valueOf(endTime-starTime));
							gdao.save(reqLog);//存日志
						}else {
							if (httpReturnStatus.getCode() == 404) {
								errLog.setDescribe("找不到请求的接口，请核实接口路径");
							}else {
								errLog.setDescribe("请求接口报" + httpReturnStatus.getCode() + "异常," + "请检查接口");
							}
							errLog.setState(httpReturnStatus.getCode());
							errLog.setParam(inputParas.getString("requestMsg"));
							errLog.setReqPath(openApi.getPathStr());
							gdao.save(errLog);//存错误日志
						}
					}else {
						html = "参数中没有包含 requestMsg 无法发起请求";
					}
				}
			} catch (Exception e) {
				// On an exception the caller gets whatever html held at the throw, and a 500-state
				// error entry is saved with the stack text.
				errLog.setDescribe(e.getMessage());
				errLog.setParam(inputParas.getString("requestMsg"));
				errLog.setReqPath(openApi.getPathStr());
				errLog.setException(errInfo(e));
				errLog.setState(500);
				gdao.save(errLog);//存错误日志
			}
		} else {
			html = "参数中没有包含 reqCode无法获取请求api";
		}
		return html;
	}

	/**
	 * 获取注册RegWsdlApi服务的返回值
	 * 
	 * @param inputParas 服务参数
	 */
	public static String getWsdlApiResult(JSONObject inputParas) {
		String html = "";
		OpenApiService openApiService = (OpenApiService) SpringContextUtils.getBean("openApiService");
		// reqCode is not checked here; an unknown code leaves openApi null, and the resulting
		// exception is handled by the catch below.
		String reqCode = inputParas.getString("reqCode");
		RegOpenApi openApi = openApiService.getRegOpenApiByCode(reqCode);
		try {
			String requestMsg = inputParas.getString("requestMsg");
			// Line breaks are removed because "." in the body patterns does not match newlines, so
			// the template body must sit on one line.
			String reqMsg = openApi.getRequestMsg().replaceAll("\n|\r","");
			Map<String, String> reqHeader = new HashMap<String, String>();
			reqHeader.put("Content-Type", "text/xml;charset=UTF-8");
			String r = "";
			// A template containing "soap:Envelope" uses soap:Body; any other template uses
			// soapenv:Body and also asks for gzip. When a pattern matches more than once, the loop
			// keeps the last match.
			if (reqMsg.contains("soap:Envelope")) {
				Pattern p = Pattern.compile("<soap:Body>(.*)</soap.Body>");
				Matcher m = p.matcher(reqMsg);
				while (m.find()) {
					r = m.group(1);
				}
			} else {
				Pattern p = Pattern.compile("<soapenv:Body>(.*)</soapenv.Body>");
				Matcher m = p.matcher(reqMsg);
				while (m.find()) {
					r = m.group(1);
				}
				reqHeader.put("Accept-Encoding", "gzip,deflate");
			}
			// Turns the caller's JSON into XML, then drops the <o> wrapper and the XML declaration
			// so the result can be spliced into the envelope.
			String repla = XmlDataUtils.json2xml(requestMsg).replaceAll("<o>|</o>", "").replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
			reqMsg = reqMsg.replace(r, repla);
			// doPost reports failures by adding them to this list instead of throwing.
			List<Exception> exceptions = new ArrayList<Exception>();
			long starTime = new Date().getTime();
			HttpReturnStatus httpReturnStatus = HttpClientUtils.doPost(openApi.getReqPath(), reqMsg, reqHeader, exceptions);
			// If the server complains about a missing SOAPAction header, the POST is repeated once
			// with an empty SOAPAction.
			if (httpReturnStatus.getMsg().contains("no SOAPAction header")) {
				reqHeader.put("SOAPAction", "");
				httpReturnStatus = HttpClientUtils.doPost(openApi.getReqPath(), reqMsg, reqHeader, exceptions);
			}
			long endTime=new Date().getTime();
			if (exceptions.size() == 0) {
				JSONObject json = new JSONObject();
				// The reply is parsed, and the Body is taken from whichever of the soap, soapenv
				// or S envelope prefixes appears.
				json = XmlDataUtils.xmlToJson(httpReturnStatus.getMsg());
				String strJson = "";
				if (json.containsKey("soap:Envelope")) {
					strJson = json.getJSONObject("soap:Envelope").getString("soap:Body");
				} else if (json.containsKey("soapenv:Envelope")) {
					strJson = json.getJSONObject("soapenv:Envelope").getString("soapenv:Body");
				} else if (json.containsKey("S:Envelope")) {
					strJson = json.getJSONObject("S:Envelope").getString("S:Body");
				}
				if (httpReturnStatus.getCode() == 200) {
					reqLog.setParam(reqMsg);
					reqLog.setReqPath(openApi.getReqPath());
					reqLog.setResponseTime(String.valueOf(endTime-starTime));
					gdao.save(reqLog);//存日志
				}else {
					if (httpReturnStatus.getCode() == 404) {
						errLog.setDescribe("找不到请求的接口，请核实接口路径");
					}else {
						errLog.setDescribe("请求接口报" + httpReturnStatus.getCode() + "异常," + "请检查接口");
					}
					errLog.setState(httpReturnStatus.getCode());
					errLog.setParam(reqMsg);
					errLog.setReqPath(openApi.getReqPath());
					gdao.save(errLog);//存错误日志
				}
				// The caller receives only the Body element as JSON, not the whole envelope.
				html = JSONObject.parseObject(strJson).toJSONString();
			} else {
				// Only the first collected exception is logged, and its message becomes the return
				// value.
				Exception e = (Exception) exceptions.get(0);
				errLog.setDescribe(e.getMessage());
				errLog.setParam(inputParas.toJSONString());
				errLog.setException(errInfo(e));
				errLog.setState(500);
				errLog.setReqPath(openApi.getReqPath());
				gdao.save(errLog);//存错误日志
				html = e.getMessage();
			}
		} catch (Exception e) {
			errLog.setDescribe(e.getMessage());
			errLog.setParam(inputParas.getString("requestMsg"));
			// openApi can be null here when reqCode was unknown; this path logs pathStr, not
			// reqPath.
			errLog.setReqPath(openApi == null ? null : openApi.getPathStr());
			errLog.setException(errInfo(e));
			errLog.setState(500);
			gdao.save(errLog);//存错误日志
		}
		return html;
	}

	/**
	 * 获取注册ESB服务的返回值
	 * 
	 * @param inputParas services参数
	 */
	public static String getEsbResult(JSONObject inputParas) {
		EsbServiceService esbServiceService = (EsbServiceService) SpringContextUtils.getBean("esbServiceService");
		EsbAdapterService esbAdapterService = (EsbAdapterService) SpringContextUtils.getBean("esbAdapterService");
		String html = "";
		// These lookups run outside the try, so a failure here reaches the caller instead of being
		// logged.
		EsbServiceInfo esbServiceInfo = esbServiceService.findById(inputParas.getString("esbServiceId"));
		// 查找绑定的适配器
		EsbAdapterInfo esbAdapterInfo = esbAdapterService.findByAdapterEsbId(esbServiceInfo.getAdapterId());
		try {
			List<Exception> exceptions = new ArrayList<Exception>();
			// Requests from form controls build their body from the service template filled with a
			// stored document's fields; every other source posts requestMsg unchanged.
			if (reqSource.equals("来自表单控件的请求")) {
				DatDocumentService datDocumentService = (DatDocumentService) SpringContextUtils.getBean("datDocumentService");
				if (inputParas.containsKey("documentId")) {
					Map<String, Object> data = datDocumentService.getDocumentById(inputParas.getString("documentId"));
					// A document with no fields gets the same reply as a missing documentId.
					if (data.size() > 0) {
						// The template XML is flattened by stripping newlines, tabs, carriage
						// returns and the two-space gap between tags, converted to JSON, and then
						// has its ${field} placeholders filled from the document map.
						String reqJson = pasePlaceholder(xml2json(XmlDataUtils.toString(esbServiceInfo.getJsonMsg())
								.replaceAll("\n", "")
								.replaceAll("\t", "")
								.replaceAll("\r","")
								.replace(">  <", "><")), data);
						long starTime = new Date().getTime();
						HttpReturnStatus httpReturnStatus = HttpClientUtils.doPost(esbAdapterInfo.getAdapterUrl(), reqJson, HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
						if (exceptions.size() == 0) {
							html = httpReturnStatus.getMsg();
							long endTime=new Date().getTime();
							if (httpReturnStatus.getCode() == 200) {
								reqLog.setParam(reqJson);
								reqLog.setReqPath(esbAdapterInfo.getAdapterUrl());
								reqLog.setResponseTime(String.valueOf(endTime-starTime));
								gdao.save(reqLog);//存日志
							}else {
								if (httpReturnStatus.getCode() == 404) {
									errLog.setDescribe("找不到请求的接口，请核实接口路径");
								}else {
									errLog.setDescribe("请求接口报" + httpReturnStatus.getCode() + "异常," + "请检查接口");
								}
								errLog.setState(httpReturnStatus.getCode());
								errLog.setParam(reqJson);
								errLog.setReqPath(esbAdapterInfo.getAdapterUrl());
								gdao.save(errLog);//存错误日志
							}
						}else {
							Exception e = (Exception) exceptions.get(0);
							errLog.setDescribe(e.getMessage());
							errLog.setParam(inputParas.toJSONString());
							errLog.setException(errInfo(e));
							errLog.setState(500);
							errLog.setReqPath(esbAdapterInfo.getAdapterUrl());
							gdao.save(errLog);//存错误日志
						}

					} else {
						html = "文档库中找不到documentId，请核实查看documentId";
					}
				} else {
					html = "文档库中找不到documentId，请核实查看documentId";
				}
			} else {
				// Here the caller's requestMsg is posted as-is, with the same JSON headers as the
				// document branch.
				long starTime = new Date().getTime();
				HttpReturnStatus httpReturnStatus = HttpClientUtils
						.doPost(esbAdapterInfo.getAdapterUrl(),
								inputParas.getString("requestMsg"),
								HttpClientUtils.getCommonHttpHeaders("json"),
								exceptions);
				if (exceptions.size() == 0) {
					html = httpReturnStatus.getMsg();
					long endTime=new Date().getTime();
					if (httpReturnStatus.getCode() == 200) {
						reqLog.setParam(inputParas.getString("requestMsg"));
						reqLog.setReqPath(esbAdapterInfo.getAdapterUrl());
						reqLog.setResponseTime(String.valueOf(endTime-starTime));
						gdao.save(reqLog);//存日志
					}else {
						if (httpReturnStatus.getCode() == 404) {
							errLog.setDescribe("找不到请求的接口，请核实接口路径");
						}else {
							errLog.setDescribe("请求接口报" + httpReturnStatus.getCode() + "异常," + "请检查接口的健壮性");
						}
						errLog.setState(httpReturnStatus.getCode());
						errLog.setParam(inputParas.getString("requestMsg"));
						errLog.setReqPath(esbAdapterInfo.getAdapterUrl());
						gdao.save(errLog);//存错误日志
					}
				}else {
					Exception e = (Exception) exceptions.get(0);
					errLog.setDescribe(e.getMessage());
					errLog.setParam(inputParas.getString("requestMsg"));
					errLog.setException(errInfo(e));
					errLog.setState(500);
					errLog.setReqPath(esbAdapterInfo.getAdapterUrl());
					gdao.save(errLog);//存错误日志
				}
			}
		} catch (Exception e) {
			// The stack trace is printed as well as saved; html stays as it was at the throw.
			e.printStackTrace();
			errLog.setDescribe(e.getMessage());
			errLog.setParam(inputParas.getString("requestMsg"));
			errLog.setException(errInfo(e));
			errLog.setState(500);
			errLog.setReqPath(esbAdapterInfo.getAdapterUrl());
			gdao.save(errLog);//存错误日志
		}
		return html;
	}
	
	/**
	 * 获取请求日志
	 * 
	 * @return log
	 */
	public static OpenApiReqLog getReqLog() {
		// Each success entry carries the server IP, its creation time and an id made of a prefix
		// and a random UUID.
		OpenApiReqLog reqLog = new OpenApiReqLog();
		reqLog.setServiceIp(HttpRequestUtils.getServerIp());
		reqLog.setCreateTime(new Timestamp(System.currentTimeMillis()));
		reqLog.setReqLogId("apiLogId:"+UUID.randomUUID().toString());
		return reqLog;
	}
	
	/**
	 * 获取异常日志
	 * 
	 * @return errLog
	 */
	public static OpenApiErrLog getErrLog() {  
		OpenApiErrLog errLog = new OpenApiErrLog();
		errLog.setServiceIp(HttpRequestUtils.getServerIp());
		errLog.setCreateTime(new Timestamp(System.currentTimeMillis()));
		// Uses a different id prefix from success entries, so the two log kinds can be told apart.
		errLog.setReqLogId("apiErrLogId:"+UUID.randomUUID().toString());
		return errLog;
	}
	
	/**
	 * 获取异常信息
	 * @param e
	 * @return
	 */
	public static String errInfo(Object e) {
		String errInfo = "";
		// The parameter is typed Object but cast here, so passing anything that is not an
		// Exception throws ClassCastException.
		Exception ex = (Exception) e;
		StackTraceElement[] s = ex.getStackTrace().clone();
		for (int i = 0; i < s.length; i++) {
			// Each frame becomes "class.method(line)" followed by two spaces, e.g. "a.B.run(12)
			// "; frames without a known line number show a negative value, and causes are not
			// included.
			errInfo += s[i].getClassName() + "." + s[i].getMethodName() + "(" + s[i].getLineNumber() + ")  ";
		}
		return errInfo;
	}

}
