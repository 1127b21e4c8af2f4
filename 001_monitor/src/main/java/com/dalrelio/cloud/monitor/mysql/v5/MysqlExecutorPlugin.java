/*
 * Registers the v5 MySQL advice with the agent. One intercept point matches the class
 * com.mysql.jdbc.PreparedStatement by exact name, and its execute, executeQuery and
 * executeLargeUpdate methods by name. adviceClass names this package's MysqlExecutorAdvice as the
 * code woven into them. filter is true exactly when MonitorConfig.metricEnabled is false.
 */
package com.dalrelio.cloud.monitor.mysql.v5;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * only support mysql 5
 *
 */
public class MysqlExecutorPlugin implements IPlugin {

	public static final String MYSQL5_PREPARED_STATEMENT_CLASS_NAME = "com.mysql.jdbc.PreparedStatement";
	
    /**
     * The simple class name "MysqlExecutorPlugin" is also what the v8 plugin returns; toString
     * reuses it.
     */
    public String name() {
    	return MysqlExecutorPlugin.class.getSimpleName();
    }
    
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[] {
            new InterceptPoint() {
                public ElementMatcher<TypeDescription> buildTypesMatcher() {
                    return ElementMatchers.named(MYSQL5_PREPARED_STATEMENT_CLASS_NAME);
                }

                public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                    // Methods match by name alone, so every overload of these three names gets the
                    // advice, whatever its parameters.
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
