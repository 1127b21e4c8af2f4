/*
 * Counts a log4j2 call as an error log when its level argument is ERROR, incrementing the untagged
 * ci_log_error counter that LogbackLogger also feeds.
 */
package com.dalrelio.cloud.monitor.log.plugin.log;

import com.dalrelio.cloud.monitor.core.client.BaseMonitorClient;
import com.dalrelio.cloud.monitor.core.registry.MeterRegistryUtil;

import io.micrometer.core.instrument.MeterRegistry;

import org.apache.logging.log4j.Level;

/**
 * log4j2 error日志判断
 */
public class Log4j2Logger {

    public static void logError(Object[] args){
        // Five arguments mark a logMessageSafely call whose second argument is the level; a
        // non-Level value leaves level null, so it is not counted.
        if(args!=null && args.length==5) {
            Level level = null;
            if(args[1] instanceof Level){
                level = (Level) args[1];
            }
            if(!Level.ERROR.equals(level)){
                return ;
            }
        }
        MeterRegistry registry = MeterRegistryUtil.getMeterRegistry();
        if (registry != null) {
            BaseMonitorClient.counterBuilder("ci_log_error").description("error log count").register(registry).increment();
        }
    }

}
