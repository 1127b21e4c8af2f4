/*
 * Starts a bare application with the agent and the security module on the classpath and checks
 * that the Prometheus scrape is behind HTTP Basic authentication for the user monitor. A request
 * accepting any media type gets 401 with a Basic challenge, the password cloud is rejected, and
 * the password held in SecurityProperties opens the scrape.
 */
package com.dalrelio.cloud.monitor.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class SecuredScrapeTest {

	/** An application with the agent and 003_security on its classpath. */
	@SpringBootApplication
	static class SecuredApplication {
	}

	@Test
	void scrapeAsksForTheMonitorLogin() {
		// Set as system properties before run so the new context sees them; they remain set for
		// the rest of the JVM.
		System.setProperty("monitor.appid", "secured-app");
		System.setProperty("monitor.pushgateway.enabled", "false");
		try (ConfigurableApplicationContext app = SpringApplication.run(SecuredApplication.class, "--server.port=0")) {
			String scrape = "http://localhost:" + app.getEnvironment().getProperty("local.server.port") + "/monitor/prometheus";

			// as curl asks: a client that prefers text/html or text/plain is sent to Spring Security's login form instead
			RequestEntity<Void> request = RequestEntity.get(URI.create(scrape)).accept(MediaType.ALL).build();
			assertThatThrownBy(() -> new RestTemplate().exchange(request, String.class))
					.isInstanceOfSatisfying(HttpClientErrorException.class, e -> assertThat(e.getResponseHeaders().getFirst("WWW-Authenticate")).startsWith("Basic"))
					.hasMessageStartingWith("401");
			// A wrong password gets the same 401 as no credentials at all.
			assertThatThrownBy(() -> new RestTemplateBuilder().basicAuthentication("monitor", "cloud").build().exchange(request, String.class))
					.hasMessageStartingWith("401");
			// without monitor.security.password, Spring Boot generates the password
			String password = app.getBean(SecurityProperties.class).getUser().getPassword();
			// Once the credentials match, the body is a normal scrape labelled with this
			// application.
			assertThat(new RestTemplateBuilder().basicAuthentication("monitor", password).build().exchange(request, String.class).getBody())
					.contains("application=\"secured-app\"");
		}
	}
}
