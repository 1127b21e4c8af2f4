/*
 * Two string prefixes for Kafka consumer operation names.
 */
package com.dalrelio.cloud.monitor.kafka.plugin;

/**
 * 常量
 */
public class KafkaContant {
	
	public static final String OPERATE_NAME_PREFIX = "Kafka/";
	
	public static final String CONSUMER_OPERATE_NAME = "Consumer/";

}
