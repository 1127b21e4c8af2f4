/*
 * Turns the end of a timed producer send into a latency sample: it builds resource, topic and
 * error tags from the producer config and record, then stops LatencyMonitor under
 * ci_kafka_producer. Any failure is logged as a warning and swallowed.
 */
package com.dalrelio.cloud.monitor.kafka.plugin.support;

import com.dalrelio.cloud.monitor.core.agent.advice.LatencyMonitor;
import com.dalrelio.cloud.monitor.core.util.MonitorLogUtils;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaProducerMonitor {

    private static final String BOOTSTRAP_SERVER_KEY = "bootstrap.servers";

    public static void monitorProducer(Throwable ex, Object producerConfig, Object producerRecord){
        try {
            // If building tags throws, for example on a failed cast, stop is not reached for this
            // send.
            Tags tags = kafkaProducerTags(ex, (ProducerConfig)producerConfig, (ProducerRecord) producerRecord);
            LatencyMonitor.getInstance().stop("ci_kafka_producer", "kafka producer latency", tags);
        } catch (Throwable throwable) {
            MonitorLogUtils.getInstance().warn("kafka monitorProducer fail, " + throwable.getMessage());
        }
    }

    private static Tags kafkaProducerTags(Throwable ex, ProducerConfig producerConfig, ProducerRecord producerRecord) {
        String resource = "-";
        Map<String, Object> originals = producerConfig.originals();
        if(originals != null && !originals.isEmpty()){
            Object obj = null;
            // Resource falls back in order: ci.resource.id, then bootstrap.servers, then "-"; with
            // only bootstrap.servers set, resource is its value's toString, and null or empty
            // originals keep "-".
            resource = Objects.isNull(obj=originals.get("ci.resource.id"))?
                    (Objects.isNull(obj=originals.get(BOOTSTRAP_SERVER_KEY))?"-":obj.toString()) : obj.toString();
        }
        Tags tags = Tags.of(Tag.of("resource", resource));
        tags = tags.and("topic", producerRecord.topic());
        // Error is "1" whenever the send threw, "0" otherwise.
        tags = tags.and("error", Objects.nonNull(ex)?"1":"0");
        return tags;
    }
}
