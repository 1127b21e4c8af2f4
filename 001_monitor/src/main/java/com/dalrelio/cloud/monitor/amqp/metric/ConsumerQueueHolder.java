package com.dalrelio.cloud.monitor.amqp.metric;

import com.rabbitmq.client.Consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsumerQueueHolder {

	public static Map<Consumer, String> C_Q = new ConcurrentHashMap<>();
	
	public static void put(Consumer consumer, String queue) {
		C_Q.put(consumer, queue);
	}
	
	public static String get(Consumer consumer) {
		return  C_Q.get(consumer);
	}

}
