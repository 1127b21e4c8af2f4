/*
 * Supplies four intercept points for Lettuce: connect on RedisClient, connect on
 * RedisClusterClient, handleInvocation on the two FutureSyncInvocationHandler classes, and
 * closePipeline on Spring Data's LettuceConnection. LettuceMetricHandler times one call per thread
 * in a MonitorSnapshot held in a ThreadLocal. preMethodInvoked stores the snapshot and, only while
 * MonitorConfig.metricEnabled is set, starts a Timer.Sample and resource and cmd tags.
 * methodInvoked emits it with the success tag; clearAnyway emits it with the failure tag when a
 * business error is flagged. Both then remove the snapshot, and each of the three catches and logs
 * its own errors.
 */
package com.dalrelio.cloud.monitor.redis.handler;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.core.enums.BizResult;
import com.dalrelio.cloud.monitor.core.monitor.RedisMetricsEmitter;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;
import com.dalrelio.cloud.monitor.core.util.MonitorLogUtils;
import com.dalrelio.cloud.monitor.redis.support.LettuceInvocationContext;
import com.dalrelio.cloud.monitor.redis.support.LettuceInvocationContextHolder;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * 拦截Lettuce的连接、<code>handleInvocation()</code>和<code>closePipeline()</code>
 *
 */
public class LettuceAspectMetaHandler {

    private static final String LETTUCE_RAW_CONN_CLASS_NAME = "io.lettuce.core.RedisClient";
    private static final String LETTUCE_RAW_CLUSTER_CONN_CLASS_NAME = "io.lettuce.core.cluster.RedisClusterClient";
    private static final String LETTUCE_COMM_CLASS_NAMES[] = {
            "io.lettuce.core.FutureSyncInvocationHandler",
            "io.lettuce.core.cluster.ClusterFutureSyncInvocationHandler"
    };

    private static final String LETTUCE_CONN_CLASS_NAME = "org.springframework.data.redis.connection.lettuce.LettuceConnection";

    private static final Tag SUCCESS_TAG = Tag.of("error", BizResult.SUCCESS.flag);
    private static final Tag FAILURE_TAG = Tag.of("error", BizResult.FAILURE.flag);

    /**
     * Shared by all threads; each thread's timing is kept apart by snapshotThreadLocal.
     */
    public static final LettuceMetricHandler HANDLER_INSTANCE = new LettuceMetricHandler();

    public static final String REDIS_KEY_NAME = "AbstractOperations_REDIS_KEY";

    public static InterceptPoint buildLettuceConnPointcutCfg() {
        return new InterceptPoint() {
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                return ElementMatchers.namedOneOf(LETTUCE_RAW_CONN_CLASS_NAME);
            }

            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                return ElementMatchers.named("connect");
            }
        };
    }

    public static InterceptPoint buildLettuceClusterConnPointcutCfg() {
        return new InterceptPoint() {
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                return ElementMatchers.namedOneOf(LETTUCE_RAW_CLUSTER_CONN_CLASS_NAME);
            }

            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                return ElementMatchers.namedOneOf("connect");
            }
        };
    }

    public static InterceptPoint buildLettuceCommPointcutCfg() {
        return new InterceptPoint() {
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                return ElementMatchers.namedOneOf(LETTUCE_COMM_CLASS_NAMES);
            }

            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                return ElementMatchers.named("handleInvocation");
            }
        };
    }

    public static InterceptPoint buildLettucePipelinePointcutCfg() {
        return new InterceptPoint() {
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                return ElementMatchers.named(LETTUCE_CONN_CLASS_NAME);
            }

            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                return ElementMatchers.named("closePipeline");
            }
        };
    }

    /**
     * 在真正向底层通信器发送命令之前和之后拦截, 拼凑监控指标和发射
     */
    public static class LettuceMetricHandler {

        private final RedisMetricsEmitter emitter = new RedisMetricsEmitter();
        
        private final ThreadLocal<MonitorSnapshot> snapshotThreadLocal = new ThreadLocal<MonitorSnapshot>();

        public void preMethodInvoked() {
            try {
                LettuceInvocationContext ctx = LettuceInvocationContextHolder.get();
                // A snapshot is stored even with metrics off, holding a null sample and null tags,
                // so methodInvoked and clearAnyway still find and remove it.
                MonitorSnapshot snapshot = new MonitorSnapshot();
                
                if(MonitorConfig.metricEnabled) {
                	// With metrics on, a null context makes ctx.getResId() throw. The catch logs
                	// it and nothing is stored, so the later calls return early.
                	snapshot.tags = Tags.of("resource", ctx.getResId(), "cmd", ctx.getCommand());
                	snapshot.sample = Timer.start(MeterRegistryUtil.getMeterRegistry());
                }
                
                // This overwrites any snapshot the thread still holds, so timing restarts from
                // this call.
                snapshotThreadLocal.set(snapshot);
                
            } catch (Throwable e) {
            	MonitorLogUtils.getInstance().warn("LettuceAspectMetaHandler PreMethodInvoked Failed: " , e.getMessage());
            }
        }

        public void methodInvoked() {
            try {
            	MonitorSnapshot snapshot = snapshotThreadLocal.get();
                if (snapshot == null)
                    return;

                // The switch is read again here. A snapshot made while it was off has null tags,
                // so if the switch was turned on in between, and() throws and is logged while
                // finally still removes the snapshot.
                if(MonitorConfig.metricEnabled) {
                	snapshot.tags = snapshot.tags.and(SUCCESS_TAG);
                    emitter.emitLatency(snapshot.sample, snapshot.tags);
                }
            } catch (Throwable e) {
            	MonitorLogUtils.getInstance().warn("LettuceAspectMetaHandler MethodInvoked Failed: " , e.getMessage());
            } finally {
                // Removal in finally leaves no snapshot on the thread after this method, whether
                // it emitted, returned early or failed.
                snapshotThreadLocal.remove();
            }
        }

        public void clearAnyway(boolean bizErrorCaused) {
            // Passes no throwable; the two-argument form does the work.
            clearAnyway(bizErrorCaused, null);
        }

        public void clearAnyway(boolean bizErrorCaused, Throwable t) {
            try {
                // Returning here still runs finally, so a call without a business error drops the
                // snapshot unemitted; success is reported only by methodInvoked.
                if (!bizErrorCaused) {
                    return;
                }

                MonitorSnapshot snapshot = snapshotThreadLocal.get();
                if(snapshot == null) {
                	return;
                }

                if(MonitorConfig.metricEnabled) {
                	snapshot.tags = snapshot.tags.and(FAILURE_TAG);
                    emitter.emitLatency(snapshot.sample, snapshot.tags);
                }
            } catch (Throwable e) {
            	MonitorLogUtils.getInstance().warn("LettuceAspectMetaHandler ClearAnyway Failed: ", e.getMessage());
            } finally {
                snapshotThreadLocal.remove();
            }
        }
    }
    
    /**
     * Groups the sample and its tags so one ThreadLocal carries both; both stay null for a
     * snapshot made with metrics off. Tags is immutable, so adding the result tag reassigns the
     * field.
     */
    static class MonitorSnapshot {
    	public Timer.Sample sample;
    	public Tags tags;
    }

}
