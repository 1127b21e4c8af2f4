/*
 * Serves one GET /order/{id} endpoint that echoes the id, and gives the tests helpers to start the
 * application, build URLs to it and fetch its Prometheus scrape.
 */
package com.dalrelio.cloud.monitor.configure.agent;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * A Spring Boot application with the agent on its classpath, started as a user's would be.
 */
@SpringBootApplication
@RestController
public class TestApplication {

	@GetMapping("/order/{id}")
	public String order(@PathVariable String id) {
		return "order " + id;
	}

	public static ConfigurableApplicationContext start(String... properties) {
		for (String property : properties) {
			// Each property is split at its first '=' and set as a system property, so it stays
			// set after the context closes and carries over to later starts in the same JVM.
			System.setProperty(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
		}
		// Port 0 lets the server pick a free port, which url reads back from local.server.port.
		return SpringApplication.run(TestApplication.class, "--server.port=0");
	}

	public static String url(ConfigurableApplicationContext app, String path) {
		return "http://localhost:" + app.getEnvironment().getProperty("local.server.port") + path;
	}

	public static String scrape(ConfigurableApplicationContext app) {
		return new RestTemplate().getForObject(url(app, "/monitor/prometheus"), String.class);
	}
}
