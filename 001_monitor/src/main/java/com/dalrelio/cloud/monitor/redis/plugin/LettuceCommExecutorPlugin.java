/*
 * Plugin that binds LettuceCommExecutorAdvice to the command intercept point built by
 * LettuceAspectMetaHandler.
 */
package com.dalrelio.cloud.monitor.redis.plugin;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.redis.handler.LettuceAspectMetaHandler;

public class LettuceCommExecutorPlugin implements IPlugin {

    @Override
    public String name() {
        return LettuceCommExecutorPlugin.class.getSimpleName();
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{LettuceAspectMetaHandler.buildLettuceCommPointcutCfg()};
    }

    @Override
    public Class<?> adviceClass() {
        return LettuceCommExecutorAdvice.class;
    }

    @Override
    public boolean filter() {
        return !MonitorConfig.metricEnabled;
    }

    @Override
    public String toString() {
        return name();
    }

}
