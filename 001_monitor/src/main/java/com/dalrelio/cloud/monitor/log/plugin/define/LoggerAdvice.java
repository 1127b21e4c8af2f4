/*
 * Enter advice for the logger methods LoggerPlugin matches: it picks a handler by the intercepted
 * method's declaring type name and passes it all call arguments, and the handler decides whether
 * to count an error log.
 */
package com.dalrelio.cloud.monitor.log.plugin.define;

import com.dalrelio.cloud.monitor.log.plugin.log.Log4j2Logger;
import com.dalrelio.cloud.monitor.log.plugin.log.LogbackLogger;

import net.bytebuddy.asm.Advice;

import org.slf4j.LoggerFactory;

public class LoggerAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Origin("#t") String className, @Advice.AllArguments Object[] allArguments) {
        try {
            ClassLoader classLoader = LoggerFactory.class.getClassLoader();
            String clName = classLoader.getClass().getName();
            // Returns early when the class loader of LoggerFactory has a class name starting with
            // either listed prefix, so nothing is counted there.
            if(clName.startsWith("com.alipay") || clName.startsWith("com.alibaba")) {
                return;
            }
            switch (className){
                case LoggerPlugin.LOGBACK_LOGGER_CLASS_NAME:
                    LogbackLogger.logError(allArguments);
                    break;
                case LoggerPlugin.LOG4J2_LOGGER_CLASS_NAME:
                    Log4j2Logger.logError(allArguments);
                    break;
                default:
                    break;
            }
        } catch (Throwable throwable) {
            System.out.println("LoggerAdvice failed, " + throwable.getMessage());
        }
    }

}
