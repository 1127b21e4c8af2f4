/*
 * Always returns 0, the int default, so skipOn makes every matched method skip its body.
 */
package com.dalrelio.cloud.monitor.log.plugin.define;

import net.bytebuddy.asm.Advice;

/**
 * 跳过JndiLookup.lookup的执行，直接返回默认值
 */
public class Log4jFixAdvice {

    @Advice.OnMethodEnter(skipOn = Advice.OnDefaultValue.class)
    public static int enter() {
        return 0;
    }
}
