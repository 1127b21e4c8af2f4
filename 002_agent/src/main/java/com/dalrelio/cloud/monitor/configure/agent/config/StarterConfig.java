/*
 * Turns monitor.* JVM system properties into Spring Boot actuator, meter tag and Prometheus
 * pushgateway system properties when init is called as an IConfig. When metrics are on, it exposes
 * health, metrics and prometheus under /monitor. It tags meters with the application, host IP, env
 * and data_type, and sets up pushing every 15 seconds unless monitor.pushgateway.enabled turns
 * this off.
 */
package com.dalrelio.cloud.monitor.configure.agent.config;

import com.dalrelio.cloud.monitor.core.config.IConfig;
import com.dalrelio.cloud.monitor.core.logging.Log;
import com.dalrelio.cloud.monitor.core.logging.dialect.console.ConsoleLogFactory;
import com.dalrelio.cloud.monitor.core.util.HostUtil;

public class StarterConfig implements IConfig{

	private static final Log logger = ConsoleLogFactory.get(StarterConfig.class);
	
	private static final String PREFIX_PUSHGATEWAY = "management.metrics.export.prometheus.pushgateway.";
	
	@Override
	public void init() {

		String metricsEnabled = System.getProperty("monitor.metrics.enabled", "true");

		if("true".equalsIgnoreCase(metricsEnabled)) {
			
			System.setProperty("management.endpoint.metrics.enabled", "true");
			System.setProperty("management.endpoints.web.base-path", "/monitor");
			System.setProperty("management.endpoints.web.exposure.include", "health,metrics,prometheus");
			System.setProperty("management.endpoint.prometheus.enabled", "true");
			
			String application = System.getProperty("monitor.appid");

			// The application id comes from monitor.appid, or else from spring.application.name.
			// If neither is set, it logs an error and returns after setting the endpoint
			// properties, so no tags or pushgateway properties are set.
			if (null == application) {
				application = System.getProperty("spring.application.name");
				if (null == application) {
					logger.error("未设置-Dmonitor.appid");
					return;
				}
			}

			String env = System.getProperty("monitor.env");
			// Env falls back to -Denv and then to "dev", so with neither property set the env tag
			// is dev.
			if (null == env) {
				env = System.getProperty("env", "dev");
				if (null == env) {
					logger.error("未设置-Dmonitor.env,默认采用dev");
				}
			}

			// The host IP is used both as the instance tag and as the pushgateway
			// groupingKey.instance.
			String ip = HostUtil.getHostIp();
			
			//前缀tag添加
			System.setProperty("management.metrics.tags.application", application);
			System.setProperty("management.metrics.tags.instance", ip);
			System.setProperty("management.metrics.tags.env", env);
			System.setProperty("management.metrics.tags.data_type", "system");
			
			
			String pushEnabled = System.getProperty("monitor.pushgateway.enabled", "true");
			// Unlike the metrics switch, this comparison is case-sensitive, so a value of "TRUE"
			// here disables pushing.
			if("true".equals(pushEnabled)) {
				
				// The base URL and credentials are copied only when they are given; otherwise
				// those pushgateway properties are not set here.
				String pushBaseUrl = System.getProperty("monitor.pushgateway.baseUrl");
				if(null != pushBaseUrl) {
					System.setProperty(PREFIX_PUSHGATEWAY + "baseUrl", pushBaseUrl);
				}
				
				String pushUsername = System.getProperty("monitor.pushgateway.username");
				if(null != pushUsername) {
					System.setProperty(PREFIX_PUSHGATEWAY + "username", pushUsername);
				}
				
				String pushPassword = System.getProperty("monitor.pushgateway.password");
				if(null != pushPassword) {
					System.setProperty(PREFIX_PUSHGATEWAY + "password", pushPassword);
				}
				
				// The job name reuses the application id, while the grouping key separates
				// instances and environments.
				System.setProperty(PREFIX_PUSHGATEWAY + "job", application);
				System.setProperty(PREFIX_PUSHGATEWAY + "pushRate", "15s");
				System.setProperty(PREFIX_PUSHGATEWAY + "enabled", "true");
				System.setProperty(PREFIX_PUSHGATEWAY + "groupingKey.instance", ip);
				System.setProperty(PREFIX_PUSHGATEWAY + "groupingKey.env", env);
				
			} else {
				System.setProperty(PREFIX_PUSHGATEWAY + "enabled", "false");
			}
		} else {
			// With metrics off, only the metrics endpoint is disabled; tag and pushgateway
			// properties are not set.
			System.setProperty("management.endpoint.metrics.enabled", "false");
		}
		
		
	}

	@Override
	public String name() {
		return StarterConfig.class.getSimpleName();
	}
}
