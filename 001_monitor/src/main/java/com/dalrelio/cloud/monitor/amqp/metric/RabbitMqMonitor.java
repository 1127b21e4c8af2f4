/*
 * Turns intercepted RabbitMQ channel and dispatcher calls into Micrometer meters through one
 * static entry point, metric, which picks the action from the method name. Publishes are timed
 * with a per-thread Timer.Sample that the advice starts before the call and clears afterwards,
 * while consumption is counted. basicConsume records which queue each consumer reads, so later
 * deliveries to that consumer can be tagged with the queue.
 */
package com.dalrelio.cloud.monitor.amqp.metric;

import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;
import com.dalrelio.cloud.monitor.core.util.ResourceIdManager;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public class RabbitMqMonitor {

    /**
     * Counter name shared by handleDelivery and basicGet; the producer timer uses the name below.
     */
    private static final String CONSUMER_METRIC_NAME = "ci_rabbit_consumer";

    // 生产者统计
    private static final String PRODUCER_METRIC_NAME = "ci_rabbit_producer";

    /**
     * Holds the sample for the publish in progress on this thread; it must be removed after each
     * call, or the next publish on a pooled thread would reuse an old start time.
     */
    private final ThreadLocal<Timer.Sample> timeSample = new ThreadLocal<>();

    public static void start() {
        getInstance().startTime();
    }

    public static void clean() {
        getInstance().cleanTime();
    }

    /**
     * Keeps an existing sample, so a repeated start on the same thread does not reset the start
     * time.
     */
    private void startTime() {
        if (null == timeSample.get()) {
            timeSample.set(Timer.start());
        }
    }

    /**
     * Falls back to a new sample when start was never called; the recorded duration then covers
     * only the time since this call, close to zero.
     */
    private Timer.Sample getTime() {
        if (null == timeSample.get()) {
            Timer.Sample start = Timer.start();
            timeSample.set(start);
            return start;
        }
        return timeSample.get();
    }

    private void cleanTime() {
        timeSample.remove();
    }

    public static RabbitMqMonitor getInstance() {
        return AmqpMonitorHolder.INSTANCE;
    }

    /**
     * Lazy holder: INSTANCE is created on the first call to getInstance, and class initialization
     * makes that creation thread-safe.
     */
    private static final class AmqpMonitorHolder {
        static final RabbitMqMonitor INSTANCE = new RabbitMqMonitor();
    }

    private Tag getResourceTag(Channel channel) {
        String hostName = channel.getConnection().getAddress().getHostName();
        return Tag.of("resource", ResourceIdManager.rabbitResourceId(hostName));
    }

    /**
     * Only tells whether an exception occurred: "1" when one is present, "0" when it is null.
     */
    private Tag getErrorTag(Throwable exception) {
        return Tag.of("error", Objects.nonNull(exception) ? "1" : "0");
    }

    private Tag getQueueOrExchangeTag(String value, ChannelType metricType) {
        return ChannelType.PRODUCER.equals(metricType) ? Tag.of("exchange", value) : Tag.of("queue", value);
    }

    /**
     * Producers get exchange, resource and error tags; consumers get only queue and resource tags,
     * so consumer counts do not separate failures.
     */
    public Iterable<Tag> getTags(String queue, Channel channel, Throwable exception, ChannelType metricType) {
        Tag queueOrExchangeTag = getQueueOrExchangeTag(queue, metricType);
        Tag resourceTag = getResourceTag(channel);
        if (ChannelType.PRODUCER.equals(metricType)) {
            return Tags.of(queueOrExchangeTag, resourceTag, getErrorTag(exception));
        }
        return Tags.of(queueOrExchangeTag, resourceTag);
    }

    /**
     * Weak keys let an entry be dropped once nothing else references its consumer; the
     * synchronized wrapper is needed because WeakHashMap is not thread-safe.
     */
    public static Map<Consumer, String> CONSUMER_QUEUES = Collections.synchronizedMap(new WeakHashMap<Consumer, String>());

    public static void metric(Object[] args, Object channel, String method, Throwable exception, Object ret) {
    	if(method.equals("handleDelivery")) {
    		// args[0] must be the same Consumer object that basicConsume stored; an unknown
    		// consumer yields a null queue value.
    		getInstance().count(CONSUMER_QUEUES.get(args[0]), (Channel)channel, exception, ChannelType.CONSUMER);
    		return;
    	}
    	if(method.equals("basicConsume")) {
    		// Relies on the seven-argument overload: args[0] is the queue name and args[6] is the
    		// consumer.
    		CONSUMER_QUEUES.put((Consumer) args[6], (String)args[0]);
    		return;
    	}
    	if(method.equals("basicPublish")) {
    		// args[0] is the exchange name, hence the exchange tag rather than a queue tag.
    		getInstance().record((String)args[0], (Channel)channel, exception, ChannelType.PRODUCER);
    		return;
    	}
    	if(method.equals("basicGet")) {
    		// A null result means the queue had no message, so nothing is counted.
    		if(Objects.nonNull(ret)){
    			getInstance().count((String)args[0], (Channel)channel, exception, ChannelType.CONSUMER);
    		}
    		return;
    	}
    }

    /**
     * 计数
     * @param queue
     * @param channel
     * @param exception
     */
    private void count(String queue, Channel channel, Throwable exception, ChannelType metricType) {
    	// Any failure in tagging or registration is swallowed, so metrics never break the
    	// messaging call.
    	try {
    		BaseMonitorClient.counterBuilder(CONSUMER_METRIC_NAME)
                .description("rabbit consumer count.")
                .tags(getTags(queue, channel, exception, metricType))
                .register(MeterRegistryUtil.getMeterRegistry())
                .increment();
    	} catch (Throwable e) {}
    }

    /**
     * 耗时
     * @param queue
     * @param channel
     * @param exception
     */
    private void record(String queue, Channel channel, Throwable exception, ChannelType metricType) {
    	try {
	        Timer.Sample timerSample = getTime();
	        Timer.Builder builder = BaseMonitorClient.histogramTimerBuilder(PRODUCER_METRIC_NAME)
	                .description("rabbit mq metrics in seconds.")
	                .tags(getTags(queue, channel, exception, metricType))
	                .minimumExpectedValue(Duration.ofMillis(1))
	                .maximumExpectedValue(Duration.ofSeconds(1));
	        // Registering returns the existing timer for the same name and tags, and stopping
	        // records the time elapsed since the sample started.
	        timerSample.stop(builder.register(MeterRegistryUtil.getMeterRegistry()));
    	} catch (Throwable e) {}
    }

    /**
     * 通道类型
     */
    enum ChannelType {
        PRODUCER, CONSUMER
    }
}
