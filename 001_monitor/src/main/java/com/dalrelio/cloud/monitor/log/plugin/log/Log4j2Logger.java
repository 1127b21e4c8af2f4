package com.dalrelio.cloud.monitor.log.plugin.log;

import org.apache.logging.log4j.Level;

/**
 * log4j2 error日志判断
 */
public class Log4j2Logger {

    public static void logError(Object[] args){
        if(args!=null && args.length==5) {
            Level level = null;
            if(args[1] instanceof Level){
                level = (Level) args[1];
            }
            if(!Level.ERROR.equals(level)){
                return ;
            }
        }
    }

}
