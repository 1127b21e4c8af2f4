/*
 * Names the methods a plugin's advice is woven into: MonitorAgent applies it to methods matching
 * the second matcher, inside types matching the first.
 */
package com.dalrelio.cloud.monitor.core.agent.plugin;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * 拦截点: 哪些类的哪些方法
 */
public interface InterceptPoint {

	ElementMatcher<TypeDescription> buildTypesMatcher();

	ElementMatcher<MethodDescription> buildMethodsMatcher();
}
