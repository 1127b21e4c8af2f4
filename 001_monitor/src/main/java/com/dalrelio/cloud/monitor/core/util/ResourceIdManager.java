/*
 * Builds the resource tag value for each kind of backend; most of them return the host as given.
 */
package com.dalrelio.cloud.monitor.core.util;

import com.dalrelio.cloud.monitor.core.enums.RedisType;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 各类资源的resource标签值
 */
public class ResourceIdManager {

	public static String mysqlResourceId(Pair<String, String> hostPort) {
		// ("db1", "3306") gives "db1:3306"; a null part appears as "null".
		return hostPort.getLeft() + ":" + hostPort.getRight();
	}

	public static String esResourceId(String host) {
		return host;
	}

	public static String rabbitResourceId(String host) {
		return host;
	}

	/**
	 * The Redis type is not used.
	 */
	public static String resourceId(RedisType type, String host) {
		return host;
	}

	/**
	 * 消费者拿不到broker地址, 与生产者的兜底值一致
	 */
	public static String kafkaResourceId() {
		return "-";
	}
}
