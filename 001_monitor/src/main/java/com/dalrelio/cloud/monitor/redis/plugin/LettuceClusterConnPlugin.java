/*
 * Plugin that binds LettuceClusterConnAdvice to the cluster-connection intercept point built by
 * LettuceAspectMetaHandler.
 */
package com.dalrelio.cloud.monitor.redis.plugin;

import com.dalrelio.cloud.monitor.core.MonitorConfig;
import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.redis.handler.LettuceAspectMetaHandler;

public class LettuceClusterConnPlugin implements IPlugin {

    @Override
    public String name() {
        return LettuceClusterConnPlugin.class.getSimpleName();
    }

    @Override
    public InterceptPoint[] buildInterceptPoint() {
        return new InterceptPoint[]{LettuceAspectMetaHandler.buildLettuceClusterConnPointcutCfg()};
    }

    @Override
    public Class<?> adviceClass() {
        return LettuceClusterConnAdvice.class;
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
