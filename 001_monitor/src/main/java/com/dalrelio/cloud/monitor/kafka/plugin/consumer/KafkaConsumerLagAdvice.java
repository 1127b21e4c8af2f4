/*
 * After SubscriptionState.partitionLag returns or throws, forwards its first argument and the
 * returned lag, null on a throw, to KafkaConsumerMonitor.monitorConsumerLag.
 */
package com.dalrelio.cloud.monitor.kafka.plugin.consumer;

import com.dalrelio.cloud.monitor.kafka.plugin.support.KafkaConsumerMonitor;

import net.bytebuddy.asm.Advice;

public class KafkaConsumerLagAdvice {

	/**
	 * 方法退出
	 * 
	 * @param tp
	 * @param lag
	 */
	@Advice.OnMethodExit(onThrowable = Throwable.class)
	public static void exit(@Advice.Argument(0) Object tp, @Advice.Return Object lag) {
		KafkaConsumerMonitor.monitorConsumerLag(tp, lag);
	}

}
