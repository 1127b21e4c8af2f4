/*
 * Times KafkaConsumer.poll. enter writes the start time into an advice local that exit reads back.
 * exit passes it, together with the consumer's subscriptions, client and metadata fields and the
 * returned records, to KafkaConsumerMonitor.monitorConsumer.
 */
package com.dalrelio.cloud.monitor.kafka.plugin.consumer;

import com.dalrelio.cloud.monitor.kafka.plugin.support.KafkaConsumerMonitor;

import net.bytebuddy.asm.Advice;

public class KafkaConsumerAdvice {

	/**
	 * 方法进入
	 * 
	 * @param startTime
	 */
	@Advice.OnMethodEnter
	public static void enter(@Advice.Local("startTime") Long startTime) {
		startTime = System.currentTimeMillis();
	}

	/**
	 * 方法退出
	 * 
	 * @param subscriptions
	 * @param client
	 * @param metadata
	 * @param records
	 * @param startTime
	 */
	@Advice.OnMethodExit(onThrowable = Throwable.class)
	public static void exit(@Advice.FieldValue("subscriptions") Object subscriptions, @Advice.FieldValue("client") Object client,
			@Advice.FieldValue("metadata") Object metadata, @Advice.Return Object records,
			@Advice.Local("startTime") Long startTime) {
		// records is null when poll threw, because exit also runs on a throwable.
		KafkaConsumerMonitor.monitorConsumer(subscriptions, records, client, metadata, startTime);
	}

}
