/*
 * Exit advice for a standalone RedisClient method that returns a connection. On a normal, non-null
 * return, the client's redisURI field is turned into a resource id, trying the sentinel master id
 * first and then the host. The returned object is registered under that id. Any Throwable is
 * caught, so registration problems do not propagate to the caller.
 */
package com.dalrelio.cloud.monitor.redis.plugin;

import com.dalrelio.cloud.monitor.redis.parser.LettuceResIdParser;
import com.dalrelio.cloud.monitor.redis.support.LettuceConnRegistry;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;

import net.bytebuddy.asm.Advice;

public class LettuceConnExecutorAdvice {

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.This Object ths, @Advice.FieldValue("redisURI") RedisURI redisURI, @Advice.Return Object result, @Advice.Thrown Throwable t) {
        try {
            if (t != null) {
                return;
            }
            if (result == null) {
                return;
            }
            // Receivers other than RedisClient are ignored, so only standalone clients register
            // here.
            if (ths instanceof RedisClient) {
                LettuceConnRegistry.registerConn(result, LettuceResIdParser.parseResIdFromConn(redisURI));
            }
        } catch (Throwable e) {
        }
    }
}
