/*
 * Times RestTemplate client requests with Byte Buddy advice: enter starts a Timer.Sample unless
 * RTMonitorState already marks a measurement, and exit records only when enter returned a sample.
 * metric builds tags from client info, target URL, status, error and result, registers the timer
 * in the registry from MeterRegistryUtil, and clears RTMonitorState in its finally, so the next
 * outermost request can be timed again.
 */
package com.dalrelio.cloud.monitor.resttemple.plugin;

import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.client.BaseTrace;
import com.dalrelio.cloud.monitor.core.common.HttpMonitorConstant;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;
import com.dalrelio.cloud.monitor.core.util.HttpTagUtil;
import com.dalrelio.cloud.monitor.core.util.RTMonitorState;
import com.dalrelio.cloud.monitor.core.util.TagReplaceUtil;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.net.URI;
import java.time.Duration;

import net.bytebuddy.asm.Advice;

import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;

/**
 * RestTemplate请求的耗时, 标签与HttpClientMonitor一致; 嵌套的请求(拦截器包装)只记一次
 */
public class RestTemplateExecutorAdvice {

	/**
	 * Returning null for a nested call tells exit to skip it, leaving the outermost call to own
	 * the state.
	 */
	@Advice.OnMethodEnter
	public static Timer.Sample enter() {
		if (RTMonitorState.isStart()) {
			return null;
		}
		RTMonitorState.start();
		return Timer.start();
	}

	@Advice.OnMethodExit(onThrowable = Throwable.class)
	public static void exit(@Advice.This Object request, @Advice.Enter Timer.Sample sample,
			@Advice.Return Object response, @Advice.Thrown Throwable t) {
		// A null sample marks a nested call; its state is left for the outer exit to clean.
		if (null != sample) {
			metric((ClientHttpRequest) request, (ClientHttpResponse) response, t, sample);
		}
	}

	public static void metric(ClientHttpRequest request, ClientHttpResponse response, Throwable t, Timer.Sample sample) {
		try {
			URI uri = request.getURI();
			// Defaults apply when neither t nor response is set.
			Tag status = HttpMonitorConstant.NONE_STATUS;
			Tag error = HttpMonitorConstant.ERROR_TAG;
			Tag ret = HttpMonitorConstant.RET_TAG;
			// On an exception the status stays at its default and ret becomes the fail tag.
			if (null != t) {
				BaseTrace.httpError(t);
				ret = HttpMonitorConstant.RET_FAIL;
			} else if (null != response) {
				int s = response.getRawStatusCode();
				status = Tag.of("status", Integer.toString(s));
				// Error is 1 only for statuses 400 to 600 inclusive: 404 gives 1, 302 gives 0.
				error = Tag.of("error", (s < 400 || s > 600) ? "0" : "1");
			}
			// The URL tag uses only scheme, authority and path, so query strings and fragments are
			// dropped.
			Tags tags = HttpTagUtil.clientInfoTags()
					.and("server_url_api", uri.getScheme() + "://" + uri.getAuthority() + TagReplaceUtil.handleNumber(uri.getPath()))
					.and(status, error, ret);
			// The expected range of 1 ms to 1 s bounds the histogram buckets of this timer.
			sample.stop(BaseMonitorClient.histogramTimerBuilder(HttpMonitorConstant.METER_NAME)
					.description(HttpMonitorConstant.METER_DESC)
					.minimumExpectedValue(Duration.ofMillis(1))
					.maximumExpectedValue(Duration.ofSeconds(1L))
					.tags(tags)
					.register(MeterRegistryUtil.getMeterRegistry()));
		} catch (Throwable e) {
			// Tagging or registry failures are logged at debug and do not reach the application's
			// call.
			LoggerFactory.getLogger(RestTemplateExecutorAdvice.class).debug("RestTemplate 监控异常:{}", e.getMessage());
		} finally {
			// Runs even when tagging throws, so a failure cannot leave the state set and block
			// later timings.
			RTMonitorState.clean();
		}
	}
}
