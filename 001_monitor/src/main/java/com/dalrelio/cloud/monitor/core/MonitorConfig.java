/*
 * Holds two global switches, both on by default; loadMonitorConfig rereads them from system
 * properties, and any value other than "true" (case ignored) turns a switch off.
 */
package com.dalrelio.cloud.monitor.core;

public class MonitorConfig {

	public static boolean enhanceEnabled = true;

	public static boolean metricEnabled = true;

	public static void loadMonitorConfig() {
		enhanceEnabled = "true".equalsIgnoreCase(System.getProperty("monitor.enhance.enabled", "true"));
		metricEnabled = "true".equalsIgnoreCase(System.getProperty("monitor.metrics.enabled", "true"));
	}
}
