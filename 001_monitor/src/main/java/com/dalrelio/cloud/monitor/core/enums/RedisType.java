/*
 * Three Redis deployment topologies, with no fields or behaviour attached.
 */
package com.dalrelio.cloud.monitor.core.enums;

public enum RedisType {

	CLUSTER, SENTINEL, SINGLE
}
