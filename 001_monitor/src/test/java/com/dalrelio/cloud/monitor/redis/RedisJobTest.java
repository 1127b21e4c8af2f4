/*
 * Checks ci_redis_request timers for Jedis, Lettuce sync commands and a Spring Data Lettuce
 * pipeline against one Redis server from system properties. Each client runs SET, GET and an INCR
 * that fails on the non-numeric value v. Tests compare counts before and after, since the agent
 * and registry are shared across the class and may already hold samples. A Spring pipeline of two
 * commands should be recorded as one PIPELINE sample.
 */
package com.dalrelio.cloud.monitor.redis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

class RedisJobTest {

	static final String HOST = System.getProperty("redis.host", "127.0.0.1");
	static final int PORT = Integer.getInteger("redis.port", 6379);

	/**
	 * Shared by all tests; assigned once in startAgent.
	 */
	static MeterRegistry registry;

	@BeforeAll
	static void startAgent() {
		registry = AgentTestSupport.startAgent();
	}

	/**
	 * A timer not yet registered counts as 0, so the first test sees zeros as its baseline.
	 */
	double commands(String resource, String cmd, String error) {
		Timer timer = registry.find("ci_redis_request").tags("resource", resource, "cmd", cmd, "error", error).timer();
		return null == timer ? 0 : timer.count();
	}

	/** the commands' counts of SET, GET and a failed INCR */
	double[] counts(String resource) {
		// Order matters: assertOneMore subtracts these three entries position by position.
		return new double[] { commands(resource, "SET", "0"), commands(resource, "GET", "0"), commands(resource, "INCR", "1") };
	}

	/**
	 * Expects exactly one more SET, one more GET and one more failed INCR than before.
	 */
	void assertOneMore(String resource, double[] before) {
		double[] after = counts(resource);
		assertThat(new double[] { after[0] - before[0], after[1] - before[1], after[2] - before[2] }).containsExactly(1, 1, 1);
	}

	@Test
	void jedisCommandsAreTimedUntilTheirReply() throws Exception {
		// Jedis series are keyed by the resolved IP address, while the Lettuce tests use HOST as
		// given.
		String resource = InetAddress.getByName(HOST).getHostAddress();
		double[] before = counts(resource);
		try (Jedis jedis = new Jedis(HOST, PORT)) {
			jedis.set("monitor:jedis", "v");
			assertThat(jedis.get("monitor:jedis")).isEqualTo("v");
			// INCR on the string v fails, as it is not an integer.
			assertThatThrownBy(() -> jedis.incr("monitor:jedis")).isInstanceOf(JedisDataException.class);
		}
		assertOneMore(resource, before);
	}

	@Test
	void lettuceSyncCommandsAreTimedWithTheConnectionsResource() {
		double[] before = counts(HOST);
		RedisClient client = RedisClient.create("redis://" + HOST + ":" + PORT);
		try (StatefulRedisConnection<String, String> connection = client.connect()) {
			RedisCommands<String, String> commands = connection.sync();
			commands.set("monitor:lettuce", "v");
			assertThat(commands.get("monitor:lettuce")).isEqualTo("v");
			assertThatThrownBy(() -> commands.incr("monitor:lettuce")).isInstanceOf(RedisCommandExecutionException.class);
		} finally {
			client.shutdown();
		}
		assertOneMore(HOST, before);
	}

	@Test
	void springDataPipelineIsTimedAsOneCommand() {
		LettuceConnectionFactory factory = new LettuceConnectionFactory(new RedisStandaloneConfiguration(HOST, PORT));
		factory.afterPropertiesSet();
		try (RedisConnection connection = factory.getConnection()) {
			connection.openPipeline();
			connection.set("monitor:pipeline".getBytes(), "v".getBytes());
			connection.get("monitor:pipeline".getBytes());
			// closePipeline returns both replies, while the timer should count the pipeline once.
			assertThat(connection.closePipeline()).hasSize(2);
		} finally {
			factory.destroy();
		}
		// An absolute check, relying on no earlier PIPELINE sample with these tags in this class.
		assertThat(commands(HOST, "PIPELINE", "0")).isEqualTo(1);
	}
}
