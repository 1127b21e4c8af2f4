/*
 * Converts each constant's millisecond list into Durations once, when the enum loads.
 * LatencyMonitor passes these as timer bucket boundaries, so API calls fall into buckets from 10
 * ms up to 3000 ms.
 */
package com.dalrelio.cloud.monitor.core.enums;

import java.time.Duration;

/**
 * 各类耗时直方图的桶边界(毫秒)
 */
public enum BucketType {

	API(10, 50, 100, 200, 500, 1000, 3000),
	ES(5, 10, 50, 100, 500, 1000),
	MONGO(5, 10, 50, 100, 500, 1000),
	MYSQL(5, 10, 50, 100, 500, 1000);

	public final Duration[] boundaries;

	BucketType(long... millis) {
		boundaries = new Duration[millis.length];
		for (int i = 0; i < millis.length; i++) {
			boundaries[i] = Duration.ofMillis(millis[i]);
		}
	}
}
