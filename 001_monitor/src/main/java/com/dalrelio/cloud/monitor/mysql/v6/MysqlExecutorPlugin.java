/*
 * Registers the advice for com.mysql.cj.jdbc.PreparedStatement. One intercept point matches that
 * exact class and its execute, executeQuery and executeLargeUpdate methods by name, and
 * adviceClass names this package's MysqlExecutorAdvice. filter is true exactly when
 * MonitorConfig.metricEnabled is false.
 */
package com.dalrelio.cloud.monitor.mysql.v6;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * only support mysql 6
 *
 */
public class MysqlExecutorPlugin implements IPlugin {

	public static final String MYSQL6_PREPARED_STATEMENT_CLASS_NAME = "com.mysql.cj.jdbc.PreparedStatement";
	
    /**
     * This fixed string differs from the other MySQL plugins, which return the shared simple class
     * name.
     */
    public String name() {
    	return "mysql-v6";
    }
    
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[] {
            new InterceptPoint() {
                public ElementMatcher<TypeDescription> buildTypesMatcher() {
                    // named() matches this exact class name only, so subclasses are not matched by
                    // this point.
                    return ElementMatchers.named(MYSQL6_PREPARED_STATEMENT_CLASS_NAME);
                }

                public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                    return ElementMatchers.<MethodDescription>named("execute").or(ElementMatchers.named("executeQuery")).or(ElementMatchers.named("executeLargeUpdate"));
                }
            }
        };
    }
    
    public Class<?> adviceClass() {
        return MysqlExecutorAdvice.class;
    }

    public boolean filter() {
		return !MonitorConfig.metricEnabled;
	}

    @Override
    public String toString() {
        return name();
    }

}
