/*
 * Checks that error events from Logback and from Log4j2 both increment one shared ci_log_error
 * counter, while info events leave it unchanged.
 */
package com.dalrelio.cloud.monitor.log;

import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;

import io.micrometer.core.instrument.MeterRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

class LogJobTest {

	@Test
	void errorEventsOfLogbackAndLog4j2AreCounted() {
		MeterRegistry registry = AgentTestSupport.startAgent();
		Logger logback = (Logger) LoggerFactory.getLogger("monitor.logback");
		// At INFO both events pass the logger, so only the error one should be counted.
		logback.setLevel(Level.INFO);
		logback.info("an info");
		logback.error("an error");
		assertThat(registry.get("ci_log_error").counter().count()).isEqualTo(1);

		Configurator.setLevel("monitor.log4j2", org.apache.logging.log4j.Level.INFO);
		LogManager.getLogger("monitor.log4j2").info("an info");
		LogManager.getLogger("monitor.log4j2").error("an error");
		// Same counter as for Logback, so the count goes from 1 to 2.
		assertThat(registry.get("ci_log_error").counter().count()).isEqualTo(2);
	}
}
