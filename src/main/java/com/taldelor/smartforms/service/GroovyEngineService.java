/*
 * Looks up Groovy source text by class name, compiles it once with a shared class loader, creates
 * an instance, and caches that instance under the MD5 digest of the source text. execute then
 * calls the script's "execute" method with the given arguments. init only fills the same static
 * cache ahead of time and invokes nothing. Because the key is the digest, a script whose text
 * changes gets a new entry, while identical text reuses the existing object.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.utils.MD5Util;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroovyEngineService {

	private static final Logger LOG = LoggerFactory.getLogger(GroovyEngineService.class);

	@Autowired
	private DetGroovyScriptService detGroovyScriptService;

	/** 创建一个类加载器 */
	public static GroovyClassLoader classLoader = new GroovyClassLoader();

	/** 以脚本MD5为键缓存已实例化的groovy对象 */
	public static Map<String, GroovyObject> groovyObject = new HashMap<String, GroovyObject>();

	/**
	 * 执行groovy反射类
	 * 
	 * @param className
	 *            类名
	 * @param args
	 *            执行方法参数
	 * @return
	 */
	public Object execute(String className, Object... args) {
		Object obj = null;
		try {
			String groovyScript = detGroovyScriptService.getScriptByName(className);
			if (groovyScript == null) {
				throw new Exception("无法获取反射类名称:" + className + " 的脚本信息");
			}
			GroovyObject instance = null;
			// The cache is keyed by the script text, not by className, so two names that map to
			// identical source share one instance.
			String scriptMd5 = MD5Util.GetMD5Code(groovyScript);
			if (groovyObject.containsKey(scriptMd5)) {
				instance = groovyObject.get(scriptMd5);
			} else {
				/* 以Class的方式加载Groovy引擎中 */
				Class groovyClass = classLoader.parseClass(groovyScript);
				/* 通过反射实例化对象 */
				instance = (GroovyObject) groovyClass.newInstance();
				groovyObject.put(scriptMd5, instance);
			}
			// Any failure here, including a missing script, is logged and the method returns null
			// instead of throwing, so callers cannot tell a failure from a script that returned
			// null.
			obj = instance.invokeMethod("execute", args);
		} catch (Exception e) {
			LOG.error("groovy 反射类执行异常", e);
		}
		return obj;
	}
	
	public static void init(String groovyScript) throws Exception {
		try {
			String scriptMd5 = MD5Util.GetMD5Code(groovyScript);
			if (!groovyObject.containsKey(scriptMd5)) {
				/* 以Class的方式加载Groovy引擎中 */
				Class groovyClass = classLoader.parseClass(groovyScript);
				/* 通过反射实例化对象 */
				GroovyObject instance = (GroovyObject) groovyClass.newInstance();
				groovyObject.put(scriptMd5, instance);
			}
		} catch (Exception e) {
			LOG.error("groovy 反射类执行异常", e);
			// Unlike execute, init rethrows after logging, so callers see compile and
			// instantiation errors.
			throw e;
		}
	}
}
