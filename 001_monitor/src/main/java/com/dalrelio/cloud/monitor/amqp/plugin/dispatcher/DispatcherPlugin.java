/*
 * Registers DispatcherAdvice for the RabbitMQ ConsumerDispatcher class, so each delivery handed to
 * a consumer is counted.
 */
package com.dalrelio.cloud.monitor.amqp.plugin.dispatcher;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

import static net.bytebuddy.matcher.ElementMatchers.named;

public class DispatcherPlugin implements IPlugin {

    public static final String DISPATCHER_CLASS_NAME = "com.rabbitmq.client.impl.ConsumerDispatcher";
	
    /**
     * Both name and toString return the simple class name.
     */
    @Override
	public String name() {
		return DispatcherPlugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] { new InterceptPoint() {
			@Override
			public ElementMatcher<TypeDescription> buildTypesMatcher() {
				return named(DISPATCHER_CLASS_NAME);
			}

			@Override
			public ElementMatcher<MethodDescription> buildMethodsMatcher() {
				// handleDelivery
				return named("handleDelivery");
			}
		} };
	}

	@Override
	public Class<?> adviceClass() {
		return DispatcherAdvice.class;
	}

	@Override
	public String toString() {
		return name();
	}
}
