/*
 * Records Kafka consumer metrics in the shared meter registry: a counter of fetched records tagged
 * by subscribed topics, and a gauge of consumer lag summed per topic. Both methods cast untyped
 * arguments to Kafka client types and turn any failure into a warning log, so errors never reach
 * the caller. Lag values live in a static map shared by all callers and threads.
 */
package com.dalrelio.cloud.monitor.kafka.plugin.support;

import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;
import com.dalrelio.cloud.monitor.core.util.MonitorLogUtils;
import com.dalrelio.cloud.monitor.core.util.ResourceIdManager;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.internals.SubscriptionState;
import org.apache.kafka.common.TopicPartition;

public class KafkaConsumerMonitor {

    /**
     * 每个分区一个lag值, 每次调用更新, gauge读取该topic各分区之和
     */
    private static final Map<TopicPartition, AtomicLong> CONSUMER_LAGS = new ConcurrentHashMap<>();

    public static void monitorConsumer(Object subscriptionField, Object records, Object client, Object metadata, Long startTime){
        try {
            SubscriptionState subscriptionState = (SubscriptionState)subscriptionField;
            ConsumerRecords consumerRecords = (ConsumerRecords)records;
            // Null or empty polls return before any counter is registered or incremented.
            if(Objects.isNull(consumerRecords)|| consumerRecords.isEmpty()){
                return;
            }
            Tags tags =  Tags.of(Tag.of("resource", ResourceIdManager.kafkaResourceId()));
            // All subscribed topics share one tag, e.g. a consumer of topic t gets topic=t; with
            // several topics the order follows the set's iteration.
            String topics = String.join(",", subscriptionState.subscription());
            tags = tags.and("topic", topics);
            BaseMonitorClient.counterBuilder("ci_kafka_consumer")
                    .tags(tags)
                    .register(MeterRegistryUtil.getMeterRegistry())
                    .increment(consumerRecords.count());
        } catch (Throwable throwable) {
            MonitorLogUtils.getInstance().warn("kafka monitorConsumer fail, " + throwable.getMessage());
        }
    }

    public static void monitorConsumerLag(Object tpObject, Object lagObject){
        try {
            TopicPartition tp = (TopicPartition) tpObject;
            Long lag = (Long) lagObject;
            // Casting null succeeds, so null inputs reach this check and return; a non-Long lag
            // throws on the cast and is only logged.
            if(Objects.isNull(tpObject)|| Objects.isNull(lagObject)){
                return;
            }
            Tags tags =  Tags.of(Tag.of("resource", ResourceIdManager.kafkaResourceId()));
            tags = tags.and("topic", tp.topic());

            // Example: t-0 set to 5 and t-1 set to 7 make topic t's gauge read 12; setting t-0 to
            // 2 later gives 9. The supplier reads the map on each sample, so later updates show
            // without re-registering.
            CONSUMER_LAGS.computeIfAbsent(tp, key -> new AtomicLong()).set(lag);
            BaseMonitorClient.gaugeBuilder("ci_kafka_consumer_lag", () -> CONSUMER_LAGS.entrySet().stream()
                    .filter(entry -> entry.getKey().topic().equals(tp.topic())).mapToLong(entry -> entry.getValue().get()).sum())
                    .tags(tags)
                    .register(MeterRegistryUtil.getMeterRegistry());
        } catch (Throwable throwable) {
            MonitorLogUtils.getInstance().warn("kafka monitorConsumer lag fail, " + throwable.getMessage());
        }
    }
}
