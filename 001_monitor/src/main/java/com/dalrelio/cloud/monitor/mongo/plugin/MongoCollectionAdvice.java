/*
 * Exit advice for a constructor that reads the namespace and executor fields and stores the
 * namespace's full name for that executor in MongoMeta.
 */
package com.dalrelio.cloud.monitor.mongo.plugin;

import com.dalrelio.cloud.monitor.mongo.plugin.support.MongoMeta;

import net.bytebuddy.asm.Advice;

public class MongoCollectionAdvice {
	
	@Advice.OnMethodExit
	public static void exit(@Advice.FieldValue("namespace") Object mongoNamespace, @Advice.FieldValue("executor") Object executor) {
		MongoMeta.put(executor, mongoNamespace);
	}

}
