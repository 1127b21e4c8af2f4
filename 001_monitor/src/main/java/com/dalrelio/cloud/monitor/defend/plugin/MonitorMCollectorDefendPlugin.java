/*
 * Weaves MonitorMCollectorDefendAdvice into every add method of Micrometer's Prometheus
 * MicrometerCollector class.
 */
package com.dalrelio.cloud.monitor.defend.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import java.util.Objects;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;

/**
 * @description: 根据tag替换掉正在使用的counter
 **/

public class MonitorMCollectorDefendPlugin implements IPlugin {

    /**
     * namedOneOf matches any name listed here; one name is listed.
     */
    private static final String[] MICROMETER_COLLECTOR_CLASS = {
    		"io.micrometer.prometheus.MicrometerCollector"
    		};

    @Override
	public String name() {
		return MonitorMCollectorDefendPlugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] { new InterceptPoint() {
			@Override
			public ElementMatcher<TypeDescription> buildTypesMatcher() {
				return namedOneOf(MICROMETER_COLLECTOR_CLASS);
			}

			@Override
			public ElementMatcher<MethodDescription> buildMethodsMatcher() {
				// add
				return  named("add");
			}
		} };
	}

	@Override
	public Class<?> adviceClass() {
		return MonitorMCollectorDefendAdvice.class;
	}
	
	@Override
	public boolean filter() {
		String enabled =  System.getProperty("monitor.defend.disable");
		return !Objects.isNull(enabled) && "true".equals(enabled);
	}

	@Override
	public String toString() {
		return name();
	}

}
