/*
 * Writes HTML or JSON text into a servlet response as UTF-8, and builds a script that sends the
 * browser to the console's 500 error page. Both output overloads go through write, which logs a
 * write failure and does not throw it, so callers never see an exception from writing.
 */
package com.taldelor.smartforms.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP响应相关工具
 */
public class HttpResponseUtils {
	private static final Logger LOG = LoggerFactory.getLogger(HttpResponseUtils.class);

	/**
	 * 向响应写出文本（HTML）
	 * @param response 响应
	 * @param msg      文本
	 */
	public static void output(HttpServletResponse response, String msg) {
		write(response, "text/html;charset=UTF-8", msg);
	}

	/**
	 * 向响应写出JSON
	 * @param response 响应
	 * @param json     JSON对象
	 */
	public static void output(HttpServletResponse response, JSONObject json) {
		// A null JSON object produces an empty body with the JSON content type, not the text null.
		write(response, "application/json;charset=UTF-8", json == null ? "" : json.toString());
	}

	/**
	 * 生成把当前窗口重定向到错误页（/console/error/500.xsp）的脚本
	 * @param contextPath 应用上下文路径
	 * @param errorMsg    错误信息
	 * @return script脚本
	 */
	public static String createRedirectErrorScript(String contextPath, String errorMsg) {
		String msg = errorMsg == null ? "" : errorMsg;
		try {
			// URL-encoding keeps the message a single query value; for example a space becomes +
			// and & becomes %26.
			msg = URLEncoder.encode(msg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error("错误信息URL编码失败", e);
			msg = "";
		}
		String url = (contextPath == null ? "" : contextPath) + "/console/error/500.xsp?errorMsg=" + msg;
		return new StringBuilder("<script type=\"text/javascript\">window.location.href='").append(url)
				.append("';</script>").toString();
	}

	private static void write(HttpServletResponse response, String contentType, String msg) {
		try {
			// The encoding is set before getWriter because the writer's charset is fixed once it
			// has been obtained.
			response.setCharacterEncoding("UTF-8");
			response.setContentType(contentType);
			PrintWriter out = response.getWriter();
			out.print(msg == null ? "" : msg);
			out.flush();
		} catch (IOException | IllegalStateException e) {
			LOG.error("输出响应内容失败", e);
		}
	}
}
