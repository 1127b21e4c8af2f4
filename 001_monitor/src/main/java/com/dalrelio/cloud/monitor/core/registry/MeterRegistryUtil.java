/*
 * Keeps the MeterRegistry shared by the monitors, either set directly or found lazily through
 * ServiceLoader.
 */
package com.dalrelio.cloud.monitor.core.registry;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.ServiceLoader;

public class MeterRegistryUtil {

	private static volatile MeterRegistry meterRegistry;

	public static void setMeterRegistry(MeterRegistry registry) {
		meterRegistry = registry;
	}

	public static MeterRegistry getMeterRegistry() {
		// While no provider has given a registry, every call scans the providers again. Concurrent
		// first calls may each run the loader, and the last write wins.
		if (null == meterRegistry) {
			for (IMeterRegistry provider : ServiceLoader.load(IMeterRegistry.class, IMeterRegistry.class.getClassLoader())) {
				MeterRegistry registry = provider.initialize();
				if (null != registry) {
					meterRegistry = registry;
					break;
				}
			}
		}
		return meterRegistry;
	}
}
