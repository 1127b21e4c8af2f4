/*
 * With monitor.defend.disable set before the agent starts, it registers one more tag value than
 * MAX_METRIC_CHILDREN_COUNT and expects every one in the scrape.
 */
package com.dalrelio.cloud.monitor.defend;

import static com.dalrelio.cloud.monitor.core.expire.DefendSupport.MAX_METRIC_CHILDREN_COUNT;
import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import org.junit.jupiter.api.Test;

class DefendDisabledTest {

	@Test
	void disabledDefenceKeepsEveryTagValue() {
		System.setProperty("monitor.defend.disable", "true");
		PrometheusMeterRegistry registry = AgentTestSupport.startAgent();
		for (int i = 0; i <= MAX_METRIC_CHILDREN_COUNT; i++) {
			registry.counter("orders", "customer", "c" + i).increment();
		}

		// Splitting yields the text before the first series plus one piece per series: MAX+1
		// series give MAX+2 pieces.
		assertThat(registry.scrape().split("\norders_total\\{")).hasSize(MAX_METRIC_CHILDREN_COUNT + 2);
	}
}
