/*
 * Byte Buddy advice inlined into the intercepted method: on entry it starts the per-thread request
 * timer, and on exit, normal or thrown, it records the metric and then clears the thread's sample.
 * Errors from monitoring are logged at warn level and never thrown into the host method.
 */
package com.dalrelio.cloud.monitor.springmvc.plugin;

import com.dalrelio.cloud.monitor.springmvc.metric.SpringMvcMonitor;

import net.bytebuddy.asm.Advice;

import org.slf4j.LoggerFactory;

public class SpringMvcExecutorAdvice {
	
	@Advice.OnMethodEnter	
    public static void enter(@Advice.AllArguments Object[] args) {
		try {
			SpringMvcMonitor.start();
		} catch (final Throwable e) {
			LoggerFactory.getLogger(SpringMvcExecutorAdvice.class).warn(e.getMessage(), e);
        }
    }
	
	/**
	 * onThrowable makes the exit advice run even when the method throws; t is then the thrown
	 * exception, otherwise null.
	 */
	@Advice.OnMethodExit(onThrowable = Throwable.class)
	public static void exit(@Advice.AllArguments Object[] args, @Advice.Thrown Throwable t) {		
		try {
			SpringMvcMonitor.metric(args, t);
		} catch (final Throwable e) {
			LoggerFactory.getLogger(SpringMvcExecutorAdvice.class).warn(e.getMessage(), e);
        } finally {
        	// Runs after metric whether it succeeds or fails, so the next request on this pooled
        	// thread starts a fresh sample.
        	SpringMvcMonitor.clean();
        }
	}

}
