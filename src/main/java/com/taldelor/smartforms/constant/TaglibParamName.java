/*
 * Holds parameter names and separators for the form tag library, plus a mobile flag and a mobile
 * UI file name prefix.
 */
package com.taldelor.smartforms.constant;

/**
 * form标签参数名
 * */
public class TaglibParamName {
	public static final String APP_ID="appId";
	
	public static final String FORM_NAME="formName";
	
	public static final String DOC_UID="docUid";
	
	/**
	 * Both #### and ##@@## begin with FOLDER_PREFIX #, so a check for the folder prefix alone also
	 * matches text that starts with either separator.
	 */
	public static final String SEPARATE="####";
	
	public static final String SEPARATE_SPECIAL="##@@##";
	
	public static final String FOLDER_PREFIX="#";
	
	public static final String FORM_ID="_form_Id";

	public static final String TABLE_ROW_ID="__dytable_row_id";

	//MOBILE UI渲染jsp文件前缀
	public static final String MUI_JSP_FILE_PREFIX="__mui_";

	public static final String MOBILE_FLAG="__mobile_flag";

}
