/*
 * Entry-only Byte Buddy advice that hands every argument of the intercepted method to
 * ConverterActionV6_7.enter.
 */
package com.dalrelio.cloud.monitor.es.v6_2x.advice;

import com.dalrelio.cloud.monitor.es.common.action.ConverterActionV6_7;

import net.bytebuddy.asm.Advice;

public class ESRequestAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.AllArguments Object[] args) {
       ConverterActionV6_7.enter(args);
    }


}
