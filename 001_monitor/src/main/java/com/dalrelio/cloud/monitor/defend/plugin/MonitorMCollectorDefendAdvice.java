/*
 * Before MicrometerCollector.add runs, passes the collector's id, its children and the tag values
 * to DefendSupport. A return of 0 skips the original add body, and any other value lets it run.
 */
package com.dalrelio.cloud.monitor.defend.plugin;

import com.dalrelio.cloud.monitor.core.expire.DefendSupport;

import java.util.List;

import net.bytebuddy.asm.Advice;

public class MonitorMCollectorDefendAdvice {

    @Advice.OnMethodEnter(skipOn = Advice.OnDefaultValue.class)
    public static int enter(@Advice.FieldValue(value = "id") Object id,
                             @Advice.FieldValue(value = "children") Object children,
                             @Advice.Argument(0) List<String> tagValues) {
        return DefendSupport.defendMCollectorEnter(id, children, tagValues);
    }

}
