/*
 * Declares an IPlugin that weaves MongoCollectionAdvice into every MongoCollectionImpl
 * constructor, so each collection's namespace is stored against the executor it holds. Together
 * with MongoClientPlugin, this fills both fields of a MongoMeta entry, which MongoTagsProvider
 * later reads when tagging.
 */
package com.dalrelio.cloud.monitor.mongo.plugin;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class MongoCollectionPlugin implements IPlugin {

	private static final String MONGO_COLLECTION_ENHANCE_CLASS = "com.mongodb.client.internal.MongoCollectionImpl";

	@Override
	public String name() {
		return MongoCollectionPlugin.class.getSimpleName();
	}

	@Override
	public InterceptPoint[] buildInterceptPoint() {
		return new InterceptPoint[] { 
				// 构造函数
				new InterceptPoint() {
					@Override
					public ElementMatcher<TypeDescription> buildTypesMatcher() {
						return ElementMatchers.named(MONGO_COLLECTION_ENHANCE_CLASS);
					}

					@Override
					public ElementMatcher<MethodDescription> buildMethodsMatcher() {
						// Constructors only, so the exit advice sees the namespace and executor
						// fields after they are assigned.
						return ElementMatchers.isConstructor();
					}
				} };
	}

	@Override
	public Class<?> adviceClass() {
		return MongoCollectionAdvice.class;
	}

	@Override
	public String[] witnessClasses() {
		// Same witness class as MongoClientPlugin.
		return new String[] { "com.mongodb.connection.Cluster" };
	}
	
	/**
	 * 插件展示的名称
	 *
	 * @return 插件名称
	 */
	@Override
	public String toString() {
		return name();
	}
}
