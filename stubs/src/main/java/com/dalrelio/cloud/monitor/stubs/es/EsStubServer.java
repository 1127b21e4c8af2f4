/*
 * Routes each request on its path parts and HTTP method to in-memory handlers, and writes every
 * answer as JSON with the product header; any exception becomes a 400 parse_exception.
 */
package com.dalrelio.cloud.monitor.stubs.es;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for an Elasticsearch server, for the tests: a small HTTP server on the JDK's com.sun.net.httpserver that
 * keeps documents in memory per index and answers, in the shapes the 7.17 and 6.x REST clients parse: GET / (with the
 * X-Elastic-Product header), index, create, get, update and delete of one document (typed 6.x paths too), _bulk,
 * _search and _count (all the index's documents, the query is not evaluated), _mget and _msearch. A missing document
 * or index answers 404 as Elasticsearch does. Run it by itself with a port argument.
 */
public class EsStubServer {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final Map<String, Map<String, Doc>> indices = new ConcurrentHashMap<>();

	/**
	 * One counter for all indices, whereas Elasticsearch numbers operations per shard;
	 * _primary_term is likewise fixed at 1.
	 */
	private final AtomicLong seqNo = new AtomicLong();

	static class Doc {
		JsonNode source;
		long version;
		long seqNo;
	}

	static class Answer {
		final int status;
		final JsonNode body;

		Answer(int status, JsonNode body) {
			this.status = status;
			this.body = body;
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
		System.out.println("Elasticsearch stand-in listening on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		EsStubServer stub = new EsStubServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					String.valueOf(exchange.getRequestURI().getQuery()), read(exchange.getRequestBody()));
		} catch (Exception e) {
			answer = error(400, "parse_exception", String.valueOf(e.getMessage()), null);
		}
		byte[] body = JSON.writeValueAsBytes(answer.body);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(answer.status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private Answer route(String method, String path, String query, String body) throws IOException {
		List<String> parts = new ArrayList<>();
		for (String part : path.split("/")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		if (parts.isEmpty()) {
			return new Answer(200, info());
		}
		String last = parts.get(parts.size() - 1);
		String index = parts.get(0).startsWith("_") ? null : parts.get(0);
		boolean totalAsInt = query.contains("rest_total_hits_as_int=true");
		switch (last) {
		case "_bulk":
			return bulk(index, body);
		case "_search":
			return search(index, totalAsInt);
		case "_count":
			return count(index);
		case "_mget":
			return mget(index, JSON.readTree(body));
		case "_msearch":
			return msearch(index, body, totalAsInt);
		default:
		}
		if (parts.size() == 1) {
			// A one-part path never creates an index here: Elasticsearch creates it on PUT /index,
			// while this answers 404 for an unknown index.
			return indices.containsKey(index) ? new Answer(200, JSON.createObjectNode()) : missingIndex(index);
		}
		// 7.x: /index/_doc/id, /index/_create/id, /index/_update/id; 6.x: /index/type/id, /index/type/id/_create, /index/type/id/_update
		String action = parts.size() == 4 ? parts.get(3) : parts.get(1).startsWith("_") && !"_doc".equals(parts.get(1)) ? parts.get(1) : "_doc";
		String id = parts.size() >= 3 ? parts.get(2) : null;
		if ("_create".equals(action)) {
			return write(index, id, JSON.readTree(body), true);
		}
		if ("_update".equals(action)) {
			return update(index, id, JSON.readTree(body));
		}
		switch (method) {
		case "GET":
		case "HEAD":
			return get(index, id);
		case "DELETE":
			return delete(index, id);
		default:
			return write(index, null == id ? UUID.randomUUID().toString() : id, JSON.readTree(body), false);
		}
	}

	private ObjectNode info() {
		ObjectNode info = JSON.createObjectNode().put("name", "es-stub").put("cluster_name", "es-stub").put("cluster_uuid", "es-stub");
		info.putObject("version").put("number", "7.17.15").put("build_flavor", "default").put("build_type", "tar")
				.put("build_hash", "stub").put("build_date", "2023-11-10T22:03:46.987399016Z").put("build_snapshot", false)
				.put("lucene_version", "8.11.1").put("minimum_wire_compatibility_version", "6.8.0")
				.put("minimum_index_compatibility_version", "6.0.0-beta1");
		return info.put("tagline", "You Know, for Search");
	}

	private ObjectNode docMeta(String index, String id, Doc doc) {
		ObjectNode meta = JSON.createObjectNode().put("_index", index).put("_type", "_doc").put("_id", id);
		if (null != doc) {
			meta.put("_version", doc.version).put("_seq_no", doc.seqNo).put("_primary_term", 1);
		}
		return meta;
	}

	private ObjectNode writeResult(String index, String id, Doc doc, String result) {
		ObjectNode answer = docMeta(index, id, doc).put("result", result);
		answer.putObject("_shards").put("total", 1).put("successful", 1).put("failed", 0);
		return answer;
	}

	private Answer write(String index, String id, JsonNode source, boolean createOnly) {
		Map<String, Doc> docs = indices.computeIfAbsent(index, i -> new ConcurrentHashMap<>());
		Doc doc = docs.get(id);
		if (null != doc && createOnly) {
			return error(409, "version_conflict_engine_exception", "[" + id + "]: version conflict, document already exists", index);
		}
		boolean created = null == doc;
		if (created) {
			doc = new Doc();
			docs.put(id, doc);
		}
		doc.source = source;
		doc.version++;
		doc.seqNo = seqNo.getAndIncrement();
		return new Answer(created ? 201 : 200, writeResult(index, id, doc, created ? "created" : "updated"));
	}

	private Answer update(String index, String id, JsonNode body) {
		Doc doc = indices.containsKey(index) ? indices.get(index).get(id) : null;
		if (null == doc) {
			return error(404, "document_missing_exception", "[_doc][" + id + "]: document missing", index);
		}
		((ObjectNode) doc.source).setAll((ObjectNode) body.path("doc"));
		doc.version++;
		doc.seqNo = seqNo.getAndIncrement();
		return new Answer(200, writeResult(index, id, doc, "updated"));
	}

	private Answer get(String index, String id) {
		if (!indices.containsKey(index)) {
			return missingIndex(index);
		}
		Doc doc = indices.get(index).get(id);
		return new Answer(null == doc ? 404 : 200, found(index, id, doc));
	}

	private ObjectNode found(String index, String id, Doc doc) {
		ObjectNode answer = docMeta(index, id, doc).put("found", null != doc);
		if (null != doc) {
			answer.set("_source", doc.source);
		}
		return answer;
	}

	private Answer delete(String index, String id) {
		if (!indices.containsKey(index)) {
			return missingIndex(index);
		}
		Doc doc = indices.get(index).remove(id);
		return new Answer(null == doc ? 404 : 200, writeResult(index, id, doc, null == doc ? "not_found" : "deleted"));
	}

	private Answer bulk(String defaultIndex, String body) throws IOException {
		ObjectNode answer = JSON.createObjectNode().put("took", 1).put("errors", false);
		ArrayNode items = answer.putArray("items");
		String[] lines = body.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().isEmpty()) {
				continue;
			}
			Map.Entry<String, JsonNode> action = JSON.readTree(lines[i]).fields().next();
			String index = action.getValue().path("_index").asText(defaultIndex);
			String id = action.getValue().path("_id").asText(UUID.randomUUID().toString());
			Answer result;
			switch (action.getKey()) {
			case "delete":
				result = delete(index, id);
				break;
			case "update":
				result = update(index, id, JSON.readTree(lines[++i]));
				break;
			default:
				result = write(index, id, JSON.readTree(lines[++i]), "create".equals(action.getKey()));
			}
			if (result.status >= 400) {
				answer.put("errors", true);
			}
			ObjectNode item = result.body.has("error") ? docMeta(index, id, null).set("error", result.body.get("error")) : (ObjectNode) result.body;
			items.addObject().set(action.getKey(), item.put("status", result.status));
		}
		return new Answer(200, answer);
	}

	private List<String> names(String index) {
		return null == index || "_all".equals(index) ? new ArrayList<>(indices.keySet()) : Arrays.asList(index.split(","));
	}

	private Answer search(String index, boolean totalAsInt) {
		Map<String, Map<String, Doc>> hitsByIndex = new LinkedHashMap<>();
		for (String name : names(index)) {
			if (!indices.containsKey(name)) {
				return missingIndex(name);
			}
			hitsByIndex.put(name, indices.get(name));
		}
		ObjectNode answer = JSON.createObjectNode().put("took", 1).put("timed_out", false);
		answer.putObject("_shards").put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
		ObjectNode hits = answer.putObject("hits");
		ArrayNode hitList = JSON.createArrayNode();
		for (Map.Entry<String, Map<String, Doc>> docs : hitsByIndex.entrySet()) {
			for (Map.Entry<String, Doc> doc : docs.getValue().entrySet()) {
				// Every document of each named index is returned, ignoring size and from, whereas
				// Elasticsearch returns 10 hits by default.
				ObjectNode hit = hitList.addObject().put("_index", docs.getKey()).put("_type", "_doc").put("_id", doc.getKey()).put("_score", 1.0);
				hit.set("_source", doc.getValue().source);
			}
		}
		if (totalAsInt) {
			hits.put("total", hitList.size());
		} else {
			hits.putObject("total").put("value", hitList.size()).put("relation", "eq");
		}
		hits.put("max_score", 1.0).set("hits", hitList);
		return new Answer(200, answer);
	}

	private Answer count(String index) {
		long count = 0;
		for (String name : names(index)) {
			if (!indices.containsKey(name)) {
				return missingIndex(name);
			}
			count += indices.get(name).size();
		}
		ObjectNode answer = JSON.createObjectNode().put("count", count);
		answer.putObject("_shards").put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
		return new Answer(200, answer);
	}

	private Answer mget(String defaultIndex, JsonNode body) {
		ObjectNode answer = JSON.createObjectNode();
		ArrayNode docs = answer.putArray("docs");
		for (JsonNode item : body.has("ids") ? body.get("ids") : body.path("docs")) {
			String index = item.isObject() ? item.path("_index").asText(defaultIndex) : defaultIndex;
			String id = item.isObject() ? item.path("_id").asText() : item.asText();
			Answer got = get(index, id);
			docs.add(got.body.has("error") ? docMeta(index, id, null).set("error", got.body.get("error")) : got.body);
		}
		return new Answer(200, answer);
	}

	private Answer msearch(String defaultIndex, String body, boolean totalAsInt) throws IOException {
		ObjectNode answer = JSON.createObjectNode().put("took", 1);
		ArrayNode responses = answer.putArray("responses");
		String[] lines = body.split("\n");
		for (int i = 0; i + 1 < lines.length; i += 2) {
			JsonNode header = JSON.readTree(lines[i]);
			JsonNode index = header.path("index");
			Answer result = search(index.isArray() ? String.join(",", JSON.convertValue(index, String[].class)) : index.asText(defaultIndex), totalAsInt);
			responses.add(((ObjectNode) result.body).put("status", result.status));
		}
		return new Answer(200, answer);
	}

	private Answer missingIndex(String index) {
		return error(404, "index_not_found_exception", "no such index [" + index + "]", index);
	}

	private Answer error(int status, String type, String reason, String index) {
		ObjectNode answer = JSON.createObjectNode();
		ObjectNode error = answer.putObject("error");
		ObjectNode cause = error.putArray("root_cause").addObject().put("type", type).put("reason", reason);
		error.put("type", type).put("reason", reason);
		if (null != index) {
			cause.put("index", index);
			error.put("index", index);
		}
		return new Answer(status, answer.put("status", status));
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
