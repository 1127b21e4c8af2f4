/*
 * Plugin that applies KafkaProducerAdvice to the send method of the Kafka client's producer class,
 * through one intercept point made of a type matcher on the exact class name and a method matcher
 * on name and argument count.
 */
package com.dalrelio.cloud.monitor.kafka.plugin.producer;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class KafkaProducerPlugin implements IPlugin {

    private static final String PRODUCER_KAFKA_CLASS_NAME = "org.apache.kafka.clients.producer.KafkaProducer";

    @Override
    public String name() {
        return KafkaProducerPlugin.class.getSimpleName();
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{new InterceptPoint() {

            @Override
            public ElementMatcher<TypeDescription> buildTypesMatcher() {
                return ElementMatchers.named(PRODUCER_KAFKA_CLASS_NAME);
            }

            /**
             * send Record时传入两个参数：
             * 1.ProducerRecord
             * 2.Callback
             */
            @Override
            public ElementMatcher<MethodDescription> buildMethodsMatcher() {
                // Only the send overload with exactly two parameters, a record and a callback, is
                // matched; other arities are not instrumented.
                return ElementMatchers.named("send")
                    .and(ElementMatchers.takesArguments(2));
            }
        }};
    }

    @Override
    public Class<?> adviceClass() {
        return KafkaProducerAdvice.class;
    }

    /**
     * Reuses the simple class name, the same string name() gives.
     */
    @Override
    public String toString() {
        return name();
    }
}
