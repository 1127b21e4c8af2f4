package com.dalrelio.cloud.monitor.core.agent.plugin;

/**
 * 插件: 拦截点与织入的Advice, 由ServiceLoader发现
 */
public interface IPlugin {

	/**
	 * Name of the plugin, as used to tell plugins apart.
	 */
	String name();

	InterceptPoint[] buildInterceptPoint();

	Class<?> adviceClass();

	/**
	 * @return true时不加载该插件
	 */
	default boolean filter() {
		return false;
	}

	/**
	 * @return 类加载器中必须都存在的类, 用于区分被拦截库的版本
	 */
	default String[] witnessClasses() {
		// Empty means no class is required, so the plugin applies to any version of the library.
		return new String[0];
	}
}
