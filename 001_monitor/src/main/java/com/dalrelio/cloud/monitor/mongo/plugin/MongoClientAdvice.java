/*
 * Exit advice that reads the instance's cluster and operationExecutor fields and records the
 * cluster against that executor in MongoMeta.
 */
package com.dalrelio.cloud.monitor.mongo.plugin;

import com.dalrelio.cloud.monitor.mongo.plugin.support.MongoMeta;

import net.bytebuddy.asm.Advice;

public class MongoClientAdvice {
	
	@Advice.OnMethodExit
	public static void exit(@Advice.FieldValue("cluster") Object cluster, @Advice.FieldValue("operationExecutor") Object operationExecutor) {
		MongoMeta.put(operationExecutor, cluster);
	}

}
