/*
 * Byte Buddy advice around intercepted Jedis methods. Enter and exit each build a
 * JedisInvocationContext from the method name, the resource id of the intercepted connection and
 * the arguments. That context is put in JedisInvocationContextHolder for one handler call and
 * removed in a finally block, so exit rebuilds it rather than reusing the one from enter.
 * Exceptions raised by the monitoring code are caught here.
 */
package com.dalrelio.cloud.monitor.redis.plugin;

import com.dalrelio.cloud.monitor.redis.handler.JedisAspectMetaHandler;
import com.dalrelio.cloud.monitor.redis.parser.JedisResIdParser;
import com.dalrelio.cloud.monitor.redis.support.JedisInvocationContext;
import com.dalrelio.cloud.monitor.redis.support.JedisInvocationContextHolder;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

public class JedisRequestExecutorAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.Origin("#m") String methodName, @Advice.This Object ths, @Advice.AllArguments Object[] args) {
        try {
            // The context is put before preMethodInvoked and removed in finally, so it sits in the
            // holder only around that handler call.
            JedisInvocationContextHolder.put(new JedisInvocationContext(methodName, JedisResIdParser.parseResIdFromConn(ths), args));
            JedisAspectMetaHandler.HANDLER_INSTANCE.preMethodInvoked();
        } catch (Throwable e) {
            // A failure inside the monitoring code leads to clearAnyway(false). At exit, a failure
            // of the Jedis call itself leads to clearAnyway(true) instead.
            JedisAspectMetaHandler.HANDLER_INSTANCE.clearAnyway(false);
        } finally {
            JedisInvocationContextHolder.remove();
        }
    }

    /**
     * onThrowable makes this run even when the Jedis method throws. In that case t is non-null and
     * methodInvoked is skipped.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.Origin("#m") String methodName, @Advice.This Object ths, @Advice.AllArguments Object[] args, @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object result, @Advice.Thrown Throwable t) {
        try {
            JedisInvocationContextHolder.put(new JedisInvocationContext(methodName, JedisResIdParser.parseResIdFromConn(ths), args));
            if (t != null) {
                JedisAspectMetaHandler.HANDLER_INSTANCE.clearAnyway(true);
                return;
            }
            JedisAspectMetaHandler.HANDLER_INSTANCE.methodInvoked();
        } catch (Throwable e) {
        } finally {
            JedisInvocationContextHolder.remove();
        }
    }
}
