/*
 * Supplies Micrometer meter builders by name; the histogram timer builder publishes percentile
 * histograms, and LatencyMonitor uses it when no bucket type is given.
 */
package com.dalrelio.cloud.monitor.core.client;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Timer;

import java.util.function.Supplier;

public class BaseMonitorClient {

	public static Counter.Builder counterBuilder(String name) {
		return Counter.builder(name);
	}

	public static Gauge.Builder<Supplier<Number>> gaugeBuilder(String name, Supplier<Number> supplier) {
		return Gauge.builder(name, supplier);
	}

	public static Timer.Builder histogramTimerBuilder(String name) {
		return Timer.builder(name).publishPercentileHistogram();
	}
}
