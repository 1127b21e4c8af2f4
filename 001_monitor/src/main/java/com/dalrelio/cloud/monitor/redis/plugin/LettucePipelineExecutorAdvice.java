/*
 * Reports a whole pipeline as one operation. Enter publishes a context holding the PIPELINE_CMD
 * marker, the registered id of the asyncSharedConn field and no arguments, then calls
 * preMethodInvoked. Exit reports success, or passes the thrown error to clearAnyway. Unlike the
 * command advice, no blacklist check applies.
 */
package com.dalrelio.cloud.monitor.redis.plugin;

import com.dalrelio.cloud.monitor.redis.handler.LettuceAspectMetaHandler;
import com.dalrelio.cloud.monitor.redis.support.LettuceConnRegistry;
import com.dalrelio.cloud.monitor.redis.support.LettuceInvocationContext;
import com.dalrelio.cloud.monitor.redis.support.LettuceInvocationContextHolder;

import net.bytebuddy.asm.Advice;

public class LettucePipelineExecutorAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.FieldValue("asyncSharedConn") Object sharedConn) {
        try {
            // The context is put before preMethodInvoked and removed in finally. If the id lookup
            // or handler throws, clearAnyway(false) runs instead.
            LettuceInvocationContextHolder.put(new LettuceInvocationContext(LettuceInvocationContext.PIPELINE_CMD,
                    LettuceConnRegistry.getConnResId(sharedConn), null));
            LettuceAspectMetaHandler.HANDLER_INSTANCE.preMethodInvoked();
        } catch (Throwable e) {
            LettuceAspectMetaHandler.HANDLER_INSTANCE.clearAnyway(false);
        } finally {
            LettuceInvocationContextHolder.remove();
        }
    }

    /**
     * onThrowable makes this run on failures too. Exit reads no context, only whether a throwable
     * is present.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.Thrown Throwable t) {
        try {
            if (t != null) {
                LettuceAspectMetaHandler.HANDLER_INSTANCE.clearAnyway(true, t);
            } else {
                LettuceAspectMetaHandler.HANDLER_INSTANCE.methodInvoked();
            }
        } catch (Throwable e) {
        }
    }
}
