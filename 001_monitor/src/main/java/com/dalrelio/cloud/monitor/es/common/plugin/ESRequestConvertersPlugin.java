/*
 * Declares an instrumentation plugin for the Elasticsearch REST client. It matches the class
 * org.elasticsearch.client.RequestConverters and, within it, methods named bulk, multiGet or
 * multiSearch, and binds them to ESRequestConverterAdvice. The name, intercept points and advice
 * class are all supplied through the IPlugin methods, and toString reuses the name.
 */
package com.dalrelio.cloud.monitor.es.common.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.es.common.advice.ESRequestConverterAdvice;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

import static net.bytebuddy.matcher.ElementMatchers.named;

public class ESRequestConvertersPlugin implements IPlugin {

    private static final String ES_REQUEST_CONVERTER_CLASS_NAME = "org.elasticsearch.client.RequestConverters";

    @Override
    public String name() {
        // Yields the simple class name plus a version suffix, for example
        // "ESRequestConvertersPlugin-v6.7.x".
        return ESRequestConvertersPlugin.class.getSimpleName()+"-v6.7.x";
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public ElementMatcher<TypeDescription> buildTypesMatcher() {
                        return named(ES_REQUEST_CONVERTER_CLASS_NAME);
                    }

                    @Override
                    public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                        // Matching is by name only, so every overload of these three methods is
                        // instrumented whatever its parameters.
                        return named("bulk").or(named("multiGet"))
                                .or(named("multiSearch"));
                    }
                }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return ESRequestConverterAdvice.class;
    }

    @Override
    public String toString() {
        return name();
    }

}
