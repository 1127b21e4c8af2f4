package com.dalrelio.cloud.monitor.log.plugin.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class LogbackLogger {

    public static void logError(Object[] args){
        if(args!=null && args.length>0 && args[0] instanceof ILoggingEvent) {
            ILoggingEvent event = (ILoggingEvent) args[0];
            if(event.getLevel() != Level.ERROR){
                return;
            }
        }
    }
}
