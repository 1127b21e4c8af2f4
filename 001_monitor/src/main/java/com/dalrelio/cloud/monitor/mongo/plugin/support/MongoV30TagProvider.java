package com.dalrelio.cloud.monitor.mongo.plugin.support;

import com.mongodb.connection.Cluster;
import com.mongodb.operation.BaseWriteOperation;
import com.mongodb.operation.FindOperation;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.Objects;
import java.util.stream.Collectors;

public class MongoV30TagProvider {

	public static Tags mongoTags(Object cluster, Object operation, Throwable t) {
		if (Objects.isNull(cluster) || Objects.isNull(operation)) {
			return null;
		}
		String op = operation.getClass().getSimpleName();
		op = op.replace("Operation", "").toLowerCase();
		String hosts = "-";
		String collection = "-";
		
		Cluster c = (Cluster) cluster;

		if (Objects.nonNull(c.getDescription()) && Objects.nonNull(c.getDescription().getAll())) {
			hosts = c.getDescription().getAll().stream()
					.filter(serverAddress -> Objects.nonNull(serverAddress.getAddress()))
					.map(serverAddress -> serverAddress.getAddress().getHost() + "-"
							+ serverAddress.getAddress().getPort())
					.collect(Collectors.joining());
		}
		
        if (operation instanceof FindOperation) {
        	collection = ((FindOperation<?>) operation).getNamespace().getFullName();
        }

        if (operation instanceof BaseWriteOperation) {
        	collection = ((BaseWriteOperation) operation).getNamespace().getFullName();
        }
		
		return Tags.of(Tag.of("command", op), Tag.of("resource", hosts), Tag.of("collection", collection), Tag.of("error", Objects.isNull(t) ? "0" : "1"));
	}

}
