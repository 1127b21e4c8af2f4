/*
 * At the very start of a Spring Boot run, this loads the monitor settings. If enhancement is
 * enabled, it initializes each IConfig that ServiceLoader finds and then starts the monitoring
 * agent.
 */
package com.dalrelio.cloud.monitor.configure.agent.listener;

import com.dalrelio.cloud.monitor.agent.MonitorAgent;
import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.config.IConfig;
import com.dalrelio.cloud.monitor.core.logging.Log;
import com.dalrelio.cloud.monitor.core.logging.dialect.console.ConsoleLogFactory;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationListener;

public class AgentStartingListener implements ApplicationListener<ApplicationStartingEvent> {
	
	private static final Log logger = ConsoleLogFactory.get(AgentStartingListener.class);
	
	@Override
	public void onApplicationEvent(ApplicationStartingEvent event) {

		MonitorConfig.loadMonitorConfig();

		// With enhancement off, nothing else runs: no IConfig is initialized and the agent is not
		// started.
		if (!MonitorConfig.enhanceEnabled) {
			return;
		}

		logger.info("init config ...");

		// Implementations are listed in META-INF/services entries on the classpath and run in the
		// order the loader returns them. An exception from any init ends the loop and skips the
		// agent start.
		ServiceLoader<IConfig> serviceLoader = ServiceLoader.load(IConfig.class);
		Iterator<IConfig> iterator = serviceLoader.iterator();
		while (iterator.hasNext()) {
			IConfig iConfig = iterator.next();
			iConfig.init();
			logger.info(iConfig.name() + " init success");
		}
		
		MonitorAgent.startAgent();
		
	}
	
}
