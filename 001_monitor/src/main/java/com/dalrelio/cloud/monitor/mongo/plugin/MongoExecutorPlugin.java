/*
 * Plugs Mongo timing into the agent: it advises every execute method of the driver's delegate
 * operation executor. It is active only where the driver's Cluster class is visible to the same
 * class loader.
 */
package com.dalrelio.cloud.monitor.mongo.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class MongoExecutorPlugin implements IPlugin {

	/**
	 * Binary name with "$", which is the form ByteBuddy's named matcher compares against for a
	 * nested class.
	 */
	private static final String MONGO_EXECUTOR_ENHANCE_CLASS = "com.mongodb.client.internal.MongoClientDelegate$DelegateOperationExecutor";

	@Override
	public String name() {
		return MongoExecutorPlugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] {
				new InterceptPoint() {
					@Override
					public ElementMatcher<TypeDescription> buildTypesMatcher() {
						return ElementMatchers.named(MONGO_EXECUTOR_ENHANCE_CLASS);
					}

					@Override
					public ElementMatcher<MethodDescription> buildMethodsMatcher() {
						// Matches every overload named execute, whatever its parameters.
						return ElementMatchers.named("execute");
					}
				} };
	}

	@Override
	public Class<?> adviceClass() {
		return MongoExecutorAdvice.class;
	}

	@Override
	public String[] witnessClasses() {
		// MonitorAgent turns this name into a resource path and matches the type only when that
		// resource is found.
		return new String[] { "com.mongodb.connection.Cluster" };
	}

	@Override
	public String toString() {
		return name();
	}
}
