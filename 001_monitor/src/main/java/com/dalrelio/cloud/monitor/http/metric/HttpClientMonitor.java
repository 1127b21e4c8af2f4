/*
 * Measures Apache HttpClient request latency per thread. start puts a Micrometer Timer.Sample in a
 * ThreadLocal. metric derives status, error and result tags from the call's outcome and stops that
 * sample into a histogram timer, then its finally block clears the ThreadLocal. Both entry points
 * share the singleton's ThreadLocal, so start and metric must run on the same thread for the
 * sample to cover the call.
 */
package com.dalrelio.cloud.monitor.http.metric;

import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.client.BaseTrace;
import com.dalrelio.cloud.monitor.core.common.HttpMonitorConstant;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;
import com.dalrelio.cloud.monitor.core.util.HttpTagUtil;
import com.dalrelio.cloud.monitor.core.util.RTMonitorState;
import com.dalrelio.cloud.monitor.http.plugin.HttpRequestExecutorAdvice;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.slf4j.LoggerFactory;

public class HttpClientMonitor {

    /**
     * One sample per thread. It lives from start until metric's finally block removes it.
     */
    private final ThreadLocal<Timer.Sample> timeSample = new ThreadLocal<>();

    public static void start(Object[] args) {
        try {
            // While RTMonitorState.isStart() is true, start takes no sample and metric records
            // nothing, though metric's finally still clears the ThreadLocal.
            if (RTMonitorState.isStart()) {
                return;
            }
            HttpClientMonitor.getInstance().startTime();
        } catch (Throwable e) {
            LoggerFactory.getLogger(HttpRequestExecutorAdvice.class).debug(e.getMessage(), e);
        }
    }

    public static void clean() {
        HttpClientMonitor.getInstance().cleanTime();
    }

    private void startTime() {
        // An existing sample is kept, so a nested call on the same thread does not reset the outer
        // start time.
        if (null == timeSample.get()) {
            timeSample.set(Timer.start());
        }
    }

    public Timer.Sample getTime() {
        // If start left no sample, a fresh one is made here, so the stop in metric then measures
        // almost no time.
        if (null == timeSample.get()) {
            Timer.Sample start = Timer.start();
            timeSample.set(start);
            return start;
        } else {
            return timeSample.get();
        }
    }

    private void cleanTime() {
        timeSample.remove();
    }

    public static HttpClientMonitor getInstance() {
        return HttpClientMonitor.HttpClientMonitorHolder.INSTANCE;
    }

    /**
     * The holder class delays creating the instance until the first getInstance call. JVM class
     * initialisation makes it one instance per class loader.
     */
    private static final class HttpClientMonitorHolder {
        static final HttpClientMonitor INSTANCE = new HttpClientMonitor();
    }

    /**
     * 统计监听客户端延迟
     */
    public static void metric(Object[] args, Object result, Throwable t) {
        try {
            if (RTMonitorState.isStart()) {
                return;
            }
            Tags clientInfoTags = HttpTagUtil.clientInfoTags();
            Tag status = HttpMonitorConstant.NONE_STATUS;
            Tag error = HttpMonitorConstant.UNKNOW_ERROR;
            Tag ret = HttpMonitorConstant.RET_TAG;

            // The third argument of HttpRequestExecutor.execute is the HttpContext, which supplies
            // the server tags.
            HttpContext httpContext = (HttpContext) args[2];
            Tags serverTag = HttpContextUtils.generateServerTag(httpContext);

            if (t != null) {
                status = HttpMonitorConstant.NONE_STATUS;
                BaseTrace.httpError(t);
                error = HttpMonitorConstant.ERROR_TAG;
                ret = HttpMonitorConstant.RET_FAIL;
            }

            // A thrown call reaches here with a null result, so error stays ERROR_TAG and status
            // stays NONE_STATUS.
            if (Objects.isNull(result)) {
                status = HttpMonitorConstant.NONE_STATUS;
                error = HttpMonitorConstant.ERROR_TAG;
            } else if (result instanceof HttpResponse) {
                HttpResponse response = (HttpResponse) result;
                status = Tag.of("status", Integer.toString(response.getStatusLine().getStatusCode()));
                int s = response.getStatusLine().getStatusCode();
                // Codes 400 through 600 inclusive count as errors. For example, 404 gives 1, while
                // 200 and 601 give 0.
                error = Tag.of("error", (s < 400 || s > 600) ? "0" : "1");
            }
            Tags tags = Tags.of(clientInfoTags).and(serverTag).and(status, error, ret);
            HttpClientMonitor.getInstance().getTime().stop(BaseMonitorClient.histogramTimerBuilder(HttpMonitorConstant.METER_NAME)
                    .description(HttpMonitorConstant.METER_DESC)
                    .minimumExpectedValue(Duration.ofMillis(1))
                    .maximumExpectedValue(Duration.ofSeconds(1L))
                    .tags(tags)
                    .register(MeterRegistryUtil.getMeterRegistry()));
        } catch (Throwable e) {
            LoggerFactory.getLogger(HttpRequestExecutorAdvice.class).debug("HttpClient 监控异常:{}", e.getMessage());
        }finally {
            //防止上下文混乱
            HttpClientMonitor.clean();
        }
    }
}
