/*
 * Holds the Spring context set at startup, and lets code outside Spring look up beans by type.
 */
package com.dalrelio.cloud.monitor.configure.agent.config;

import org.springframework.context.ApplicationContext;

public class ApplicationContextUtil {

	private static volatile ApplicationContext applicationContext;

	public static void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	/**
	 * @return 容器中的bean; 容器未设置或尚不能提供时为null
	 */
	public static <T> T getBean(Class<T> clazz) {
		// Read once into a local, so the null check and the lookup see the same context.
		ApplicationContext context = applicationContext;
		if (null == context) {
			return null;
		}
		try {
			// Any failure, such as no bean, several candidates or a context not yet refreshed,
			// gives null instead of an exception.
			return context.getBean(clazz);
		} catch (Exception e) {
			return null;
		}
	}
}
