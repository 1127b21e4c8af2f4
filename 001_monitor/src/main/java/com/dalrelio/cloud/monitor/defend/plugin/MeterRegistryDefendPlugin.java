/*
 * Weaves MeterRegistryDefendAdvice into Micrometer's MeterRegistry and matches only the
 * four-argument registerMeterIfNecessary.
 */
package com.dalrelio.cloud.monitor.defend.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import java.util.Objects;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * @description: 根据tag替换掉正在使用的counter
 **/

public class MeterRegistryDefendPlugin implements IPlugin {

    private static final String MICROMETER_REGISTRY_CLASS = "io.micrometer.core.instrument.MeterRegistry";

    @Override
	public String name() {
		return MeterRegistryDefendPlugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] { new InterceptPoint() {
			@Override
			public ElementMatcher<TypeDescription> buildTypesMatcher() {
				return named(MICROMETER_REGISTRY_CLASS);
			}

			@Override
			public ElementMatcher<MethodDescription> buildMethodsMatcher() {
				// registerMeterIfNecessary
				return named("registerMeterIfNecessary").and(takesArguments(4));
			}
		} };
	}

	@Override
	public Class<?> adviceClass() {
		return MeterRegistryDefendAdvice.class;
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
