/*
 * Points KafkaConsumerAdvice at KafkaConsumer.poll so the selected poll calls are timed and their
 * records reported. The method matcher picks which poll variants apply.
 */
package com.dalrelio.cloud.monitor.kafka.plugin.consumer;

import static net.bytebuddy.matcher.ElementMatchers.annotationType;
import static net.bytebuddy.matcher.ElementMatchers.declaresAnnotation;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * kafka消费者监控点
 */
@SuppressWarnings("deprecation")
public class KafkaConsumerPlugin implements IPlugin {

	/**
	 * Only the exact KafkaConsumer class is matched, not subclasses under other names.
	 */
	private static final String CONSUMER_KAFKA_CLASS_NAME = "org.apache.kafka.clients.consumer.KafkaConsumer";

	@Override
	public String name() {
		return KafkaConsumerPlugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] { new InterceptPoint() {
			@Override
			public ElementMatcher<TypeDescription> buildTypesMatcher() {
				return ElementMatchers.named(CONSUMER_KAFKA_CLASS_NAME);
			}

			@Override
			public ElementMatcher<MethodDescription> buildMethodsMatcher() {
				// Reads as: any poll with two parameters, or a poll with one long parameter that
				// is not annotated @Deprecated. A single-argument poll taking anything other than
				// long, such as a Duration, is not matched. poll(long) is skipped in client
				// versions where it carries @Deprecated.
				return named("poll").and(takesArguments(2)).or(named("poll").and(takesArguments(1)).and(takesArgument(0, long.class))
						.and(not(declaresAnnotation(annotationType(java.lang.Deprecated.class)))));
			}
		} };
	}

	@Override
	public Class<?> adviceClass() {
		return KafkaConsumerAdvice.class;
	}

	@Override
	public String toString() {
		return name();
	}

}
