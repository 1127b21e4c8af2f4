/*
 * Registers HttpRequestExecutorAdvice on the Apache HttpCore HttpRequestExecutor, so that its
 * execute calls are timed by HttpClientMonitor.
 */
package com.dalrelio.cloud.monitor.http.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class HttpRequestExecutorPlugin implements IPlugin {

    /**
     * Matched by exact name, so subclasses with other names are not instrumented.
     */
    public static final String HTTP_REQUEST_EXECUTOR_CLASS_NAME = "org.apache.http.protocol.HttpRequestExecutor";

    @Override
    public String name() {
        return HttpRequestExecutorPlugin.class.getSimpleName();
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{
            new InterceptPoint() {
                @Override
                public ElementMatcher<TypeDescription> buildTypesMatcher() {
                    return ElementMatchers
                      .named(HTTP_REQUEST_EXECUTOR_CLASS_NAME);
                }
                @Override
                public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                    // Any method named execute matches, whatever its parameters.
                    // HttpClientMonitor.metric reads the third argument as the HttpContext, so a
                    // matched signature needs one there for tags to be recorded.
                    return ElementMatchers
                      .named("execute");
                }
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return HttpRequestExecutorAdvice.class;
    }


    @Override
    public String toString() {
        return name();
    }

}
