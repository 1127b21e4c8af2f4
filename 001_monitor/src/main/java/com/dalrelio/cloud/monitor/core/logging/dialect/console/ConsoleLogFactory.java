/*
 * Each call returns a new Log that prefixes messages with "[monitor]", the level and the class
 * name. info writes to standard output and error writes to standard error.
 */
package com.dalrelio.cloud.monitor.core.logging.dialect.console;

import com.dalrelio.cloud.monitor.core.logging.Log;

/**
 * 输出到控制台的日志, 应用的日志框架尚未启动时使用
 */
public class ConsoleLogFactory {

	public static Log get(final Class<?> clazz) {
		return new Log() {
			@Override
			public void info(String message) {
				System.out.println("[monitor] INFO " + clazz.getName() + " - " + message);
			}

			@Override
			public void error(String message) {
				System.err.println("[monitor] ERROR " + clazz.getName() + " - " + message);
			}
		};
	}
}
