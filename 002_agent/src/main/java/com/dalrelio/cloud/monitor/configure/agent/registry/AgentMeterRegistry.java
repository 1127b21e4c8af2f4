/*
 * Implements IMeterRegistry by returning the MeterRegistry bean that
 * ApplicationContextUtil.getBean finds.
 */
package com.dalrelio.cloud.monitor.configure.agent.registry;

import com.dalrelio.cloud.monitor.configure.agent.config.ApplicationContextUtil;
import com.dalrelio.cloud.monitor.core.registry.IMeterRegistry;

import io.micrometer.core.instrument.MeterRegistry;

public class AgentMeterRegistry implements IMeterRegistry {

	@Override
	public MeterRegistry initialize() {
		return ApplicationContextUtil.getBean(MeterRegistry.class);
	}

}
