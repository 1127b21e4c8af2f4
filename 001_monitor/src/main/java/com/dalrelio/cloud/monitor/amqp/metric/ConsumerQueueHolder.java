/*
 * Keeps a static map from each RabbitMQ consumer to its queue name; ConcurrentHashMap allows
 * concurrent access and rejects null keys or values.
 */
package com.dalrelio.cloud.monitor.amqp.metric;

import com.rabbitmq.client.Consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsumerQueueHolder {

	public static Map<Consumer, String> CONSUMER_QUEUES = new ConcurrentHashMap<>();
	
	public static void put(Consumer consumer, String queue) {
		CONSUMER_QUEUES.put(consumer, queue);
	}
	
	public static String get(Consumer consumer) {
		return  CONSUMER_QUEUES.get(consumer);
	}

}
