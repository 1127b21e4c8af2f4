/*
 * Byte Buddy advice for the matched channel methods: timing starts on entry to basicPublish only.
 * On every exit, normal or thrown, the call's arguments, result and exception go to
 * RabbitMqMonitor.metric, with the intercepted channel instance passed as the channel.
 */
package com.dalrelio.cloud.monitor.amqp.plugin;

import com.dalrelio.cloud.monitor.amqp.metric.RabbitMqMonitor;

import java.lang.reflect.Method;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

import org.slf4j.LoggerFactory;

public class RabbitMqChannelNAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Origin Method method) {
        if ("basicPublish".equals(method.getName())) {
            // Failures here are only logged, so the publish itself still proceeds.
            try {
                RabbitMqMonitor.start();
            } catch (Throwable e) {
                LoggerFactory.getLogger(RabbitMqChannelNAdvice.class).warn(e.getMessage(), e);
            }
        }
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.AllArguments Object[] args
    		, @Advice.This Object target
    		, @Advice.Origin Method method
    		, @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object ret
    		, @Advice.Thrown Throwable exception) {
    	try {
    		RabbitMqMonitor.metric(args, target, method.getName(), exception, ret);
    	} catch (Throwable e) {
    		LoggerFactory.getLogger(RabbitMqChannelNAdvice.class).warn("rabbitMq 打点异常:" + e.getMessage());
    	} finally {
    		// Runs in finally, so the per-thread sample is removed even when metric fails.
    		if ("basicPublish".equals(method.getName())) {
                RabbitMqMonitor.clean();
            }
    	}
    }
}
