/*
 * Checks that two runs of ExpireScheduledExecutor remove a ci_ meter that did not change between
 * them. Ci_ meters that changed must stay, and so must a meter without that prefix.
 */
package com.dalrelio.cloud.monitor.core.expire;

import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.Test;

class ExpireScheduledExecutorTest {

	@Test
	void idleMonitorMetersAreRemovedAndMovingOnesStay() {
		MeterRegistry registry = new SimpleMeterRegistry();
		// Set before the executor is built and run, so it works on this registry.
		MeterRegistryUtil.setMeterRegistry(registry);
		registry.counter("ci_idle").increment();
		registry.counter("ci_busy").increment();
		registry.timer("ci_busy_timer").record(java.time.Duration.ofMillis(5));
		registry.counter("app_idle").increment();
		ExpireScheduledExecutor executor = new ExpireScheduledExecutor();

		// Between the two runs only the busy meters change, which is what the assertions tell
		// apart.
		executor.run();
		registry.counter("ci_busy").increment();
		registry.timer("ci_busy_timer").record(java.time.Duration.ofMillis(5));
		executor.run();

		assertThat(registry.find("ci_idle").counter()).isNull();
		assertThat(registry.find("ci_busy").counter()).isNotNull();
		assertThat(registry.find("ci_busy_timer").timer()).isNotNull();
		assertThat(registry.find("app_idle").counter()).isNotNull();
	}
}
