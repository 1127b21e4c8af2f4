/*
 * Contract for a named configuration unit with a single initialisation hook.
 */
package com.dalrelio.cloud.monitor.core.config;

/**
 * 启动时加载的配置, 由ServiceLoader发现
 */
public interface IConfig {

	void init();

	String name();
}
