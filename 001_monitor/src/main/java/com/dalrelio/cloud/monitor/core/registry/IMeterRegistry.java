/*
 * Implementations return the registry to use, or null to let MeterRegistryUtil try the next
 * provider.
 */
package com.dalrelio.cloud.monitor.core.registry;

import io.micrometer.core.instrument.MeterRegistry;

/**
 * 提供应用的MeterRegistry, 由ServiceLoader发现
 */
public interface IMeterRegistry {

	MeterRegistry initialize();
}
