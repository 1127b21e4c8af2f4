/*
 * Starts the application with monitor.metrics.enabled set to false, sends one request and checks
 * that the Prometheus scrape answers 404 and that no ci_api_request timer was registered.
 */
package com.dalrelio.cloud.monitor.configure.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class MetricsSwitchTest {

	@Test
	void metricsSwitchedOffLeaveNoEndpointAndNoRequestMetrics() {
		try (ConfigurableApplicationContext app = TestApplication.start("monitor.appid=quiet-app", "monitor.metrics.enabled=false")) {
			// The request comes first, so a missing timer shows the request was not recorded
			// rather than that none was made.
			new RestTemplate().getForObject(TestApplication.url(app, "/order/1"), String.class);

			assertThatThrownBy(() -> TestApplication.scrape(app)).isInstanceOf(HttpClientErrorException.NotFound.class);
			assertThat(app.getBean(MeterRegistry.class).find("ci_api_request").timer()).isNull();
		}
	}
}
