/*
 * Against a MySQL test database, with host and port from system properties, checks that prepared
 * statements are timed under ci_mysql_request. Each timer carries resource, command, error and
 * normalised SQL tags. The INSERT's line break and indent should collapse to one space and its
 * literals become ?. A query on a missing table should record error 1.
 */
package com.dalrelio.cloud.monitor.mysql;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class MysqlJobTest {

	@Test
	void preparedStatementsAreTimedWithCommandAndNormalisedSql() throws Exception {
		MeterRegistry registry = AgentTestSupport.startAgent();
		String hostPort = System.getProperty("mysql.host", "127.0.0.1") + ":" + System.getProperty("mysql.port", "3306");
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + hostPort + "/test", "root", "")) {
			// A plain Statement that creates the table; only the prepared statements below are
			// asserted.
			connection.createStatement().execute("CREATE TABLE IF NOT EXISTS monitor_order (id INT, name VARCHAR(20))");
			connection.prepareStatement("INSERT INTO monitor_order (id, name)\n  VALUES (42, 'book')").executeUpdate();
			connection.prepareStatement("SELECT name FROM monitor_order WHERE id = 42").executeQuery();
			assertThatThrownBy(() -> connection.prepareStatement("SELECT * FROM monitor_missing").executeQuery())
					.isInstanceOf(SQLException.class);
		}

		// Resource must equal host:port exactly as built above.
		assertThat(registry.get("ci_mysql_request").tags("resource", hostPort, "cmd", "INSERT", "error", "0",
				"sql", "INSERT INTO monitor_order (id, name) VALUES (?, ?)").timer().count()).isEqualTo(1);
		assertThat(registry.get("ci_mysql_request").tags("cmd", "SELECT", "error", "0",
				"sql", "SELECT name FROM monitor_order WHERE id = ?").timer().count()).isEqualTo(1);
		// Without literals the SQL tag keeps the statement text as written.
		assertThat(registry.get("ci_mysql_request").tags("error", "1", "sql", "SELECT * FROM monitor_missing").timer().count())
				.isEqualTo(1);
	}
}
