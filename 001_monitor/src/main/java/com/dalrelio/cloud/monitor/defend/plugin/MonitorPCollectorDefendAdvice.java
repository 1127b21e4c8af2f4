/*
 * After SimpleCollector.labels returns normally, hands the collector, its children field and the
 * label values to DefendSupport.defendPCollectorExit; the advice does not run when labels throws.
 */
package com.dalrelio.cloud.monitor.defend.plugin;

import com.dalrelio.cloud.monitor.core.expire.DefendSupport;

import net.bytebuddy.asm.Advice;

public class MonitorPCollectorDefendAdvice {

    @Advice.OnMethodExit
    public static void exit(@Advice.This Object target,
                            @Advice.FieldValue(value = "children") Object children,
                            @Advice.Argument(0) String... labelValues) {
        DefendSupport.defendPCollectorExit(target, children, labelValues);
    }

}
