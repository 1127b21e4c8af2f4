/*
 * After the application has started, this fetches the MeterRegistry bean and limits distinct tag
 * values on two meters. It then hands the registry to MeterRegistryUtil and starts an
 * ExpireScheduledExecutor.
 */
package com.dalrelio.cloud.monitor.configure.agent.listener;

import com.dalrelio.cloud.monitor.core.common.HttpMonitorConstant;
import com.dalrelio.cloud.monitor.core.expire.DefendSupport;
import com.dalrelio.cloud.monitor.core.expire.ExpireScheduledExecutor;
import com.dalrelio.cloud.monitor.core.expire.PrometheusMeterFilter;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.config.MeterFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;

public class AgentStartedListener implements ApplicationListener<ApplicationStartedEvent> {

	private static final Logger logger = LoggerFactory.getLogger(AgentStartedListener.class);
	
	@Override
	public void onApplicationEvent(ApplicationStartedEvent event) {
		
		MeterRegistry registry = event.getApplicationContext().getBean(MeterRegistry.class);
		try {
			MeterFilter filter = new PrometheusMeterFilter();
			// maximumAllowableTags allows at most MAX_METRIC_CHILDREN_COUNT distinct
			// server_url_api values for meters starting with METER_NAME. Once that limit is
			// passed, PrometheusMeterFilter is applied instead; the next line does the same for
			// route on ci_api_request.
			registry.config().meterFilter(MeterFilter.maximumAllowableTags(HttpMonitorConstant.METER_NAME, "server_url_api", DefendSupport.MAX_METRIC_CHILDREN_COUNT, filter));
			registry.config().meterFilter(MeterFilter.maximumAllowableTags("ci_api_request", "route", DefendSupport.MAX_METRIC_CHILDREN_COUNT, filter));
		} catch (Throwable e) {
			logger.debug(e.getLocalizedMessage());
		}
		MeterRegistryUtil.setMeterRegistry(registry);
		
		new ExpireScheduledExecutor().start();
		
	}
}
