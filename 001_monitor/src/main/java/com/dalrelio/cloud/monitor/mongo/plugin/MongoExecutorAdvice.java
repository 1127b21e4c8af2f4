/*
 * Times an intercepted call on an executor object. Entry starts LatencyMonitor, and exit, on a
 * normal return or a throw, stops it as ci_mongo_request with tags that MongoTagsProvider builds
 * from the instance and the first argument.
 */
package com.dalrelio.cloud.monitor.mongo.plugin;

import com.dalrelio.cloud.monitor.core.agent.advice.LatencyMonitor;
import com.dalrelio.cloud.monitor.core.enums.BucketType;
import com.dalrelio.cloud.monitor.core.util.MonitorLogUtils;
import com.dalrelio.cloud.monitor.mongo.plugin.support.MongoTagsProvider;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

public class MongoExecutorAdvice {
	
	@Advice.OnMethodEnter
	public static void enter() {
		LatencyMonitor.getInstance().start();
	}

	/**
	 * STATIC typing passes the instance as a plain Object, so the advice binds to any class;
	 * MongoTagsProvider does the type check.
	 */
	@Advice.OnMethodExit(onThrowable = Throwable.class)
	public static void exit(@Advice.This(typing = Assigner.Typing.STATIC) Object target,
			@Advice.Argument(0) Object operation,
			@Advice.Thrown Throwable t) {
		try {
			LatencyMonitor.getInstance().stop("ci_mongo_request", "ci_mongo_request",
					MongoTagsProvider.mongoTags(target, operation, t), BucketType.MONGO);
		} catch (Throwable e) {
			// Logged and swallowed so that tagging errors stay out of the woven call.
			MonitorLogUtils.getInstance().warn("monitor mongo fail, " + e.getMessage());
		}
	}

}
