/*
 * Exit advice for a RedisClusterClient method that returns a connection. On a normal, non-null
 * return, the client's initialUris field is mapped to a resource id, and the returned object is
 * registered under that id in LettuceConnRegistry. The command and pipeline advice later look the
 * id up with getConnResId.
 */
package com.dalrelio.cloud.monitor.redis.plugin;

import com.dalrelio.cloud.monitor.redis.parser.LettuceResIdParser;
import com.dalrelio.cloud.monitor.redis.support.LettuceConnRegistry;

import io.lettuce.core.RedisURI;
import io.lettuce.core.cluster.RedisClusterClient;

import net.bytebuddy.asm.Advice;

public class LettuceClusterConnAdvice {

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(@Advice.This Object ths, @Advice.FieldValue("initialUris") Iterable<RedisURI> initialUris, @Advice.Return Object result, @Advice.Thrown Throwable t) {
        try {
            // Calls that throw or return null register nothing, and the instanceof check skips any
            // receiver that is not a RedisClusterClient.
            if (t != null) {
                return;
            }
            if (result == null) {
                return;
            }
            if (!(ths instanceof RedisClusterClient)) {
                return;
            }
            LettuceConnRegistry.registerConn(result, LettuceResIdParser.parseResIdFromConn(initialUris));
        } catch (Throwable e) {
        }
    }
}
