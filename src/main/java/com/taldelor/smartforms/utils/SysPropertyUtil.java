/*
 * Reads one named value from a properties resource resolved against this class. The file is loaded
 * anew on every call, and the method returns null when the key is absent or reading throws
 * IOException.
 */
package com.taldelor.smartforms.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysPropertyUtil {
	
	private static final Logger LOG =  LoggerFactory.getLogger(SysPropertyUtil.class);
	
	public String getProperty(String name,String properties){
		String result=null;
		Properties prop=new Properties();
		InputStream in;
		try {
			in =getClass().getResourceAsStream(properties);
			prop.load(in);
			result=(String)prop.get(name);
		} catch (IOException e) {
			LOG.error("读取配置文件发生异常！",e);
		}
		return result;
	}
}
