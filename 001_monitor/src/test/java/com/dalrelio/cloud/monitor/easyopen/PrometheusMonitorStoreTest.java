package com.dalrelio.cloud.monitor.easyopen;

import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;
import com.gitee.easyopen.ApiContext;
import com.gitee.easyopen.ApiParam;
import com.gitee.easyopen.ApiResult;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class PrometheusMonitorStoreTest {

	@Test
	void apiCallIsRecordedWithRouteCodeAndClientIp() {
		MeterRegistry registry = AgentTestSupport.startAgent();
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api");
		request.addHeader("X-Forwarded-For", "10.1.2.3, 10.0.0.1");
		ApiContext.setRequest(request);
		Map<String, Object> params = new HashMap<>();
		params.put("name", "goods.get");
		params.put("version", "1.0");
		ApiResult failed = new ApiResult();
		failed.setCode("20");

		new PrometheusMonitorStore().stat(new ApiParam(params), 1000, 1050, null, ApiResult.success("ok"), null);
		new PrometheusMonitorStore().stat(new ApiParam(params), 1000, 1010, null, failed, null);

		assertThat(registry.get("ci_api_request").tags("route", "/api/goods.get/1.0", "code", "0", "status", "200", "client_ip", "10.1.2.3")
				.timer().totalTime(java.util.concurrent.TimeUnit.MILLISECONDS)).isEqualTo(50);
		assertThat(registry.get("ci_api_request").tags("code", "1").timer().count()).isEqualTo(1);
		assertThat(registry.get("ci_api_client_total").tag("client_ip", "10.1.2.3").counter().count()).isEqualTo(2);
	}
}
