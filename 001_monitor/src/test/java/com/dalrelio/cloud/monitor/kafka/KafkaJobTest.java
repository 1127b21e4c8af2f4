/*
 * Starts an embedded single-broker Kafka with topic orders and checks the agent's producer timer,
 * consumer counter and consumer lag gauge. Three acknowledged sends and one send after close
 * should give three error 0 samples and one error 1 sample. A consumer taking one record per poll
 * reads them, with lag 2 after the first record and 0 at the end. A second topic with two
 * partitions, each read once by assignment, checks that a topic's lag sums its partitions.
 */
package com.dalrelio.cloud.monitor.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

class KafkaJobTest {

	@Test
	void sendsArePolledCountedAndLagged() throws Exception {
		MeterRegistry registry = AgentTestSupport.startAgent();
		// One broker, controlled shutdown on, one partition for the orders topic.
		EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, true, 1, "orders");
		// Starts the broker; destroy in the finally block stops it.
		broker.afterPropertiesSet();
		try {
			Map<String, Object> producerConfig = new HashMap<>();
			producerConfig.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString());
			producerConfig.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
			producerConfig.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
			KafkaProducer<String, String> producer = new KafkaProducer<>(producerConfig);
			for (int i = 0; i < 3; i++) {
				// get waits for each acknowledgment, so all three records are stored before
				// reading.
				producer.send(new ProducerRecord<>("orders", "order " + i)).get();
			}
			producer.close();
			// A closed producer rejects the send, which should be the single error 1 sample.
			assertThatThrownBy(() -> producer.send(new ProducerRecord<>("orders", "late"))).isInstanceOf(IllegalStateException.class);

			Map<String, Object> consumerConfig = new HashMap<>();
			consumerConfig.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString());
			consumerConfig.put(ConsumerConfig.GROUP_ID_CONFIG, "billing");
			// earliest lets the new group read the three records already written.
			consumerConfig.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
			// One record per poll makes lag step through 2, 1 and 0, so the middle value can be
			// read.
			consumerConfig.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 1);
			double lagAfterFirst = -1;
			try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerConfig, new StringDeserializer(), new StringDeserializer())) {
				consumer.subscribe(Collections.singletonList("orders"));
				int polled = 0;
				// Up to 50 polls of 200 ms each, stopping once all three records have arrived.
				for (int i = 0; i < 50 && polled < 3; i++) {
					polled += consumer.poll(Duration.ofMillis(200)).count();
					// Reads lag the moment exactly one record has been polled; the lagAfterFirst <
					// 0 check keeps it to one reading.
					if (polled == 1 && lagAfterFirst < 0) {
						lagAfterFirst = registry.get("ci_kafka_consumer_lag").tag("topic", "orders").gauge().value();
					}
				}
				assertThat(polled).isEqualTo(3);
				assertThat(lagAfterFirst).isEqualTo(2);
				assertThat(registry.get("ci_kafka_consumer_lag").tag("topic", "orders").gauge().value()).isZero();
			}

			// a topic's lag is the sum of its partitions' lags: one record read of three in each of two partitions
			broker.addTopics(new NewTopic("invoices", 2, (short) 1));
			KafkaProducer<String, String> invoices = new KafkaProducer<>(producerConfig);
			for (int i = 0; i < 6; i++) {
				// i % 2 sends even records to partition 0 and odd ones to partition 1, three each.
				invoices.send(new ProducerRecord<>("invoices", i % 2, null, "invoice " + i)).get();
			}
			invoices.close();
			try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerConfig, new StringDeserializer(), new StringDeserializer())) {
				for (int partition = 0; partition < 2; partition++) {
					// assign avoids group rebalancing; each partition is polled until a batch
					// arrives, which holds one record.
					consumer.assign(Collections.singletonList(new TopicPartition("invoices", partition)));
					// The empty body is intended: the condition itself polls, up to 50 times.
					for (int i = 0; i < 50 && consumer.poll(Duration.ofMillis(200)).isEmpty(); i++) {
					}
				}
			}
			// Each partition holds 3 records with 1 read, so lag is 2 + 2 = 4.
			assertThat(registry.get("ci_kafka_consumer_lag").tag("topic", "invoices").gauge().value()).isEqualTo(4);

			assertThat(registry.get("ci_kafka_producer").tags("resource", broker.getBrokersAsString(), "topic", "orders", "error", "0")
					.timer().count()).isEqualTo(3);
			assertThat(registry.get("ci_kafka_producer").tags("topic", "orders", "error", "1").timer().count()).isEqualTo(1);
			// The consumer's resource tag is '-', unlike the producer's broker list.
			assertThat(registry.get("ci_kafka_consumer").tags("resource", "-", "topic", "orders").counter().count()).isEqualTo(3);
		} finally {
			broker.destroy();
		}
	}
}
