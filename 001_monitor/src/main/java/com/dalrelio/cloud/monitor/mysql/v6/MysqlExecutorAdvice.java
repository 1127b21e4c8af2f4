/*
 * Byte Buddy advice for the com.mysql.cj statement classes that records each matched call as the
 * ci_mysql_request latency metric. enter starts a LatencyMonitor timing. exit, through a
 * JdbcConnection, builds tags for the server resource id, the SQL type and text from
 * getNonRewrittenSql, and an error flag. It reports any thrown exception to BaseTrace, then closes
 * the timing with stop.
 */
package com.dalrelio.cloud.monitor.mysql.v6;

import com.dalrelio.cloud.monitor.core.agent.advice.LatencyMonitor;
import com.dalrelio.cloud.monitor.core.client.BaseTrace;
import com.dalrelio.cloud.monitor.core.enums.BucketType;
import com.dalrelio.cloud.monitor.core.util.MonitorLogUtils;
import com.dalrelio.cloud.monitor.core.util.ResourceIdManager;
import com.dalrelio.cloud.monitor.core.util.TagReplaceUtil;
import com.mysql.cj.api.jdbc.JdbcConnection;
import com.mysql.cj.jdbc.PreparedStatement;

import io.micrometer.core.instrument.Tags;

import java.util.Objects;

import net.bytebuddy.asm.Advice;

import org.apache.commons.lang3.tuple.Pair;

public class MysqlExecutorAdvice {
	
    @Advice.OnMethodEnter
    public static void enter() {
        LatencyMonitor.getInstance().start();
    }
    
    /**
     * This runs after both a normal return and a throw; t is null only on a normal return.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class)
	public static void exit(@Advice.This Object target, @Advice.Thrown Throwable t) {
		try {
			PreparedStatement statement = (PreparedStatement) target;
			JdbcConnection connection = (JdbcConnection) statement.getConnection();
			
	        // "db1:3306" splits into ["db1", "3306"]; without a colon hostPort[1] throws, the
	        // catch logs it, and stop is not reached.
	        String[] hostPort = connection.getHostPortPair().split(":");
	        Tags tags = Tags.of("resource", ResourceIdManager.mysqlResourceId(Pair.of(hostPort[0], hostPort[1])));
			
			String sql = statement.getNonRewrittenSql();
			Pair<String, String> typeAndSql = TagReplaceUtil.handleSql(sql);
			tags = tags.and("cmd", typeAndSql.getLeft());
			tags = tags.and("sql", typeAndSql.getRight());
			tags = tags.and("error", Objects.nonNull(t) ? "1" : "0");
			if(Objects.nonNull(t)) {
				BaseTrace.mysqlError(t);
			}
			
			LatencyMonitor.getInstance().stop("ci_mysql_request", "Sql latency in seconds.", tags, BucketType.MYSQL);
		} catch (final Throwable e) {
			MonitorLogUtils.getInstance().warn("monitor mysql fail, ", e);
		}
	}
    
}
