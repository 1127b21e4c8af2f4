/*
 * Builds Micrometer tags for the client path where the Cluster is passed in directly. The tags are
 * command (from the operation class name), resource (from the server addresses in the cluster
 * description), collection (from the operation's namespace) and error (0 or 1). MongoTagsProvider
 * also uses the collection helper, with its own fallback.
 */
package com.dalrelio.cloud.monitor.mongo.plugin.support;

import com.mongodb.connection.Cluster;
import com.mongodb.operation.BaseWriteOperation;
import com.mongodb.operation.FindOperation;
import com.mongodb.operation.MixedBulkWriteOperation;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.Objects;
import java.util.stream.Collectors;

public class MongoV30TagProvider {

	public static Tags mongoTags(Object cluster, Object operation, Throwable t) {
		// A null cluster or operation yields null tags, not partial ones.
		if (Objects.isNull(cluster) || Objects.isNull(operation)) {
			return null;
		}
		String op = operation.getClass().getSimpleName();
		op = op.replace("Operation", "").toLowerCase();
		String hosts = "-";
		
		// An unchecked cast: a non-Cluster argument throws here, and MongoClientV30Advice catches
		// and logs it.
		Cluster c = (Cluster) cluster;

		if (Objects.nonNull(c.getDescription()) && Objects.nonNull(c.getDescription().getAll())) {
			// Servers without an address are skipped. Two servers at a:27017 and b:27018 give
			// a-27017,b-27018, and an empty description gives an empty string, not -.
			hosts = c.getDescription().getAll().stream()
					.filter(serverAddress -> Objects.nonNull(serverAddress.getAddress()))
					.map(serverAddress -> serverAddress.getAddress().getHost() + "-"
							+ serverAddress.getAddress().getPort())
					.collect(Collectors.joining(","));
		}
		
		return Tags.of(Tag.of("command", op), Tag.of("resource", hosts), Tag.of("collection", collection(operation, "-")), Tag.of("error", Objects.isNull(t) ? "0" : "1"));
	}

	/**
	 * 操作所带的集合名, 操作不带时取otherwise
	 */
	public static String collection(Object operation, String otherwise) {
        // Each matching branch returns the operation's namespace full name, in database.collection
        // form.
        if (operation instanceof FindOperation) {
        	return ((FindOperation<?>) operation).getNamespace().getFullName();
        }

        if (operation instanceof MixedBulkWriteOperation) {
        	return ((MixedBulkWriteOperation) operation).getNamespace().getFullName();
        }

        if (operation instanceof BaseWriteOperation) {
        	return ((BaseWriteOperation) operation).getNamespace().getFullName();
        }
		// Any other operation type, including null, falls back to the caller's default.
		return otherwise;
	}

}
