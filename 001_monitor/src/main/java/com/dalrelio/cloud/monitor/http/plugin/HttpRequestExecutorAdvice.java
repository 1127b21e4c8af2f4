/*
 * ByteBuddy advice that starts the per-thread HTTP timer on entry. On a normal return or a throw,
 * it hands the arguments, result and exception to HttpClientMonitor.metric.
 */
package com.dalrelio.cloud.monitor.http.plugin;

import com.dalrelio.cloud.monitor.http.metric.HttpClientMonitor;

import net.bytebuddy.asm.Advice;

public class HttpRequestExecutorAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.AllArguments Object[] args) {
        HttpClientMonitor.start(args);
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.AllArguments Object[] args,
                            @Advice.Return Object result,
                            @Advice.Thrown Throwable t) {
        HttpClientMonitor.metric(args, result, t);
    }
}
