/*
 * Tells the agent to weave RabbitMqChannelNAdvice into the RabbitMQ ChannelN class. It matches
 * basicPublish calls that carry a byte-array body and, when the Consumer interface can be loaded,
 * basicConsume calls that register a consumer.
 */
package com.dalrelio.cloud.monitor.amqp.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * 消息体拟定位
 */
public class RabbitMqChannelNPlugin implements IPlugin {

    public static final String INTERCEPT_CLASS_NAME = "com.rabbitmq.client.impl.ChannelN";
	
    @Override
	public String name() {
		return RabbitMqChannelNPlugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] { new InterceptPoint() {
			@Override
			public ElementMatcher<TypeDescription> buildTypesMatcher() {
				return named(INTERCEPT_CLASS_NAME);
			}

			@Override
			public ElementMatcher<MethodDescription> buildMethodsMatcher() {
				// basicConsume is only matched when the Consumer class can be loaded
				Class<?> consumer = null;
				try {
					// If loading fails, the message is printed to standard output and matching
					// falls back to basicPublish alone.
					consumer = Class.forName("com.rabbitmq.client.Consumer");
				} catch (ClassNotFoundException e) {
					System.out.println("com.rabbitmq.client.Consumer " +e.getMessage());
				}
				if(consumer != null) {
					// Seven arguments with a Consumer subtype at index 6 is the shape metric
					// relies on when it reads args[0] as the queue and args[6] as the consumer;
					// basicPublish must take a byte array at index 5.
					return (named("basicConsume").and(takesArguments(7)).and(takesArgument(6, hasSuperType(named("com.rabbitmq.client.Consumer")))))
							.or(named("basicPublish").and(takesArgument(5, byte[].class)));
				}
				else {
					return named("basicPublish").and(takesArgument(5, byte[].class));
				}
			}
		} };
	}

	@Override
	public Class<?> adviceClass() {
		return RabbitMqChannelNAdvice.class;
	}

	@Override
	public String toString() {
		return name();
	}
}
