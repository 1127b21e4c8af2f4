/*
 * Each method hands a fixed label and the throwable to MonitorLogUtils.warn, which logs only the
 * throwable's toString, not its stack trace.
 */
package com.dalrelio.cloud.monitor.core.client;

import com.dalrelio.cloud.monitor.core.util.MonitorLogUtils;

/**
 * 没有链路追踪服务, 异常只写入日志
 */
public class BaseTrace {

	public static void error(Throwable t) {
		MonitorLogUtils.getInstance().warn("error", t);
	}

	public static void httpError(Throwable t) {
		MonitorLogUtils.getInstance().warn("http error", t);
	}

	public static void mysqlError(Throwable t) {
		MonitorLogUtils.getInstance().warn("mysql error", t);
	}
}
