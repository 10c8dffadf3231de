/*
 * Defines the attribute names for the current user's details and a few login values in the HTTP
 * session; every key starts with an underscore.
 */
package com.taldelor.smartforms.constant;

public class HttpSessionKey {
	
	//当前用户号
	public static final String CURRENT_USER_NUM="_currUserNum";
	
	//当前用户名
	public static final String CURRENT_USER_NAME="_currUserName";
	//当前用户邮箱
	public static final String CURRENT_USER_MAIL="_currUserMail";
    //当前用户NickName
	public static final String CURRENT_USER_NICKNAME="_currUserNickName";
    //当前用户登录密码
	public static final String CURRENT_USER_PSW="_currUserPsw";
	
	/**
	 * The uid key is separate from the user number key _currUserNum.
	 */
	public static final String CURRENT_USER_UID="_currUserUid";
	
	public static final String CURRENT_USER_DEPT_NUM="_currUserDeptNum";
	
	public static final String CURRENT_USER_DEPT_NAME="_currUserDeptName";

	public static final String SMART_JWTSUBJECT="_smart_jwtSubject"; //jwtSubject所在session的key

	public static final String SMART_WEIXIN_CODE="_smart_weixin_code";


	//在未登录情况下保存的之前访问的url
	public static final String BEFORE_LOGIN_URL="_before_login_url";

}
