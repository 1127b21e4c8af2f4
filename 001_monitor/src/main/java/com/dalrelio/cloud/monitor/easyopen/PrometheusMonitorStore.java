/*
 * Records timing and caller metrics for each easyopen API call into the shared Micrometer
 * registry. The framework calls stat with the call's start and end times, its result and any
 * exception. stat builds route, code and status tags, records the elapsed time in a histogram
 * timer, and then counts the call against the client's LAN IP. The cleanup, error and listing
 * methods keep no data.
 */
package com.dalrelio.cloud.monitor.easyopen;

import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.common.EasyOpenApiUtil;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;
import com.dalrelio.cloud.monitor.core.util.RemoteIpUtil;
import com.dalrelio.cloud.monitor.easyopen.uitls.ReflectUtil;
import com.gitee.easyopen.ApiParam;
import com.gitee.easyopen.ApiResult;
import com.gitee.easyopen.bean.ApiSearch;
import com.gitee.easyopen.monitor.MonitorApiInfo;
import com.gitee.easyopen.monitor.MonitorStore;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.time.Duration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PrometheusMonitorStore implements MonitorStore {

	@Override
	public void clean(String name, String version) {

	}

	@Override
	public void stat(ApiParam param, long startTimeMillis, long endTimeMillis, Object argu, Object result, Exception e) {
		// Elapsed time in milliseconds; for example, a start of 1000 and an end of 1250 give 250.
		long consumeMilliseconds = endTimeMillis - startTimeMillis;
		Iterable<Tag> tags = getTags(param, result, e);
		// The 1 ms to 1 s range bounds the histogram buckets; Micrometer returns the already
		// registered timer when the name and tags repeat, so each route and code pair keeps one
		// series.
		BaseMonitorClient.histogramTimerBuilder("ci_api_request")
			.maximumExpectedValue(Duration.ofSeconds(1))
			.minimumExpectedValue(Duration.ofMillis(1))
			.tags(tags)
			.register(MeterRegistryUtil.getMeterRegistry())
			.record(Duration.ofMillis(consumeMilliseconds));
		HttpServletRequest request = param.fatchRequest();
		String ip = RemoteIpUtil.getLanIp(request);
		// One counter exists per distinct client IP, and it grows by one for each call from that
		// address.
		BaseMonitorClient.counterBuilder("ci_api_client_total")
			.description("ci_api_client_total")
			.tag("client_ip", ip)
			.register(MeterRegistryUtil.getMeterRegistry())
			.increment();
	}

	@Override
	public void errorHandler(ApiParam param, Object argu, Object result, Exception e,
			MonitorApiInfo monitorApiInfo) {
	}

	@Override
	public int getTotal(ApiSearch apiSearch) {
		return 0;
	}

	@Override
	public List<MonitorApiInfo> getList(ApiSearch apiSearch) {
		return null;
	}

	/**
	 * An exception gives code "1". A non-null result is cast to ApiResult, and its code is read
	 * through a reflective getter: 0 gives "0", and any other value, such as 100, gives "1". A
	 * null result gives "0".
	 */
	private Tag getRetTag(Object result, Exception exception) {
		if (null != exception) {
			return Tag.of("code", "1");
		}
		if (null != result) {
			ApiResult apiResult = (ApiResult) result;
			Object code = ReflectUtil.invokeGetterMethod(apiResult, "code");
			if (!code.toString().equals("0")) {
				return Tag.of("code", "1");
			}
			return Tag.of("code", "0");
		}
		return Tag.of("code", "0");
	}

	private Tag getStatusTag(Exception exception) {
		// Always "200", whether or not the call threw.
		return Tag.of("status", "200");
	}

	private Tag getUriTag(ApiParam param) {
		return Tag.of("route", EasyOpenApiUtil.getApiRoute(param.fatchRequest().getRequestURI(), param.fatchName(), param.fatchVersion()));
	}

	private Iterable<Tag> getTags(ApiParam param, Object result, Exception exception) {
		Tag uriTag = this.getUriTag(param);
		Tag statusTag = this.getStatusTag(exception);
		Tag retTag = this.getRetTag(result, exception);
		return Tags.of(uriTag, retTag, statusTag);
	}

}
