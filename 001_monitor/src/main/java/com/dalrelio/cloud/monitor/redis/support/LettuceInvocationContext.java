/*
 * Immutable per-call record of a command name, a resource id and an untyped data payload.
 */
package com.dalrelio.cloud.monitor.redis.support;

public class LettuceInvocationContext {
    /**
     * Sentinel command name for contexts that stand for a pipeline rather than one named command.
     */
    public static final String PIPELINE_CMD = "PIPELINE";

    private final String command;
    private final String resId;
    private final Object data;


    public LettuceInvocationContext(String command,
                                    String resId,
                                    Object data) {
        this.command = command;
        this.resId = resId;
        this.data = data;
    }

    public String getCommand() {
        return command;
    }

    public String getResId() {
        return resId;
    }

    public Object getData() {
        return data;
    }
}
