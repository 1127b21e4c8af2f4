/*
 * Immutable holder tying a target method name and a resource id to the argument array of one call;
 * the array reference is stored and returned as given, so changes made through it are visible to
 * every holder of the context.
 */
package com.dalrelio.cloud.monitor.redis.support;

public class JedisInvocationContext {
    private final String targetMethodName;
    private final String resId;
    private final Object[] arguments;

    public JedisInvocationContext(String targetMethodName,
                                  String resId,
                                  Object[] arguments) {
        this.targetMethodName = targetMethodName;
        this.resId = resId;
        this.arguments = arguments;
    }

    public String getTargetMethodName() {
        return targetMethodName;
    }

    public String getResId() {
        return resId;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
