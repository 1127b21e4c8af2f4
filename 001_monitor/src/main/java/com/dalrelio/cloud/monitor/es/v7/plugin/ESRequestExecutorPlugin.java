/*
 * Declares the instrumentation point for the Elasticsearch low-level RestClient. Each
 * performRequest method whose first parameter is a Request gets ESRequestExecutorAdvice woven in,
 * and the plugin reports itself under a name ending in -v7.
 */
package com.dalrelio.cloud.monitor.es.v7.plugin;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import org.elasticsearch.client.Request;

public class ESRequestExecutorPlugin implements IPlugin {

    /**
     * Matched by exact fully qualified name, so a subclass of RestClient under another name is not
     * matched by this type matcher.
     */
    private static final String ES_REQUEST_EXECUTOR_CLASS_NAME = "org.elasticsearch.client.RestClient";

    @Override
    public String name() {
        // Yields ESRequestExecutorPlugin-v7, which toString also returns.
        return ESRequestExecutorPlugin.class.getSimpleName() + "-v7";
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public ElementMatcher<TypeDescription> buildTypesMatcher() {
                        return ElementMatchers
                          .named(ES_REQUEST_EXECUTOR_CLASS_NAME);
                    }
                    @Override
                    public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                        // The argument check limits the match to overloads that take a Request
                        // first. Other performRequest signatures are left untouched.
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
        // Two Elasticsearch class names handed to the plugin framework as this plugin's witnesses.
        return new String[]{
                "org.elasticsearch.http.HttpPipelinedMessage",
                "org.elasticsearch.client.RequestOptions"
        };
    }

    @Override
    public String toString() {
        return name();
    }
}
