/*
 * Times a call on one thread: start() stores a Micrometer sample in a thread-local, and stop()
 * takes it out and records it into a timer whose name, description and tags the caller gives, with
 * either percentile buckets or the fixed boundaries of a BucketType.
 */
package com.dalrelio.cloud.monitor.core.agent.advice;

import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.enums.BucketType;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

/**
 * 按线程记录耗时: start()开始, stop()写入timer并清理
 */
public class LatencyMonitor {

	private static final LatencyMonitor INSTANCE = new LatencyMonitor();

	/**
	 * One sample per thread, so a second start() on the same thread before stop() replaces the
	 * first.
	 */
	private final ThreadLocal<Timer.Sample> timeSample = new ThreadLocal<>();

	public static LatencyMonitor getInstance() {
		return INSTANCE;
	}

	public void start() {
		timeSample.set(Timer.start());
	}

	public void stop(String name, String description, Tags tags) {
		stop(name, description, tags, null);
	}

	public void stop(String name, String description, Tags tags, BucketType bucketType) {
		Timer.Sample sample = timeSample.get();
		// Cleared before recording, so the thread-local is emptied even when nothing gets
		// recorded.
		timeSample.remove();
		stop(sample, name, description, tags, bucketType);
	}

	public void stop(Timer.Sample sample, String name, String description, Tags tags, BucketType bucketType) {
		MeterRegistry registry = MeterRegistryUtil.getMeterRegistry();
		// A stop() without a matching start(), or a missing registry, records nothing.
		if (null == sample || null == registry) {
			return;
		}
		// Without a bucket type, the timer publishes a percentile histogram; with one, for example
		// MYSQL, it uses the six boundaries from 5 to 1000 ms.
		Timer.Builder builder = null == bucketType ? BaseMonitorClient.histogramTimerBuilder(name)
				: Timer.builder(name).serviceLevelObjectives(bucketType.boundaries);
		sample.stop(builder.description(description).tags(tags).register(registry));
	}
}
