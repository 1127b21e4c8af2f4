/*
 * Weaves MonitorPCollectorDefendAdvice into the Prometheus client's SimpleCollector, so every
 * labels call is followed by the advice.
 */
package com.dalrelio.cloud.monitor.defend.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import java.util.Objects;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

import static net.bytebuddy.matcher.ElementMatchers.named;

/**
 * @description: 根据tag替换掉正在使用的counter
 **/
public class MonitorPCollectorDefendPlugin implements IPlugin {

    private static final String PROMETHEUS_COLLECTOR_CLASS = "io.prometheus.client.SimpleCollector";

    @Override
	public String name() {
		return MonitorPCollectorDefendPlugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] { new InterceptPoint() {
			@Override
			public ElementMatcher<TypeDescription> buildTypesMatcher() {
				return named(PROMETHEUS_COLLECTOR_CLASS);
			}

			@Override
			public ElementMatcher<MethodDescription> buildMethodsMatcher() {
				// labels
				return  named("labels");
			}
		} };
	}

	@Override
	public Class<?> adviceClass() {
		return MonitorPCollectorDefendAdvice.class;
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
