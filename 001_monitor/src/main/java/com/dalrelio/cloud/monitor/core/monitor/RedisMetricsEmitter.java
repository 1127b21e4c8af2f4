/*
 * Records a caller's sample into the timer ci_redis_request with the given tags. The registry
 * returns the already registered timer when the name and tags match.
 */
package com.dalrelio.cloud.monitor.core.monitor;

import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

public class RedisMetricsEmitter {

	private static final String METER_NAME = "ci_redis_request";

	public void emitLatency(Timer.Sample sample, Tags tags) {
		sample.stop(Timer.builder(METER_NAME).description("redis latency in seconds").tags(tags)
				.register(MeterRegistryUtil.getMeterRegistry()));
	}
}
