/*
 * Plugin that points the agent at doDispatch on the class named DispatcherServlet and applies
 * SpringMvcExecutorAdvice there. It reports itself as filtered when metrics are disabled in
 * MonitorConfig. Its name is the simple class name, also used by toString.
 */
package com.dalrelio.cloud.monitor.springmvc.plugin;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class SpringMvcExecutorPlugin implements IPlugin {

    public static final String HTTP_SERVER_CLASS_NAME = "org.springframework.web.servlet.DispatcherServlet";
    
    @Override
    public String name() {
        return SpringMvcExecutorPlugin.class.getSimpleName();
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{
            new InterceptPoint() {
                @Override
                public ElementMatcher<TypeDescription> buildTypesMatcher() {
                    // Exact name match, so subclasses of DispatcherServlet with other names are
                    // not matched by this type matcher.
                    return ElementMatchers.<TypeDescription>named(HTTP_SERVER_CLASS_NAME);
                }

                @Override
                public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                    // All methods named doDispatch on the matched type match, whatever their
                    // signature.
                    return ElementMatchers.<MethodDescription>named("doDispatch");
                }
            }
        };
    }

    @Override
    public Class<?> adviceClass() {
        return SpringMvcExecutorAdvice.class;
    }

    @Override
    public boolean filter() {
    	// True exactly when metrics are disabled; the config flag is read at each call.
    	return !MonitorConfig.metricEnabled;
    }
    
    @Override
    public String toString() {
        return name();
    }
}
