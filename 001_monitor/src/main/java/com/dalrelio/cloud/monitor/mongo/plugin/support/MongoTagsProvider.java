/*
 * Builds Micrometer tags for an operation run through an OperationExecutor, using the MongoMeta
 * entry recorded for that executor. The tags are command (from the operation's class name),
 * resource (from the cluster's configured hosts), collection (from the operation, else the
 * recorded name) and error (0 or 1).
 */
package com.dalrelio.cloud.monitor.mongo.plugin.support;

import com.mongodb.client.internal.OperationExecutor;
import com.mongodb.connection.Cluster;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.Objects;
import java.util.stream.Collectors;

public class MongoTagsProvider {

	public static Tags mongoTags(Object target, Object operation, Throwable t) {
		if (Objects.isNull(target) || Objects.isNull(operation)) {
			return null;
		}

		if (target instanceof OperationExecutor) {
			String op = operation.getClass().getSimpleName();
			// For example, FindOperation becomes find; every occurrence of Operation is removed
			// before the name is lowercased.
			op = op.replace("Operation", "").toLowerCase();
			// Stays - when the meta, cluster, settings or host list is missing.
			String hosts = "-";

			MongoMeta meta = MongoMeta.get((OperationExecutor) target);
			Cluster cluster = Objects.nonNull(meta) ? meta.getCluster() : null;
			if (Objects.nonNull(cluster) && Objects.nonNull(cluster.getSettings())
					&& Objects.nonNull(cluster.getSettings().getHosts())) {
				hosts = cluster.getSettings().getHosts().stream()
						.map(serverAddress -> serverAddress.getHost() + "-" + serverAddress.getPort())
						.collect(Collectors.joining(","));
			}

			// The operation's own namespace wins; the recorded collection is used only when the
			// operation has none, and - when neither exists.
			return Tags.of(Tag.of("command", op), Tag.of("resource", hosts),
					Tag.of("collection", MongoV30TagProvider.collection(operation,
							Objects.nonNull(meta) && Objects.nonNull(meta.getCollection()) ? meta.getCollection()
									: "-")),
					Tag.of("error", Objects.isNull(t) ? "0" : "1"));
		}

		// A target that is not an OperationExecutor gets null, the same as null input.
		return null;
	}

}
