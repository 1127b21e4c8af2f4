/*
 * One shared instance that logs at warn level through SLF4J. Arguments are joined with
 * Arrays.toString, so warn("error", ex) logs "error [" + ex + "]" without a stack trace.
 */
package com.dalrelio.cloud.monitor.core.util;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorLogUtils {

	private static final MonitorLogUtils INSTANCE = new MonitorLogUtils();

	private final Logger logger = LoggerFactory.getLogger(MonitorLogUtils.class);

	public static MonitorLogUtils getInstance() {
		return INSTANCE;
	}

	public void warn(String message, Object... args) {
		logger.warn(args.length == 0 ? message : message + " " + Arrays.toString(args));
	}
}
