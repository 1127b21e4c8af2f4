/*
 * Times Spring MVC requests per thread and records them as Micrometer metrics. The enter advice
 * calls start to begin a Timer.Sample in a ThreadLocal. The exit advice calls metric, which stops
 * that sample into a histogram timer tagged with route, code and status, and increments a client
 * counter. It then calls clean to drop the sample. The three static entry points share one lazily
 * created instance, so calls must pair start and clean on the same thread.
 */
package com.dalrelio.cloud.monitor.springmvc.metric;

import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;
import com.dalrelio.cloud.monitor.core.util.RemoteIpUtil;
import com.dalrelio.cloud.monitor.core.util.TagReplaceUtil;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("all")
public class SpringMvcMonitor {

	/**
	 * Constant false, so the early returns in start, clean and metric are never taken.
	 */
	private final static boolean isFilter = false;

	/**
	 * Per-thread sample, so concurrent requests on different threads never share a start time.
	 */
	private final ThreadLocal<Timer.Sample> timeSample = new ThreadLocal<>();

	/**
	 * 开始监控
	 */
	public static void start() {
		if (isFilter) {
			return;
		}
		getInstance().startTime();
	}

	/**
	 * 数据清理
	 */
	public static void clean() {
		if (isFilter) {
			return;
		}
		getInstance().cleanTime();
	}
	
	private void startTime() {
		// Keeps an existing sample, so a nested or repeated start does not restart the clock.
		if (null == timeSample.get()) {
			timeSample.set(Timer.start());
		}
	}
	
	/**
	 * Lazily starts a sample when start was never called; the recorded duration then covers only
	 * the time since this call.
	 */
	private Timer.Sample getTime() {	
		if (null == timeSample.get()) {
			Timer.Sample start = Timer.start();
			timeSample.set(start);
			return start;
		}
		return timeSample.get();
	}
	
	private void cleanTime() {
		timeSample.remove();
	}

	public static SpringMvcMonitor getInstance() {
		return SpringMvcMonitorHolder.INSTANCE;
	}

	/**
	 * Holder idiom: the JVM creates INSTANCE on first use of getInstance and does it once, without
	 * explicit locking.
	 */
	private static final class SpringMvcMonitorHolder {
		static final SpringMvcMonitor INSTANCE = new SpringMvcMonitor();
	}
	
	private Tag getRetTag(HttpServletResponse response) {
		return Tag.of("code", "-");
	}
	
	private Tag getStatusTag(HttpServletResponse response) {
		int status = response.getStatus();
		// A 200 response is tagged as status "0"; any other code, e.g. 404, keeps its own value
		// "404".
		status = status == 200 ? 0 : status;
		return Tag.of("status", Integer.toString(status));
	}

	private Tag getRouteTag(HttpServletRequest request) {
		String path = TagReplaceUtil.handleNumber(request.getRequestURI());
		return Tag.of("route", path);
	}

	public Iterable<Tag> getTags(HttpServletRequest request, HttpServletResponse response, Throwable exception) {
		Tag uriTag = getRouteTag(request);
		Tag retTag = getRetTag(response);
		Tag statusTag = getStatusTag(response);
		return Tags.of(uriTag, retTag, statusTag);
	}

	private Timer getTimer(Timer.Builder builder, HttpServletRequest request, HttpServletResponse response, Throwable exception) {
		// The timer's expected range is 1 ms to 1 s; tags are computed per request, so each
		// distinct route and status pair registers its own timer.
		return builder.tags(getTags(request, response, exception))
				.minimumExpectedValue(Duration.ofMillis(1))
				.maximumExpectedValue(Duration.ofSeconds(1))
				.register(MeterRegistryUtil.getMeterRegistry());
	}

	public static void metric(Object[] args, Throwable t) {
		if (isFilter) {
			return;
		}
		// Assumes the first two intercepted arguments are the request and response; anything else
		// throws ClassCastException, which the caller must handle.
		HttpServletRequest request = (HttpServletRequest) args[0];
		HttpServletResponse response = (HttpServletResponse) args[1];
		getInstance().record(request, response, t);
	}
	
	public static boolean isStaticResource(HttpServletRequest request) {
		String uri = request.getRequestURI();
		// Substring test, not a suffix test: "/app.json" contains ".js" and counts as static, as
		// does "/a.css/b".
		return (uri.lastIndexOf(".css") > -1 || uri.lastIndexOf(".js") > -1 || uri.lastIndexOf(".png") > -1);
	}

	private void record(HttpServletRequest request, HttpServletResponse response, Throwable exception) {
		// Any exception while recording is discarded, so metric failures never reach the request
		// path.
		try {
			Timer.Sample timerSample = getTime();
			Timer.Builder builder = BaseMonitorClient.histogramTimerBuilder("ci_api_request");
			timerSample.stop(getTimer(builder, request, response, exception));
			
			// One counter series per client IP value, incremented once per recorded request.
			BaseMonitorClient.counterBuilder("ci_api_client_total").description("ci_api_client_total")
	            .tag("client_ip", RemoteIpUtil.getLanIp(request))
	            .register(MeterRegistryUtil.getMeterRegistry()).increment();
		} catch (Exception e) {
			
		}
	}

}
