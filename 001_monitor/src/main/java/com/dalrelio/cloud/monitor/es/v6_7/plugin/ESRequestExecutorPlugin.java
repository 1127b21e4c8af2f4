/*
 * Registers RestClient methods named performRequest whose first parameter is an
 * org.elasticsearch.client.Request for interception by ESRequestExecutorAdvice, under the name
 * ESRequestExecutorPlugin-v6.7.x. Witness class names, per the inline note, separate this client
 * version from the v6.2 one.
 */
package com.dalrelio.cloud.monitor.es.v6_7.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.es.v6_7.advice.ESRequestExecutorAdvice;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;

import org.elasticsearch.client.Request;

public class ESRequestExecutorPlugin implements IPlugin {

    private static final String ES_REQUEST_EXECUTOR_CLASS_NAME = "org.elasticsearch.client.RestClient";

    @Override
    public String name() {
        return ESRequestExecutorPlugin.class.getSimpleName() + "-v6.7.x";
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public ElementMatcher<TypeDescription> buildTypesMatcher() {
                        return named(ES_REQUEST_EXECUTOR_CLASS_NAME);
                    }

                    @Override
                    public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                        // Selects the overload by the type of parameter 0 rather than by argument
                        // count. Because Request.class is referenced directly, that class must be
                        // loadable wherever this plugin class is loaded.
                        return named("performRequest")
                                .and(takesArgument(0, Request.class));
                    }
                }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return ESRequestExecutorAdvice.class;
    }

    @Override
    public String[] witnessClasses() {
        // RestClient$NodeTuple replaces the v6.2 plugin's RestClient$HostTuple, and the two
        // transport class names are shared with it.
        return new String[]{
                "org.elasticsearch.client.RestClient$NodeTuple",
                //该处进行不同版本的验证
                "org.elasticsearch.transport.TaskTransportChannel",
                "org.elasticsearch.transport.TaskAwareTransportRequestHandler"
        };
    }

    @Override
    public String toString() {
        return name();
    }
}
