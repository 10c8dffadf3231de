/*
 * Lets code that Spring does not manage look up beans by name, through a static copy of the
 * application context that Spring sets when it creates this component.
 */
package com.taldelor.smartforms.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 在非Spring管理的类中按名称获取Spring Bean
 */
@Component
public class SpringContextUtils implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		SpringContextUtils.applicationContext = context;
	}

	/**
	 * 按名称获取Bean
	 * @param name Bean名称
	 * @return Bean对象
	 */
	public static Object getBean(String name) {
		// A lookup made before the context has been injected fails with IllegalStateException, not
		// a NullPointerException.
		if (applicationContext == null) {
			throw new IllegalStateException("Spring上下文尚未初始化");
		}
		return applicationContext.getBean(name);
	}
}
