/*
 * Byte Buddy advice that hands all arguments on entry, and the return value or thrown exception on
 * exit, to MonitorActionV6_2.
 */
package com.dalrelio.cloud.monitor.es.v6_2x.advice;

import com.dalrelio.cloud.monitor.es.v6_2x.action.MonitorActionV6_2;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

public class ESRequestExecutorAdvice {

	@Advice.OnMethodEnter
	public static void enter(@Advice.AllArguments Object[] args) {
		MonitorActionV6_2.enter(args);
	}

	/**
	 * onThrowable makes exit run on exceptions too, when result is null.
	 */
	@Advice.OnMethodExit(onThrowable = Throwable.class)
	public static void exit(@Advice.Return(typing = Assigner.Typing.DYNAMIC) Object result, @Advice.Thrown Throwable t) {
		MonitorActionV6_2.exit(result, t);
	}
}
