/*
 * Byte Buddy advice that passes only the first argument on entry, and the return value or
 * exception on exit, to MonitorActionV7x.
 */
package com.dalrelio.cloud.monitor.es.v7.plugin;

import com.dalrelio.cloud.monitor.es.v7.MonitorActionV7x;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

public class ESRequestExecutorAdvice {

	@Advice.OnMethodEnter
	public static void enter(@Advice.Argument(0) Object request) {
		MonitorActionV7x.enter(request);
	}

	/**
	 * Runs on exceptions too; result is then null.
	 */
	@Advice.OnMethodExit(onThrowable = Throwable.class)
	public static void exit(@Advice.Return(typing = Assigner.Typing.DYNAMIC) Object result, @Advice.Thrown Throwable t) {
		MonitorActionV7x.exit(result, t);
	}
}
