/*
 * Plugin that attaches LoggerAdvice to the methods through which logback and log4j2 pass events
 * onward, so each logged event can be checked and error events counted. It declares two intercept
 * points, one per framework. The two class name constants double as the keys LoggerAdvice switches
 * on, so changing one here also changes dispatch there.
 */
package com.dalrelio.cloud.monitor.log.plugin.define;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class LoggerPlugin implements IPlugin {

    public static final String LOGBACK_LOGGER_CLASS_NAME = "ch.qos.logback.classic.Logger";
    public static final String LOG4J2_LOGGER_CLASS_NAME = "org.apache.logging.log4j.spi.AbstractLogger";

    @Override
    public String name() {
        return LoggerPlugin.class.getSimpleName();
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[] {
            new InterceptPoint() {
                @Override
                public ElementMatcher<TypeDescription> buildTypesMatcher() {
                    return ElementMatchers.named(LOGBACK_LOGGER_CLASS_NAME);
                }

                @Override
                public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                    // LogbackLogger expects the logging event as this method's first argument.
                    return ElementMatchers.isMethod().and(ElementMatchers.named("callAppenders"));
                }
            },
            new InterceptPoint() {
                @Override
                public ElementMatcher<TypeDescription> buildTypesMatcher() {
                    return ElementMatchers.named(LOG4J2_LOGGER_CLASS_NAME);
                }

                @Override
                public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                    // The five-parameter overload is required because Log4j2Logger relies on that
                    // arity and reads the level from the second argument.
                    return ElementMatchers.isMethod().and(ElementMatchers.named("logMessageSafely").and(ElementMatchers.takesArguments(5)));
                }
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return LoggerAdvice.class;
    }

    @Override
    public boolean filter() {
        return !MonitorConfig.metricEnabled;
    }

    @Override
    public String toString() {
        return name();
    }
}
