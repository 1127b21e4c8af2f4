/*
 * Sends requests to MAX_METRIC_CHILDREN_COUNT + 20 distinct order paths and counts the
 * ci_api_request count lines in the scrape to check the number of route series stays capped.
 */
package com.dalrelio.cloud.monitor.configure.agent;

import static com.dalrelio.cloud.monitor.core.expire.DefendSupport.MAX_METRIC_CHILDREN_COUNT;
import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

class RouteCapTest {

	@Test
	void scrapeKeepsAtMostTheMaximumOfRoutes() {
		try (ConfigurableApplicationContext app = TestApplication.start("monitor.appid=cap-app", "monitor.pushgateway.enabled=false")) {
			RestTemplate rest = new RestTemplate();
			for (int i = 0; i < MAX_METRIC_CHILDREN_COUNT + 20; i++) {
				rest.getForObject(TestApplication.url(app, "/order/a" + i), String.class);
			}

			// Splitting on the start of each count line gives one more part than there are series;
			// the range accepts up to five fewer than the maximum.
			String[] routes = TestApplication.scrape(app).split("\nci_api_request_seconds_count\\{");
			assertThat(routes.length - 1).isBetween(MAX_METRIC_CHILDREN_COUNT - 5, MAX_METRIC_CHILDREN_COUNT);
		}
	}
}
