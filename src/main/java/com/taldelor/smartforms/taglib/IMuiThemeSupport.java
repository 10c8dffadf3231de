package com.taldelor.smartforms.taglib;

/**
 * 提供MUI兼容性支持的标签实现
 */
public interface IMuiThemeSupport {
	
	/**
	 * 是否支持MUI主题
	 * @return true-MUI主题
	 */
	boolean muiSupport();
}
