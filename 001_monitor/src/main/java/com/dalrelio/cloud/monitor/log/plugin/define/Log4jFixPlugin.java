/*
 * Plugin that applies Log4jFixAdvice to each method named lookup on the log4j2 JndiLookup class,
 * so those calls return a default value without running their body. Its single intercept point
 * matches the exact class name and then methods by name.
 */
package com.dalrelio.cloud.monitor.log.plugin.define;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * 禁用log4j2 JNDI lookup的插件
 */
public class Log4jFixPlugin implements IPlugin {

    private static final String ENHANCE_CLASS = "org.apache.logging.log4j.core.lookup.JndiLookup";

    @Override
    public String name() {
        return Log4jFixPlugin.class.getSimpleName();
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[] {
                new InterceptPoint() {
                    @Override
                    public ElementMatcher<TypeDescription> buildTypesMatcher() {
                        return ElementMatchers.named(ENHANCE_CLASS);
                    }

                    @Override
                    public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                        // isMethod excludes constructors; every lookup overload matches regardless
                        // of parameters.
                        return ElementMatchers.isMethod().and(ElementMatchers.named("lookup"));
                    }
                }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return Log4jFixAdvice.class;
    }

    @Override
    public boolean filter() {
        return false;
    }

    @Override
    public String toString() {
        return name();
    }
}
