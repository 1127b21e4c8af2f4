/*
 * Every ten minutes on a daemon thread, drops registry meters whose names start with "ci_" and
 * whose count has not changed since the previous run.
 */
package com.dalrelio.cloud.monitor.core.expire;

import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;

import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Statistic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 定期移除计数不再变化的ci_指标
 */
public class ExpireScheduledExecutor implements Runnable {

	private static final long PERIOD_MINUTES = 10;

	private final Map<Meter.Id, Double> lastCounts = new ConcurrentHashMap<>();

	public void start() {
		// A daemon thread, so it does not keep the JVM alive. The first run comes one full period
		// after start().
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "monitor-expire");
			thread.setDaemon(true);
			return thread;
		}).scheduleAtFixedRate(this, PERIOD_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES);
	}

	@Override
	public void run() {
		MeterRegistry registry = MeterRegistryUtil.getMeterRegistry();
		if (null == registry) {
			return;
		}
		for (Meter meter : registry.getMeters()) {
			if (!meter.getId().getName().startsWith("ci_")) {
				continue;
			}
			for (Measurement measurement : meter.measure()) {
				if (measurement.getStatistic() == Statistic.COUNT) {
					// put returns the count seen on the previous run, or null the first time a
					// meter is seen.
					Double last = lastCounts.put(meter.getId(), measurement.getValue());
					// last is unboxed here, so values are compared, not references. For example,
					// 42.0 and then 42.0 removes the meter, and its next use registers it again
					// from zero.
					if (null != last && last == measurement.getValue()) {
						registry.remove(meter);
						lastCounts.remove(meter.getId());
					}
					// Only the first COUNT measurement of a meter is considered.
					break;
				}
			}
		}
	}
}
