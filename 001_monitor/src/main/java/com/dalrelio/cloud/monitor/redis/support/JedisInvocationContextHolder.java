/*
 * Holds at most one invocation context per thread; callers must call remove when done, or a reused
 * thread keeps the stale context.
 */
package com.dalrelio.cloud.monitor.redis.support;

/**
 * Jedis context
 *
 */
public class JedisInvocationContextHolder {
    public static ThreadLocal<JedisInvocationContext> contextContainer = new ThreadLocal<>();

    public static JedisInvocationContext get() {
        return contextContainer.get();
    }

    public static void put(JedisInvocationContext ctx) {
        contextContainer.set(ctx);
    }

    public static void remove() {
        contextContainer.remove();
    }

}
