/*
 * Runs a RestHighLevelClient against a local stub server on a free port and checks one
 * ci_es_request sample per request. Each sample is tagged with api, index, resource and error. The
 * calls are a bulk over two indices, a get, a search, a count and a failing search; only the last
 * is tagged error 1.
 */
package com.dalrelio.cloud.monitor.es;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;
import com.dalrelio.cloud.monitor.stubs.es.EsStubServer;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collections;

import org.apache.http.HttpHost;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.junit.jupiter.api.Test;

class ElasticsearchJobTest {

	@Test
	void requestsAreTimedWithApiIndexAndResource() throws Exception {
		MeterRegistry registry = AgentTestSupport.startAgent();
		// Port 0 lets the system choose a free port, read back from the server address.
		HttpServer server = EsStubServer.start(0);
		try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(new HttpHost("localhost", server.getAddress().getPort())))) {
			// One bulk touching orders and users; its index tag is expected as both names joined
			// by a pipe.
			BulkRequest bulk = new BulkRequest()
					.add(new IndexRequest("orders").id("1").source(Collections.singletonMap("item", "book")))
					.add(new IndexRequest("users").id("7").source(Collections.singletonMap("name", "ann")));
			assertThat(client.bulk(bulk, RequestOptions.DEFAULT).hasFailures()).isFalse();
			assertThat(client.get(new GetRequest("orders", "1"), RequestOptions.DEFAULT).getSourceAsMap()).containsEntry("item", "book");
			assertThat(client.search(new SearchRequest("orders"), RequestOptions.DEFAULT).getHits().getTotalHits().value).isEqualTo(1);
			assertThat(client.count(new CountRequest("users"), RequestOptions.DEFAULT).getCount()).isEqualTo(1);
			// The search on missing is expected to fail with an error status, which the client
			// raises as ElasticsearchStatusException.
			assertThatThrownBy(() -> client.search(new SearchRequest("missing"), RequestOptions.DEFAULT))
					.isInstanceOf(ElasticsearchStatusException.class);
		} finally {
			// Stopped with no delay, whether or not the assertions inside pass.
			server.stop(0);
		}

		// Resource is the host name localhost, as given to HttpHost.
		assertThat(registry.get("ci_es_request").tags("api", "BULK", "index", "orders|users", "resource", "localhost", "error", "0")
				.timer().count()).isEqualTo(1);
		assertThat(registry.get("ci_es_request").tags("api", "GET", "index", "orders", "error", "0").timer().count()).isEqualTo(1);
		// A search is tagged QUERY rather than SEARCH.
		assertThat(registry.get("ci_es_request").tags("api", "QUERY", "index", "orders", "error", "0").timer().count()).isEqualTo(1);
		assertThat(registry.get("ci_es_request").tags("api", "COUNT", "index", "users", "error", "0").timer().count()).isEqualTo(1);
		assertThat(registry.get("ci_es_request").tags("api", "QUERY", "index", "missing", "error", "1").timer().count()).isEqualTo(1);
	}
}
