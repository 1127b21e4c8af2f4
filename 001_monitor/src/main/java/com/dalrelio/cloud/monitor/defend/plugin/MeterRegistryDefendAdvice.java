/*
 * After registerMeterIfNecessary returns, if the context flag is set, the advice removes the meter
 * keyed by argument 1 from meterMap and clears the flag, so the removal applies once.
 */
package com.dalrelio.cloud.monitor.defend.plugin;

import com.dalrelio.cloud.monitor.core.expire.MicrometerDefendContext;

import java.util.Map;

import net.bytebuddy.asm.Advice;

public class MeterRegistryDefendAdvice {

    @Advice.OnMethodExit
    public static void exit(@Advice.FieldValue(value = "meterMap") Map meterMap,
                            @Advice.Argument(1) Object id) {
        if (MicrometerDefendContext.getMicrometerDefend()) {
            meterMap.remove(id);
            MicrometerDefendContext.removeMicrometerDefend();
        }
    }

}
