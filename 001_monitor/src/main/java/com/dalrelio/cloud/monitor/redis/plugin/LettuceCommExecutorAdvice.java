/*
 * Advice around a Lettuce command dispatch method. The command name comes from the Method passed
 * as the second argument, upper-cased and checked against CommandBlackList; blacklisted commands
 * are skipped at both enter and exit. Otherwise enter publishes a LettuceInvocationContext with
 * the command, the registered id of the connection field and the third argument. Exit then reports
 * either success or the thrown error.
 */
package com.dalrelio.cloud.monitor.redis.plugin;

import com.dalrelio.cloud.monitor.redis.handler.LettuceAspectMetaHandler;
import com.dalrelio.cloud.monitor.redis.support.CommandBlackList;
import com.dalrelio.cloud.monitor.redis.support.LettuceConnRegistry;
import com.dalrelio.cloud.monitor.redis.support.LettuceInvocationContext;
import com.dalrelio.cloud.monitor.redis.support.LettuceInvocationContextHolder;

import java.lang.reflect.Method;

import net.bytebuddy.asm.Advice;

public class LettuceCommExecutorAdvice {

    @Advice.OnMethodEnter
    public static void enter(@Advice.FieldValue("connection") Object currCon, @Advice.AllArguments Object[] args) {
        try {
            // args[1] must be a java.lang.reflect.Method. Any other type throws
            // ClassCastException, which the catch turns into clearAnyway(false).
            if (CommandBlackList.isCmdBlacklisted(commandConverter(args[1]))) return;
            LettuceInvocationContextHolder.put(new LettuceInvocationContext(commandConverter(args[1]), LettuceConnRegistry.getConnResId(currCon), args[2]));
            LettuceAspectMetaHandler.HANDLER_INSTANCE.preMethodInvoked();
        } catch (Throwable e) {
            LettuceAspectMetaHandler.HANDLER_INSTANCE.clearAnyway(false);
        } finally {
            LettuceInvocationContextHolder.remove();
        }
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.This Object ths, @Advice.Thrown Throwable t, @Advice.AllArguments Object[] args) {
        try {
            if (CommandBlackList.isCmdBlacklisted(commandConverter(args[1]))) return;
            // Unlike the Jedis advice, exit does not republish a context; the throwable itself is
            // passed to clearAnyway.
            if (t != null) {
                LettuceAspectMetaHandler.HANDLER_INSTANCE.clearAnyway(true, t);
            } else {
                LettuceAspectMetaHandler.HANDLER_INSTANCE.methodInvoked();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * For example, a Method named "get" yields "GET", the form checked against the blacklist.
     */
    public static String commandConverter(Object methodArgs) {
        Method method = (Method) methodArgs;
        return method.getName().toUpperCase();
    }

}
