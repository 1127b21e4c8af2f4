/*
 * Byte Buddy advice that times each matched producer send: enter starts LatencyMonitor and exit
 * hands the result to KafkaProducerMonitor, which stops it, so the two run as a pair around one
 * call.
 */
package com.dalrelio.cloud.monitor.kafka.plugin.producer;

import com.dalrelio.cloud.monitor.core.agent.advice.LatencyMonitor;
import com.dalrelio.cloud.monitor.kafka.plugin.support.KafkaProducerMonitor;

import net.bytebuddy.asm.Advice;

/**
 * Kafka Producer发送消息
 */
public class KafkaProducerAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.FieldValue("producerConfig") Object producerConfig,
                             @Advice.Argument(0) Object producerRecord) {
        LatencyMonitor.getInstance().start();
    }

    /**
     * onThrowable makes exit run even when send throws; ex then holds the thrown value, and is
     * null on normal return.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.Thrown Throwable ex, @Advice.FieldValue("producerConfig") Object producerConfig,
                            @Advice.Argument(0) Object producerRecord) {
        KafkaProducerMonitor.monitorProducer(ex, producerConfig, producerRecord);
    }
}
