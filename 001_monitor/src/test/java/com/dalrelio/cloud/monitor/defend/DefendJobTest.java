/*
 * Checks that with the agent running, MAX_METRIC_CHILDREN_COUNT caps three things: the tag values
 * of one Micrometer meter, the labels of one simpleclient counter, and the collectors in a
 * CollectorRegistry. Each test registers twenty more than that limit.
 */
package com.dalrelio.cloud.monitor.defend;

import static com.dalrelio.cloud.monitor.core.expire.DefendSupport.MAX_METRIC_CHILDREN_COUNT;
import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;

import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DefendJobTest {

	/**
	 * Twenty over the limit, so the cap is plainly exceeded.
	 */
	static final int TOO_MANY = MAX_METRIC_CHILDREN_COUNT + 20;

	/**
	 * Shared by all tests, as the agent is started once for the class.
	 */
	static PrometheusMeterRegistry registry;

	@BeforeAll
	static void startAgent() {
		registry = AgentTestSupport.startAgent();
	}

	@Test
	void micrometerMeterKeepsAtMostTheMaximumOfTagValues() {
		for (int i = 0; i < TOO_MANY; i++) {
			registry.counter("orders", "customer", "c" + i).increment();
		}
		// c0 is among the first values kept, so this second increment lands on the same counter,
		// giving 2.
		registry.counter("orders", "customer", "c0").increment();

		assertThat(Collections.list(registry.getPrometheusRegistry().metricFamilySamples()).get(0).samples)
				.hasSize(MAX_METRIC_CHILDREN_COUNT);
		assertThat(registry.find("orders").counters()).hasSize(MAX_METRIC_CHILDREN_COUNT);
		assertThat(registry.get("orders").tag("customer", "c0").counter().count()).isEqualTo(2);
	}

	@Test
	void simpleclientCounterKeepsAtMostTheMaximumOfLabels() {
		Counter counter = Counter.build("payments", "payments").labelNames("customer").register(new CollectorRegistry());
		for (int i = 0; i < TOO_MANY; i++) {
			counter.labels("c" + i).inc();
		}

		// Filtering to payments_total leaves out any other sample names the counter reports.
		assertThat(counter.collect().get(0).samples.stream().filter(s -> s.name.equals("payments_total"))).hasSize(MAX_METRIC_CHILDREN_COUNT);
	}

	@Test
	void collectorRegistryKeepsAtMostTheMaximumOfCollectors() {
		CollectorRegistry registry = new CollectorRegistry();
		for (int i = 0; i < TOO_MANY; i++) {
			// Each counter has its own name and so is a separate collector.
			Counter.build("payments_" + i, "payments").register(registry);
		}

		assertThat(Collections.list(registry.metricFamilySamples())).hasSize(MAX_METRIC_CHILDREN_COUNT);
	}
}
