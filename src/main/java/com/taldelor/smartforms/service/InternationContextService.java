/*
 * Keeps the current thread's message-resource type in a ThreadLocal. initContext chooses and
 * stores that type, and getMessage later looks up keys for it through
 * DetInternationalizationService. getMessage therefore sees only what initContext stored earlier
 * on the same thread.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.constant.InternationalizationPrefix;
import com.taldelor.smartforms.utils.HttpRequestUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 国际化上下文: 按当前请求的语言读取资源信息
 */
@Service("internationContextService")
public class InternationContextService {

	/** 当前线程(请求)的资源文档类型, 如messages_zh_CN */
	private static final ThreadLocal<String> LANGUAGE_TYPE = new ThreadLocal<String>();

	@Autowired
	private DetInternationalizationService detInternationalizationService;

	/**
	 * 初始化国际化环境
	 * @param request 当前请求, 语言取自cookie或浏览器语言
	 * @param language 指定语言(如zh), 为空时按请求
	 * @param country 指定国家(如CN)
	 * @param type 指定资源文档类型(如messages_en_US), 优先使用
	 */
	public void initContext(HttpServletRequest request, String language, String country, String type) {
		// An explicit type wins. Otherwise the language, plus "_" and the country when a country
		// is given, is appended to the messages prefix, and the request is consulted only when the
		// language is blank.
		if (StringUtils.isBlank(type)) {
			if (StringUtils.isNotBlank(language)) {
				type = InternationalizationPrefix.MESSAGES + language + (StringUtils.isBlank(country) ? "" : "_" + country);
			} else {
				type = HttpRequestUtils.getSmartformsLanguage(request);
			}
		}
		LANGUAGE_TYPE.set(type);
	}

	/**
	 * 读取当前语言的资源信息, 读取不到时使用默认资源
	 */
	public String getMessage(String key) {
		// A blank or unset type, as on a thread where initContext never ran, falls back to
		// InternationalizationPrefix.DEFAULT.
		String type = LANGUAGE_TYPE.get();
		return detInternationalizationService.getKeyValueByType(key,
				StringUtils.isBlank(type) ? InternationalizationPrefix.DEFAULT : type);
	}
}
