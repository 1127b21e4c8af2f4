/*
 * Hooks KafkaConsumerLagAdvice onto every partitionLag method of Kafka's internal
 * SubscriptionState, so each lag lookup is reported through KafkaConsumerMonitor.
 */
package com.dalrelio.cloud.monitor.kafka.plugin.consumer;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

@SuppressWarnings("deprecation")
public class KafkaConsumerLagPlugin implements IPlugin {

	/**
	 * Matched by exact name. If a Kafka client has no class of this name, this plugin instruments
	 * nothing.
	 */
	private static final String CONSUMER_LAG_KAFKA_CLASS_NAME = "org.apache.kafka.clients.consumer.internals.SubscriptionState";

	@Override
	public String name() {
		return KafkaConsumerLagPlugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] { new InterceptPoint() {
			@Override
			public ElementMatcher<TypeDescription> buildTypesMatcher() {
				return ElementMatchers.named(CONSUMER_LAG_KAFKA_CLASS_NAME);
			}

			@Override
			public ElementMatcher<MethodDescription> buildMethodsMatcher() {
				// No parameter filter applies: every overload named partitionLag matches. The
				// advice reads only its first argument and its return value.
				return ElementMatchers.named("partitionLag");
			}
		} };
	}

	@Override
	public Class<?> adviceClass() {
		return KafkaConsumerLagAdvice.class;
	}

	@Override
	public String toString() {
		return name();
	}
}
