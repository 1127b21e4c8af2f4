/*
 * Integration test against a RabbitMQ broker, with host and port taken from system properties. It
 * checks that the agent times two publishes to the default exchange and counts two deliveries for
 * the queue. A latch waits for both deliveries before the connection closes. The consumer counter
 * is then polled, since it can lag behind the delivery.
 */
package com.dalrelio.cloud.monitor.amqp;

import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RabbitMqJobTest {

	@Test
	void publishesAreTimedAndDeliveriesCountedPerQueue() throws Exception {
		MeterRegistry registry = AgentTestSupport.startAgent();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(System.getProperty("rabbit.host", "127.0.0.1"));
		factory.setPort(Integer.getInteger("rabbit.port", 5672));
		// Counted down once for each delivery; the two publishes should release it.
		CountDownLatch delivered = new CountDownLatch(2);
		String resource;
		try (Connection connection = factory.newConnection()) {
			// The resource tag is expected to equal the connection's host name.
			resource = connection.getAddress().getHostName();
			Channel channel = connection.createChannel();
			// Non-durable, non-exclusive, auto-delete queue; the returned name is the one given.
			String queue = channel.queueDeclare("monitor.orders", false, false, true, null).getQueue();
			channel.basicConsume(queue, true, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String consumerTag, com.rabbitmq.client.Envelope envelope,
						com.rabbitmq.client.AMQP.BasicProperties properties, byte[] body) {
					delivered.countDown();
				}
			});
			channel.basicPublish("", queue, null, "order 1".getBytes());
			channel.basicPublish("", queue, null, "order 2".getBytes());
			assertThat(delivered.await(10, TimeUnit.SECONDS)).isTrue();
		}

		// The default exchange shows up as an empty exchange tag value.
		assertThat(registry.get("ci_rabbit_producer").tags("exchange", "", "resource", resource, "error", "0").timer().count())
				.isEqualTo(2);
		// the dispatcher counts a delivery once it has handed it to the consumer's thread
		double consumed = 0;
		// Up to 50 polls 100 ms apart, about five seconds, stopping once both deliveries are
		// counted; find gives null until the counter exists.
		for (int i = 0; i < 50 && consumed < 2; i++, Thread.sleep(100)) {
			Counter counter = registry.find("ci_rabbit_consumer").tags("queue", "monitor.orders", "resource", resource).counter();
			consumed = null == counter ? 0 : counter.count();
		}
		assertThat(consumed).isEqualTo(2);
	}
}
