/*
 * Exit advice for the dispatcher's handleDelivery. It reads the intercepted object's field named
 * channel and passes that, rather than the dispatcher itself, as the channel to
 * RabbitMqMonitor.metric, which counts the delivery.
 */
package com.dalrelio.cloud.monitor.amqp.plugin.dispatcher;

import com.dalrelio.cloud.monitor.amqp.metric.RabbitMqMonitor;

import java.lang.reflect.Method;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

import org.slf4j.LoggerFactory;

public class DispatcherAdvice {

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.AllArguments Object[] args
            , @Advice.This Object target
            , @Advice.FieldValue("channel") Object channel
            , @Advice.Origin Method method
            , @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object ret
            , @Advice.Thrown Throwable exception) {
        // Errors are logged and swallowed, so the delivery is still handled.
        try {
            RabbitMqMonitor.metric(args, channel, method.getName(), exception, ret);
        } catch (Throwable e) {
            LoggerFactory.getLogger(DispatcherAdvice.class).warn(e.getMessage(), e);
        } finally {
            if ("basicPublish".equals(method.getName())) {
                RabbitMqMonitor.clean();
            }
        }
    }
}
