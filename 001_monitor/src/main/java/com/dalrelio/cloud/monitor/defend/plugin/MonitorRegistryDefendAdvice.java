/*
 * Before CollectorRegistry.register runs, passes its collectorsToNames field and the collector to
 * DefendSupport. A return of 0 skips the registration, and any other value lets it proceed.
 */
package com.dalrelio.cloud.monitor.defend.plugin;

import com.dalrelio.cloud.monitor.core.expire.DefendSupport;

import net.bytebuddy.asm.Advice;

public class MonitorRegistryDefendAdvice {

    @Advice.OnMethodEnter(skipOn = Advice.OnDefaultValue.class)
    public static int enter(@Advice.FieldValue(value = "collectorsToNames") Object collectorsToNames
                            , @Advice.Argument(0) Object collector) {
        return DefendSupport.defendRegistryEnter(collectorsToNames, collector);
    }
}
