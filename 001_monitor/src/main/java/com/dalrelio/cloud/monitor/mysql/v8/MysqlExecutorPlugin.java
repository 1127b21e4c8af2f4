/*
 * Registers the advice for the com.mysql.cj client and server prepared statement classes. One
 * intercept point matches either class by exact name and their execute, executeQuery and
 * executeLargeUpdate methods by name, and weaves this package's MysqlExecutorAdvice into them.
 * filter is true exactly when MonitorConfig.metricEnabled is false.
 */
package com.dalrelio.cloud.monitor.mysql.v8;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * only support mysql 8
 *
 */
public class MysqlExecutorPlugin implements IPlugin {

	private static final String MYSQL8_PREPARED_STATEMENT_CLIENT_CLASS_NAME = "com.mysql.cj.jdbc.ClientPreparedStatement";
	private static final String MYSQL8_PREPARED_STATEMENT_SERVER_CLASS_NAME = "com.mysql.cj.jdbc.ServerPreparedStatement";
	
    public String name() {
    	return MysqlExecutorPlugin.class.getSimpleName();
    }
    
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[] {
            new InterceptPoint() {
                public ElementMatcher<TypeDescription> buildTypesMatcher() {
                    // Both classes are listed because named() matches exact names only; a class
                    // left out here would not get the advice for its own declared methods.
                    return ElementMatchers.<TypeDescription>named(MYSQL8_PREPARED_STATEMENT_CLIENT_CLASS_NAME).or(ElementMatchers.named(MYSQL8_PREPARED_STATEMENT_SERVER_CLASS_NAME));
                }

                public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                    // Matching is by name alone, so every overload of these three names is
                    // advised, whatever its parameters.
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
