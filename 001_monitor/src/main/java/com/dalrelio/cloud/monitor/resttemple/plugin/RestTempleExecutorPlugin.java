/*
 * Describes one interception target for the agent's plugin mechanism: methods named execute on the
 * type whose fully qualified name is AbstractClientHttpRequest, with RestTemplateExecutorAdvice as
 * the advice class. The agent gets the type and method matchers from the single InterceptPoint,
 * and gets the advice class to apply to matched methods. toString returns the plugin name.
 */
package com.dalrelio.cloud.monitor.resttemple.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class RestTempleExecutorPlugin implements IPlugin {

    public static final String HTTP_REST_TEMPLATE_CLASS_NAME = "org.springframework.web.client.RestTemplate";

    public static final String HTTP_REQUEST_CLASS_NAME = "org.springframework.http.client.AbstractClientHttpRequest";

    @Override
    public String name() {
        return "RestTempleExecutorPlugin";
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{
            new InterceptPoint() {
                @Override
                public ElementMatcher<TypeDescription> buildTypesMatcher() {
                    // Matches by exact fully qualified name only, so a subclass with a different
                    // name does not match this matcher.
                    return ElementMatchers.<TypeDescription>named(HTTP_REQUEST_CLASS_NAME);
                }

                @Override
                public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                    // Matches every method named execute on the matched type, whatever its
                    // parameters or return type.
                    return ElementMatchers.<MethodDescription>named("execute");
                }
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return RestTemplateExecutorAdvice.class;
    }

    @Override
    public String toString() {
        return name();
    }
}
