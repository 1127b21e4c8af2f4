/*
 * Meter filter whose accept answers DENY for every meter id, whatever its name or tags.
 */
package com.dalrelio.cloud.monitor.core.expire;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.core.instrument.config.MeterFilterReply;

/**
 * 标签值数量达到上限后, 拒绝新的meter
 */
public class PrometheusMeterFilter implements MeterFilter {

	@Override
	public MeterFilterReply accept(Meter.Id id) {
		// Meters denied here are not kept by the registry using this filter.
		return MeterFilterReply.DENY;
	}
}
