package com.dalrelio.cloud.monitor.agent;

import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;

import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

/**
 * What the application's start does: the agent installed, the application's registry handed to MeterRegistryUtil.
 */
public class AgentTestSupport {

	/**
	 * The agent is started first, then a fresh registry is installed. Each call replaces the
	 * registry that earlier tests used, so counts start at zero.
	 */
	public static PrometheusMeterRegistry startAgent() {
		MonitorAgent.startAgent();
		PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
		MeterRegistryUtil.setMeterRegistry(registry);
		return registry;
	}
}
