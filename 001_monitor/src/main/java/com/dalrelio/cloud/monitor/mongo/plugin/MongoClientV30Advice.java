/*
 * Times each intercepted call. Entry starts LatencyMonitor, and exit, which runs on a normal
 * return or a throw, stops it as ci_mongo_request with tags built from the instance's cluster
 * field and the first argument.
 */
package com.dalrelio.cloud.monitor.mongo.plugin;

import com.dalrelio.cloud.monitor.core.agent.advice.LatencyMonitor;
import com.dalrelio.cloud.monitor.core.enums.BucketType;
import com.dalrelio.cloud.monitor.core.util.MonitorLogUtils;
import com.dalrelio.cloud.monitor.mongo.plugin.support.MongoV30TagProvider;

import net.bytebuddy.asm.Advice;

/**
 * @description Mongo客户端v3.0的Advice.
 */
public class MongoClientV30Advice {
	
	@Advice.OnMethodEnter
	public static void enter() {
		LatencyMonitor.getInstance().start();
	}

	@Advice.OnMethodExit(onThrowable = Throwable.class)
	public static void exit(@Advice.FieldValue("cluster") Object cluster,
			@Advice.Argument(0) Object operation,
			@Advice.Thrown Throwable t) {
		try {
			LatencyMonitor.getInstance().stop("ci_mongo_request", "ci_mongo_request",
					MongoV30TagProvider.mongoTags(cluster, operation, t), BucketType.MONGO);
		} catch (Throwable e) {
			// Tagging or recording errors are logged and swallowed here, so they do not propagate
			// out of the woven method.
			MonitorLogUtils.getInstance().warn("monitor mongo fail, " + e.getMessage());
		}
	}
	
}
