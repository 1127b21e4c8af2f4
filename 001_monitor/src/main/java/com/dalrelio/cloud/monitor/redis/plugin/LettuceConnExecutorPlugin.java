/*
 * Plugin that binds LettuceConnExecutorAdvice to the standalone-connection intercept point built
 * by LettuceAspectMetaHandler.
 */
package com.dalrelio.cloud.monitor.redis.plugin;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.redis.handler.LettuceAspectMetaHandler;

public class LettuceConnExecutorPlugin implements IPlugin {

    @Override
    public String name() {
        return LettuceConnExecutorPlugin.class.getSimpleName();
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{LettuceAspectMetaHandler.buildLettuceConnPointcutCfg()};
    }

    @Override
    public Class<?> adviceClass() {
        return LettuceConnExecutorAdvice.class;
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
