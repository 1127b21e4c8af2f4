/*
 * Counts a logback event as an error log by incrementing the shared, untagged ci_log_error counter
 * when the event level is ERROR.
 */
package com.dalrelio.cloud.monitor.log.plugin.log;

import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

import io.micrometer.core.instrument.MeterRegistry;

public class LogbackLogger {

    public static void logError(Object[] args){
        // When args holds no logging event the level check is skipped and the counter still
        // increments; with an event, only ERROR passes.
        if(args!=null && args.length>0 && args[0] instanceof ILoggingEvent) {
            ILoggingEvent event = (ILoggingEvent) args[0];
            if(event.getLevel() != Level.ERROR){
                return;
            }
        }
        MeterRegistry registry = MeterRegistryUtil.getMeterRegistry();
        if (registry != null) {
            BaseMonitorClient.counterBuilder("ci_log_error").description("error log count").register(registry).increment();
        }
    }
}
