/*
 * Starts the test application as a reactive web app, sends two requests and checks that the
 * webHandler bean is a WebHandlerWrapper whose timings reach the scrape. The numeric path segment
 * folds into /order/{number}, and the _a query parameter stays in the route while other=1 does
 * not.
 */
package com.dalrelio.cloud.monitor.configure.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.webflux.WebHandlerWrapper;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

class WebFluxJobTest {

	@Test
	void reactiveRequestsAreTimedThroughTheWrappedDispatcherHandler() throws Exception {
		try (ConfigurableApplicationContext app = TestApplication.start("spring.main.web-application-type=reactive",
				"monitor.appid=flux-app", "monitor.pushgateway.enabled=false")) {
			RestTemplate rest = new RestTemplate();
			assertThat(rest.getForObject(TestApplication.url(app, "/order/5"), String.class)).isEqualTo("order 5");
			assertThat(rest.getForObject(TestApplication.url(app, "/order/6?_a=x&other=1"), String.class)).isEqualTo("order 6");

			String scrape = TestApplication.scrape(app);
			// the client may have its response before the wrapper's timer stops
			for (int i = 0; i < 50 && !scrape.contains("_a=x"); i++, Thread.sleep(100)) {
				scrape = TestApplication.scrape(app);
			}
			assertThat(app.getBean("webHandler")).isInstanceOf(WebHandlerWrapper.class);
			assertThat(scrape).contains("ci_api_request_seconds_count{application=\"flux-app\"")
					.containsPattern("ci_api_request_seconds_count\\{[^}]*route=\"/order/\\{number}\",status=\"200\",} 1.0")
					.containsPattern("ci_api_request_seconds_count\\{[^}]*route=\"/order/\\{number}\\?_a=x\",status=\"200\",} 1.0")
					.contains("ci_api_client_total{application=\"flux-app\"");
		}
	}
}
