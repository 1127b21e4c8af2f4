/*
 * Thread-confined slot for the current Lettuce invocation context; put replaces any earlier value,
 * and remove must follow so pooled threads do not leak it.
 */
package com.dalrelio.cloud.monitor.redis.support;

/**
 * Lettuce context
 *
 */
public class LettuceInvocationContextHolder {
    public static ThreadLocal<LettuceInvocationContext> contextContainer = new ThreadLocal<>();

    public static LettuceInvocationContext get() {
        return contextContainer.get();
    }

    public static void put(LettuceInvocationContext ctx) {
        contextContainer.set(ctx);
    }

    public static void remove() {
        contextContainer.remove();
    }

}
