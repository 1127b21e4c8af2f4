/*
 * Keeps a process-wide map from each OperationExecutor to the collection full name and Cluster
 * recorded for it. The constructor advices fill it and the tag provider reads it. The Object
 * overload filters by runtime type, so advice can pass raw field values. Each typed overload
 * creates an entry if none exists and then sets one field, so the two advices can fill the same
 * entry in either order.
 */
package com.dalrelio.cloud.monitor.mongo.plugin.support;

import com.mongodb.MongoNamespace;
import com.mongodb.client.internal.OperationExecutor;
import com.mongodb.connection.Cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongoMeta {

	/**
	 * A ConcurrentHashMap shared by advice running on any thread; nothing in this class removes
	 * entries.
	 */
	public static final Map<OperationExecutor, MongoMeta> MONGO_META_MAP = new ConcurrentHashMap<>();

	private String collection;

	private Cluster cluster;

	public static void put(Object executor, Object meta) {

		// Any other executor or meta type, including null, is ignored.
		if (executor instanceof OperationExecutor) {
			if (meta instanceof MongoNamespace) {
				put((OperationExecutor) executor, ((MongoNamespace) meta).getFullName());
			}

			if (meta instanceof Cluster) {
				put((OperationExecutor) executor, (Cluster) meta);
			}
		}
	}

	public static void put(OperationExecutor executor, String collection) {
		// If the cluster advice created the entry first, computeIfPresent still fills in the
		// collection; if this call created it, the setter just writes the same value again.
		MONGO_META_MAP.putIfAbsent(executor, new MongoMeta(collection));
		MONGO_META_MAP.computeIfPresent(executor, (k, v) -> {
			v.setCollection(collection);
			return v;
		});
	}

	public static void put(OperationExecutor executor, Cluster cluster) {
		MONGO_META_MAP.putIfAbsent(executor, new MongoMeta(cluster));
		MONGO_META_MAP.computeIfPresent(executor, (k, v) -> {
			v.setCluster(cluster);
			return v;
		});
	}

	public MongoMeta(String collection) {
		this.collection = collection;
	}

	public MongoMeta(Cluster cluster) {
		this.cluster = cluster;
	}

	/**
	 * Returns null for an executor that no advice has recorded.
	 */
	public static MongoMeta get(OperationExecutor executor) {
		return MONGO_META_MAP.get(executor);
	}

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

}
