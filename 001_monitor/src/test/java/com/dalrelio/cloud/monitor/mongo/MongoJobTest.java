/*
 * Runs the legacy MongoClient against an in-memory MongoServer and checks ci_mongo_request timers.
 * They are tagged with command, database-qualified collection, resource and error. Inserts are
 * tagged mixedbulkwrite and reads find, and a duplicate _id insert is tagged error 1. The users
 * insert gets its own series apart from orders.
 */
package com.dalrelio.cloud.monitor.mongo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;
import com.mongodb.MongoClient;
import com.mongodb.MongoWriteException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.micrometer.core.instrument.MeterRegistry;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class MongoJobTest {

	@Test
	void operationsAreTimedWithCommandServerAndTheirOwnCollection() {
		MeterRegistry registry = AgentTestSupport.startAgent();
		MongoServer server = new MongoServer(new MemoryBackend());
		// bind opens the server on a local address, which the client uses and the resource tag is
		// built from.
		ServerAddress address = new ServerAddress(server.bind());
		MongoClient client = new MongoClient(address);
		try {
			MongoCollection<Document> orders = client.getDatabase("shop").getCollection("orders");
			MongoCollection<Document> users = client.getDatabase("shop").getCollection("users");
			orders.insertOne(new Document("_id", 1));
			assertThat(orders.find().first()).containsEntry("_id", 1);
			// Reusing _id 1 breaks the unique _id index and fails with MongoWriteException.
			assertThatThrownBy(() -> orders.insertOne(new Document("_id", 1))).isInstanceOf(MongoWriteException.class);
			users.insertOne(new Document("_id", 1));
		} finally {
			// Closed in finally, so the server shuts down even if an assertion fails.
			client.close();
			server.shutdown();
		}

		String resource = address.getHost() + "-" + address.getPort();
		assertThat(registry.get("ci_mongo_request").tags("command", "mixedbulkwrite", "collection", "shop.orders", "resource", resource,
				"error", "0").timer().count()).isEqualTo(1);
		assertThat(registry.get("ci_mongo_request").tags("command", "find", "collection", "shop.orders", "error", "0").timer().count())
				.isEqualTo(1);
		assertThat(registry.get("ci_mongo_request").tags("command", "mixedbulkwrite", "collection", "shop.orders", "error", "1").timer().count())
				.isEqualTo(1);
		assertThat(registry.get("ci_mongo_request").tags("command", "mixedbulkwrite", "collection", "shop.users", "error", "0").timer().count())
				.isEqualTo(1);
	}
}
