/*
 * Runs a JDK HTTP server on a free loopback port as a pushgateway, points the application's
 * pushgateway base URL at it and waits up to 30 seconds for a push. The request path must name the
 * job after the app id and carry instance and env segments. The body must contain JVM series
 * labelled with the application.
 */
package com.dalrelio.cloud.monitor.configure.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.core.util.HostUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StreamUtils;

class PushTest {

	@Test
	void metricsArePushedUnderTheApplicationsJobInstanceAndEnv() throws Exception {
		CompletableFuture<String> push = new CompletableFuture<>();
		HttpServer pushgateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pushgateway.createContext("/", exchange -> {
			// Only the first push completes the future; any later push is still answered but its
			// content is ignored.
			push.complete(exchange.getRequestURI().getPath() + "\n" + StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			// Status 202 with length -1 sends an empty response body.
			exchange.sendResponseHeaders(202, -1);
			exchange.close();
		});
		pushgateway.start();
		try (ConfigurableApplicationContext app = TestApplication.start("monitor.appid=push-app", "monitor.env=test",
				"monitor.pushgateway.baseUrl=http://127.0.0.1:" + pushgateway.getAddress().getPort())) {
			String received = push.get(30, TimeUnit.SECONDS);

			assertThat(received.substring(0, received.indexOf('\n'))).startsWith("/metrics/job/push-app/")
					.contains("/instance/" + HostUtil.getHostIp()).contains("/env/test");
			assertThat(received).contains("jvm_memory_used_bytes{application=\"push-app\"");
		} finally {
			pushgateway.stop(0);
		}
	}
}
