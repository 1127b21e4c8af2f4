/*
 * Registers JedisRequestExecutorAdvice with the agent's plugin framework at the intercept point
 * built by JedisAspectMetaHandler. Unlike the Lettuce plugins it does not override filter.
 */
package com.dalrelio.cloud.monitor.redis.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.redis.handler.JedisAspectMetaHandler;

public class JedisRequestExecutorPlugin implements IPlugin {

    @Override
    public String name() {
        return JedisRequestExecutorPlugin.class.getSimpleName();
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{JedisAspectMetaHandler.buildJedisInterceptPointcutCfg()};
    }

    @Override
    public Class<?> adviceClass() {
        return JedisRequestExecutorAdvice.class;
    }

    @Override
    public String toString() {
        return name();
    }

}
