/*
 * Declares an IPlugin that weaves MongoClientV30Advice into every method named execute on
 * com.mongodb.Mongo, timing each operation on that client class. Its witness is
 * WriteCommandProtocol rather than the Cluster witness used by the constructor plugins. name and
 * toString both return the simple class name.
 */
package com.dalrelio.cloud.monitor.mongo.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * @description Mongo客户端v3.0的插件.
 */
public class MongoClientV30Plugin implements IPlugin {

	private static final String WITNESS_CLASS = "com.mongodb.connection.WriteCommandProtocol";
	private static final String ENHANCE_CLASS = "com.mongodb.Mongo";

	@Override
	public String name() {
		return MongoClientV30Plugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] { 
				new InterceptPoint() {
					@Override
					public ElementMatcher<TypeDescription> buildTypesMatcher() {
						return ElementMatchers.named(ENHANCE_CLASS);
					}

					@Override
					public ElementMatcher<MethodDescription> buildMethodsMatcher() {
						// Matching is by name alone, so every overload of execute is woven; the
						// advice treats argument 0 as the operation.
						return ElementMatchers.named("execute");
					}
				} };
	}

	@Override
	public Class<?> adviceClass() {
		return MongoClientV30Advice.class;
	}

	@Override
	public String[] witnessClasses() {
		return new String[] { WITNESS_CLASS };
	}
	
	@Override
	public String toString() {
		return name();
	}

}
