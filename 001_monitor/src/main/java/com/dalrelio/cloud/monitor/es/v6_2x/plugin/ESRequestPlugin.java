/*
 * Registers instrumentation on org.elasticsearch.client.Request for methods named bulk or
 * multiGet, handing them to ESRequestAdvice, which forwards the arguments to
 * ConverterActionV6_7.enter. The plugin name is the simple class name with a -v6.2.x suffix, also
 * used by toString.
 */
package com.dalrelio.cloud.monitor.es.v6_2x.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.es.v6_2x.advice.ESRequestAdvice;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

import static net.bytebuddy.matcher.ElementMatchers.named;

public class ESRequestPlugin implements IPlugin {

    private static final String ES_REQUEST_CLASS_NAME = "org.elasticsearch.client.Request";

    @Override
    public String name() {
        return ESRequestPlugin.class.getSimpleName()+"-v6.2.x";
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{
                new InterceptPoint() {
                    @Override
                    public ElementMatcher<TypeDescription> buildTypesMatcher() {
                        return named(ES_REQUEST_CLASS_NAME);
                    }

                    @Override
                    public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                        // Unlike the RequestConverters plugin, multiSearch is not matched here.
                        // Name-only matching covers every overload of the two methods.
                        return named("bulk").or(named("multiGet"));
                    }
                }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return ESRequestAdvice.class;
    }

    @Override
    public String toString() {
        return name();
    }

}
