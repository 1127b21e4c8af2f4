/*
 * Starts the test application with an app id and env set and the pushgateway switched off. It then
 * scrapes the Prometheus endpoint under /monitor to check that JVM series carry application, env
 * and instance labels, and that /monitor/env answers 404.
 */
package com.dalrelio.cloud.monitor.configure.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dalrelio.cloud.monitor.core.util.HostUtil;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class AgentStartTest {

	@Test
	void scrapeShowsSeriesTaggedWithApplicationEnvAndInstance() {
		try (ConfigurableApplicationContext app = TestApplication.start("monitor.appid=demo-app", "monitor.env=test",
				"monitor.pushgateway.enabled=false")) {
			ResponseEntity<String> scrape = new RestTemplate().getForEntity(TestApplication.url(app, "/monitor/prometheus"), String.class);

			assertThat(scrape.getStatusCodeValue()).isEqualTo(200);
			// The instance label must equal the host IP that HostUtil reports, so the check holds
			// on whichever machine runs it.
			assertThat(scrape.getBody()).contains("jvm_memory_used_bytes{application=\"demo-app\"").contains("env=\"test\"")
					.contains("instance=\"" + HostUtil.getHostIp() + "\"");
			assertThatThrownBy(() -> new RestTemplate().getForEntity(TestApplication.url(app, "/monitor/env"), String.class))
					.isInstanceOf(HttpClientErrorException.NotFound.class);
		}
	}
}
