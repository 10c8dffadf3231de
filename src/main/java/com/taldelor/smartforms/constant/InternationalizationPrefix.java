/*
 * Names the message bundle prefix, the default bundle and two storage keys for the language
 * choice. DEFAULT is MESSAGES with zh_CN appended.
 */
package com.taldelor.smartforms.constant;

public class InternationalizationPrefix {
	/**
	 * 语言包前缀*/
	public static final String  MESSAGES="messages_";
	
	public static final String DEFAULT = "messages_zh_CN";
	
	//语言包在session中的key
	public static final String SHOWINTERNATION = "showinternation";
	
	//语言旗号在cookie中的key
	public static final String COOKIE_LANG_FLAG = "smartformLanguage";
}
