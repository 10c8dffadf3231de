package com.taldelor.smartforms.utils;

import java.util.UUID;

/**
 * 平台授权码：路由工具栏页面带上（authorizeCode，提交时为参数 authcode），BpmRoutingService 路由前后检查其不为空
 */
public class SmartformsAuthUtils {

	/**
	 * 生成授权码
	 *
	 * @return 非空的授权码
	 */
	public static String getAuthCode() {
		return UUID.randomUUID().toString();
	}
}
