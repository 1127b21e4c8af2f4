/*
 * Two-level logging contract that takes already-built message strings.
 */
package com.dalrelio.cloud.monitor.core.logging;

public interface Log {

	void info(String message);

	void error(String message);
}
