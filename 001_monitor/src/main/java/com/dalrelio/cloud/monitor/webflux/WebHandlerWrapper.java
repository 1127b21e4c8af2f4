/*
 * Decorates a reactive WebHandler to time each exchange. Before delegating, startMonitor stores a
 * normalized route and, when metrics are enabled, a started Timer.Sample as exchange attributes.
 * When the returned Mono terminates, stopMetric reads those attributes, builds ret, route and
 * status tags, stops the sample through LatencyMonitor and increments a client counter. Exchange
 * attributes carry state between the two phases instead of thread-locals, because a reactive
 * request may change threads.
 */
package com.dalrelio.cloud.monitor.webflux;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.advice.LatencyMonitor;
import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.enums.BucketType;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;
import com.dalrelio.cloud.monitor.core.util.TagReplaceUtil;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebHandler;

import reactor.core.publisher.Mono;

public class WebHandlerWrapper implements WebHandler {

	private final WebHandler handler;
	
    /**
     * Exchange attribute key read at completion; when it holds a non-blank value, it changes the
     * route tag.
     */
    private static final String ATTRIBUTE_SERVICE_NAME = "ATTRIBUTE_SERVICE_NAME";

	public WebHandlerWrapper(WebHandler handler) {
		this.handler = handler;
	}

	@Override
	public Mono<Void> handle(ServerWebExchange serverWebExchange) {

		beforeHandle(serverWebExchange);
		// doFinally runs on completion, error or cancellation, so every terminated exchange is
		// measured; exceptions inside are discarded and never alter the response signal.
		return handler.handle(serverWebExchange).doFinally(s -> {
			try {
				HttpStatus httpStatus = serverWebExchange.getResponse().getStatusCode();
                String serviceName = serverWebExchange.getAttribute(ATTRIBUTE_SERVICE_NAME);
                // Checked again at completion, so a flag change between start and finish can leave
                // the MONITOR_TIMER attribute absent.
                if(MonitorConfig.metricEnabled) {
                	stopMetric(serviceName, httpStatus, serverWebExchange);
                }
			} catch (Throwable e) {

			}
		});
	}

	private void beforeHandle(ServerWebExchange serverWebExchange) {
		startMonitor(serverWebExchange);
	}

	private void startMonitor(ServerWebExchange exchange) {
		try {
			String url = exchange.getRequest().getURI().getPath();
			// Strips one trailing slash: "/api/users/" becomes "/api/users" and "/" becomes "". An
			// empty path throws, is caught, and leaves the exchange without a route or a timer.
			url = (url.charAt(url.length() - 1) == '/') ? url.substring(0, url.lastIndexOf("/")) : url;
			// Route is the path plus the filtered query string, e.g. "/api/users" with query
			// "_a=list&x=1" gives "/api/users?_a=list" before handleNumber.
			String route = TagReplaceUtil.handleNumber(url + getPathParams(exchange.getRequest()));
			exchange.getAttributes().put("MONITOR_ROUTE", route);
			if(MonitorConfig.metricEnabled) {
				exchange.getAttributes().put("MONITOR_TIMER", Timer.start(MeterRegistryUtil.getMeterRegistry()));
			}
		} catch (Throwable e) {

		}
	}

	private void stopMetric(String serviceName, HttpStatus httpStatus, ServerWebExchange exchange) {
		Tags metricTags = Tags.of("ret", "-");
		// With a service name, the route is the raw request path plus "/" plus that name, e.g.
		// "/gw" and "order" give "/gw/order", not the stored MONITOR_ROUTE.
		if (StringUtils.isNotBlank(serviceName)) {
			metricTags = metricTags
					.and(Tag.of("route", exchange.getRequest().getPath() + "/" + serviceName));
		} else {
			metricTags = metricTags.and(Tag.of("route", (String) exchange.getAttributes().get("MONITOR_ROUTE")));
		}
		
		// A null status code is tagged as "200".
		if (httpStatus != null) {
			metricTags = metricTags.and(Tag.of("status", Integer.toString(httpStatus.value())));
		}else {
			metricTags = metricTags.and(Tag.of("status", "200"));
		}
		
		// The sample is null when metrics were off at start or startMonitor failed.
		Timer.Sample sample = (Timer.Sample) exchange.getAttributes().get("MONITOR_TIMER");
		LatencyMonitor.getInstance().stop(sample, "ci_api_request", "ci_api_request", metricTags, BucketType.API);
		BaseMonitorClient.counterBuilder("ci_api_client_total").description("ci_api_client_total")
	            .tag("client_ip", getRemoteHost(exchange.getRequest()))
	            .register(MeterRegistryUtil.getMeterRegistry()).increment();
	}
	

	private String getPathParams(ServerHttpRequest request) {
		// Keeps only the _a, _g and _m parameters in that order, e.g. "_m=x&z=1&_a=y" gives
		// "?_a=y&_m=x"; a query without any of them gives "".
		MultiValueMap<String, String> params = request.getQueryParams();
		StringBuilder param = new StringBuilder();
		param.append("?");
		if (null != params && !params.isEmpty()) {
			param.append(getSpecParam("_a", params.get("_a")));
			param.append(getSpecParam("_g", params.get("_g")));
			param.append(getSpecParam("_m", params.get("_m")));
		}
		// Only "?" remains when nothing was appended, so it is removed and the result is empty.
		if (param.length() == 1) {
			param.deleteCharAt(0);
		}
		// Each part ends with "&", so at most one trailing separator needs removing.
		if (param.toString().endsWith("&")) {
			param.deleteCharAt(param.lastIndexOf("&"));
		}
		return param.toString();
	}

	private String getSpecParam(String key, List<String> value) {
		if (Objects.nonNull(value) && !value.isEmpty()) {
			if (value.size() == 1) {
				return key + "=" + value.get(0) + "&";
			} else {
				// A repeated key uses the List's toString, e.g. "_a=1&_a=2" becomes "_a=[1, 2]".
				return key + "=" + value + "&";
			}
		}
		return "";
	}
	
	private String getRemoteHost(ServerHttpRequest httpRequest) {
        // Constant "-", so the client_ip counter here always has a single series.
        return "-";
    }

}
