/*
 * Checks that PrometheusMonitorStore.stat records easyopen API calls in ci_api_request, routed as
 * /api/name/version, beside the plain /api series from Spring MVC. It also checks that callers are
 * counted in ci_api_client_total by client IP. That IP comes from the first X-Forwarded-For entry,
 * or is '-' when the request carries no address.
 */
package com.dalrelio.cloud.monitor.easyopen;

import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;
import com.dalrelio.cloud.monitor.springmvc.metric.SpringMvcMonitor;
import com.gitee.easyopen.ApiContext;
import com.gitee.easyopen.ApiParam;
import com.gitee.easyopen.ApiResult;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class PrometheusMonitorStoreTest {

	/**
	 * API parameters whose name and version form the route suffix /goods.get/1.0.
	 */
	ApiParam goodsGet() {
		Map<String, Object> params = new HashMap<>();
		params.put("name", "goods.get");
		params.put("version", "1.0");
		return new ApiParam(params);
	}

	@Test
	void apiCallShowsInTheScrapeBesideSpringMvcRequests() {
		PrometheusMeterRegistry registry = AgentTestSupport.startAgent();
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api");
		// easyopen's /api goes through DispatcherServlet, whose ci_api_request comes first
		SpringMvcMonitor.metric(new Object[] { request, new MockHttpServletResponse() }, null);
		// Added after the Spring MVC metric, so only the two stat calls see it; both count under
		// the first address, 10.1.2.3.
		request.addHeader("X-Forwarded-For", "10.1.2.3, 10.0.0.1");
		ApiContext.setRequest(request);
		ApiResult failed = new ApiResult();
		// A non-success code, which the scrape expects under code 1.
		failed.setCode("20");

		// Begin 1000 and end 1050 give 50 ms, seen as sum 0.05 seconds and in the 0.050331646
		// bucket.
		new PrometheusMonitorStore().stat(goodsGet(), 1000, 1050, null, ApiResult.success("ok"), null);
		new PrometheusMonitorStore().stat(goodsGet(), 1000, 1010, null, failed, null);

		assertThat(registry.scrape()).contains("ci_api_request_seconds_count{code=\"-\",route=\"/api\",status=\"0\",} 1.0")
				.contains("ci_api_request_seconds_sum{code=\"0\",route=\"/api/goods.get/1.0\",status=\"200\",} 0.05")
				.contains("ci_api_request_seconds_bucket{code=\"0\",route=\"/api/goods.get/1.0\",status=\"200\",le=\"0.050331646\",} 1.0")
				.contains("ci_api_request_seconds_count{code=\"1\",route=\"/api/goods.get/1.0\",status=\"200\",} 1.0");
		assertThat(registry.get("ci_api_client_total").tag("client_ip", "10.1.2.3").counter().count()).isEqualTo(2);
	}

	@Test
	void requestWithoutAddressIsCountedUnderDash() {
		MeterRegistry registry = AgentTestSupport.startAgent();
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api");
		// A null remote address with no forwarding header should give the '-' value.
		request.setRemoteAddr(null);
		ApiContext.setRequest(request);

		new PrometheusMonitorStore().stat(goodsGet(), 1000, 1010, null, ApiResult.success("ok"), null);

		assertThat(registry.get("ci_api_client_total").tag("client_ip", "-").counter().count()).isEqualTo(1);
	}
}
