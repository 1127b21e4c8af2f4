/*
 * Shares one running test application across all tests and reads meters from its registry.
 * Incoming Spring MVC requests are checked under ci_api_request and ci_api_client_total, outgoing
 * Apache HttpClient and RestTemplate calls under ci_service_http_call. Earlier tests may already
 * have recorded calls with the same tags, so the success tests compare counts before and after.
 * The failure tests use a fresh local port so their series start from zero.
 */
package com.dalrelio.cloud.monitor.configure.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

class HttpJobsTest {

	/**
	 * Set once in start and closed in stop; every test uses this same application and registry.
	 */
	static ConfigurableApplicationContext app;
	static MeterRegistry registry;

	@BeforeAll
	static void start() {
		app = TestApplication.start("monitor.appid=http-app", "monitor.pushgateway.enabled=false");
		registry = app.getBean(MeterRegistry.class);
	}

	@AfterAll
	static void stop() {
		app.close();
	}

	String server() {
		return TestApplication.url(app, "");
	}

	/**
	 * Finds the outgoing-call timer for the server with its path folded to /order/{number} and the
	 * given status, error and ret tags, returning 0 while no such timer exists yet.
	 */
	double calls(String server, String status, String error, String ret) {
		Timer timer = registry.find("ci_service_http_call").tags("server_url_api", server + "/order/{number}", "status", status,
				"error", error, "ret", ret).timer();
		return null == timer ? 0 : timer.count();
	}

	/** the histogram's lowest bucket, in seconds */
	static double lowestBucket(Timer timer) {
		// The first histogram bucket's upper bound, which the tests expect to be one millisecond.
		return timer.takeSnapshot().histogramCounts()[0].bucket(TimeUnit.SECONDS);
	}

	double routeCalls() {
		Timer timer = registry.find("ci_api_request").tags("route", "/order/{number}", "status", "0").timer();
		return null == timer ? 0 : timer.count();
	}

	@Test
	void springMvcRequestsAreTimedWithNumbersFoldedIntoOneRoute() throws Exception {
		RestTemplate rest = new RestTemplate();
		rest.getForObject(server() + "/order/1", String.class);
		rest.getForObject(server() + "/order/22", String.class);

		// the client may have its response before the dispatch's timer stops
		double count = 0;
		// Polls up to 50 times at 100 ms, about five seconds, until both requests are counted; the
		// assignment in the condition keeps the last count for the assertion.
		for (int i = 0; i < 50 && (count = routeCalls()) < 2; i++) {
			Thread.sleep(100);
		}
		assertThat(count).isEqualTo(2);
		assertThat(lowestBucket(registry.get("ci_api_request").tag("route", "/order/{number}").timer())).isEqualTo(0.001);
		// At least 2 rather than exactly 2, because the other tests also send requests from the
		// loopback address.
		assertThat(registry.get("ci_api_client_total").tag("client_ip", "127.0.0.1").counter().count()).isGreaterThanOrEqualTo(2);
	}

	@Test
	void httpClientCallIsTimed() throws Exception {
		double before = calls(server(), "200", "0", "0");
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			assertThat(EntityUtils.toString(client.execute(new HttpGet(server() + "/order/7")).getEntity())).isEqualTo("order 7");
		}
		assertThat(calls(server(), "200", "0", "0") - before).isEqualTo(1);
	}

	@Test
	void restTemplateCallIsTimedOnceAlsoWhenItRunsOnHttpClient() {
		double before = calls(server(), "200", "0", "0");
		// One RestTemplate runs on HttpClient and one on the default factory; a delta of exactly 2
		// shows the HttpClient-backed call is timed once, not once per layer.
		new RestTemplate(new HttpComponentsClientHttpRequestFactory()).getForObject(server() + "/order/8", String.class);
		new RestTemplate().getForObject(server() + "/order/9", String.class);

		assertThat(calls(server(), "200", "0", "0") - before).isEqualTo(2);
	}

	@Test
	void refusedConnectionGivesErrorAndRetOne() throws Exception {
		int port;
		// Port 0 yields a free port that is released when the socket closes, so the later request
		// finds nothing listening and is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://localhost:" + port + "/order/3";
		assertThatThrownBy(() -> new RestTemplate().getForObject(url, String.class)).isInstanceOf(ResourceAccessException.class);

		// A refused call has no status, so it is tagged "-" with error and ret both 1.
		assertThat(calls("http://localhost:" + port, "-", "1", "1")).isEqualTo(1);
		assertThat(lowestBucket(registry.get("ci_service_http_call").tag("server_url_api", "http://localhost:" + port + "/order/{number}").timer()))
				.isEqualTo(0.001);
	}

	@Test
	void httpClientCallThatFailsGivesErrorAndRetOne() throws Exception {
		try (ServerSocket socket = new ServerSocket(0);
				CloseableHttpClient client = HttpClients.custom().disableAutomaticRetries().build()) {
			// Accepts one connection and closes it at once, so the client gets no response and
			// throws; with retries disabled only one call is timed.
			new Thread(() -> {
				try {
					socket.accept().close();
				} catch (Exception ignored) {
				}
			}).start();
			String server = "http://localhost:" + socket.getLocalPort();
			assertThatThrownBy(() -> client.execute(new HttpGet(server + "/order/4"))).isInstanceOf(IOException.class);

			assertThat(calls(server, "-", "1", "1")).isEqualTo(1);
			assertThat(lowestBucket(registry.get("ci_service_http_call").tag("server_url_api", server + "/order/{number}").timer())).isEqualTo(0.001);
		}
	}
}
