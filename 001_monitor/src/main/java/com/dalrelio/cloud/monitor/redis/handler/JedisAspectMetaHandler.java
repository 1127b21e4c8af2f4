/*
 * Measures Jedis command latency by hooking redis.clients.jedis.Connection at sendCommand and ten
 * reply-reading methods. The shared JedisMetricHandler keeps a Timer.Sample and Tags per thread.
 * preMethodInvoked starts them when the current context from JedisInvocationContextHolder is
 * sendCommand, and methodInvoked emits them with the success tag when a reply method runs.
 * clearAnyway emits with the failure tag when a business error is flagged, then empties the state,
 * so each started sample is emitted at most once.
 */
package com.dalrelio.cloud.monitor.redis.handler;

import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.core.enums.BizResult;
import com.dalrelio.cloud.monitor.core.monitor.RedisMetricsEmitter;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;
import com.dalrelio.cloud.monitor.redis.support.JedisInvocationContext;
import com.dalrelio.cloud.monitor.redis.support.JedisInvocationContextHolder;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * 拦截<code>redis.clients.jedis.Connection.sendCommand()</code>
 *
 */
public class JedisAspectMetaHandler {

    private static final String JEDIS_REQUEST_EXECUTOR_CLASS_NAME = "redis.clients.jedis.Connection";

    private static final Tag SUCCESS_TAG = Tag.of("error", BizResult.SUCCESS.flag);
    private static final Tag FAILURE_TAG = Tag.of("error", BizResult.FAILURE.flag);

    /**
     * One instance serves all callers; its ThreadLocals keep each thread's in-flight sample
     * separate.
     */
    public static final JedisMetricHandler HANDLER_INSTANCE = new JedisMetricHandler();

    public static InterceptPoint buildJedisInterceptPointcutCfg() {
        return new InterceptPoint() {
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                return ElementMatchers.named(JEDIS_REQUEST_EXECUTOR_CLASS_NAME);
            }

            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // 读取返回的方法加上发送命令的方法
                String[] methods = JEDIS_ENHANCE_METHODS.toArray(new String[JEDIS_ENHANCE_METHODS.size() + 1]);
                methods[JEDIS_ENHANCE_METHODS.size()] = JEDIS_SEND_COMMAND_METHOD;
                return ElementMatchers.namedOneOf(methods);
            }
        };
    }

    /**
     * 在真正向底层通信器发送命令之前和之后拦截, 拼凑监控指标和发射
     */
    public static class JedisMetricHandler {

        private final ThreadLocal<Timer.Sample> sampleTL = new ThreadLocal<Timer.Sample>();
        private final ThreadLocal<Tags> tagTL = new ThreadLocal<Tags>();

        private final RedisMetricsEmitter emitter = new RedisMetricsEmitter();

        public void preMethodInvoked() {
            JedisInvocationContext ctx = JedisInvocationContextHolder.get();
            if (Objects.nonNull(ctx)
                    && ctx.getTargetMethodName().equals(JEDIS_SEND_COMMAND_METHOD)) //是Jedis发送命令的方法
            {
                // If the thread already holds a sample, for example after a second sendCommand
                // before any reply, the first start time and tags are kept, so latency runs from
                // the first send to the first reply read.
                if (sampleTL.get() == null) { // 不允许重复监控
                    Tags tags = Tags.of("resource", ctx.getResId(), "cmd", ctx.getArguments()[0].toString());
                    Timer.Sample sample = Timer.start(MeterRegistryUtil.getMeterRegistry());
    
                    tagTL.set(tags);
                    sampleTL.set(sample);
                }
            }
        }

        /**
         * Jedis信息返回, 直接监控发射即可
         */
        public void methodInvoked() {
            JedisInvocationContext ctx = JedisInvocationContextHolder.get();
            // A reply read with no started sample on this thread, such as after an earlier
            // emission cleared it, emits nothing.
            if (Objects.nonNull(ctx) && Objects.nonNull(sampleTL.get())
                    && JEDIS_ENHANCE_METHODS.contains(ctx.getTargetMethodName()))
            {
                Tags tags = tagTL.get();
                tags = tags.and(SUCCESS_TAG);

                emitter.emitLatency(sampleTL.get(), tags);
                
                cleanupCache();
            }
        }

        /**
         * The early return on missing tags still passes through finally, so the ThreadLocals are
         * cleared on every path, with or without a business error.
         */
        public void clearAnyway(boolean bizErrorCaused) {
            try {
                if (bizErrorCaused) {
                    Tags tags = tagTL.get();
                    if (Objects.isNull(tags)) {
                        return;
                    }
                    tags = tags.and(FAILURE_TAG);
                    emitter.emitLatency(sampleTL.get(), tags);
                }
            } catch (final Throwable t) {
            	// 忽略, 最终总会清空缓存
            } finally {
                cleanupCache();
            }
        }

        /**
         * remove() drops the entries from the thread instead of leaving null values on long-lived
         * pooled threads.
         */
        private void cleanupCache() {
            tagTL.remove();
            sampleTL.remove();
        }
    }

    private static final String JEDIS_SEND_COMMAND_METHOD = "sendCommand";
    // 命令返回时结束监控的方法
    private static final Set<String> JEDIS_ENHANCE_METHODS = new HashSet<String>();
    static {
        // These fields initialize after HANDLER_INSTANCE, which is harmless because the handler
        // reads this set only when its methods run, not in its constructor.
        JEDIS_ENHANCE_METHODS.add("getStatusCodeReply");
        JEDIS_ENHANCE_METHODS.add("getBulkReply");
        JEDIS_ENHANCE_METHODS.add("getBinaryBulkReply");
        JEDIS_ENHANCE_METHODS.add("getIntegerReply");

        JEDIS_ENHANCE_METHODS.add("getMultiBulkReply");
        JEDIS_ENHANCE_METHODS.add("getBinaryMultiBulkReply");
        JEDIS_ENHANCE_METHODS.add("getObjectMultiBulkReply");
        JEDIS_ENHANCE_METHODS.add("getIntegerMultiBulkReply");
        JEDIS_ENHANCE_METHODS.add("getAll");
        JEDIS_ENHANCE_METHODS.add("getOne");
    }

}
