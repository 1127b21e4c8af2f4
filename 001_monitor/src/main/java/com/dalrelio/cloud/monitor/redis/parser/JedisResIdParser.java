/*
 * Maps a Jedis connection object to a resource id. It resolves the connection's host to an IP
 * address and looks that address up in ResourceIdManager, trying cluster, then sentinel, then
 * single-node registrations. Any failure yields the literal "unknown" rather than null or an
 * exception.
 */
package com.dalrelio.cloud.monitor.redis.parser;

import com.dalrelio.cloud.monitor.core.enums.RedisType;
import com.dalrelio.cloud.monitor.core.util.ResourceIdManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Connection;

/**
 * Jedis连接和地址相关的解析器
 *
 */
public class JedisResIdParser {

    public static String parseResIdFromConn(Object conn) {
        if (conn == null) {
            return "unknown";
        }
        String host = extractRemoteIPFromConnHandle(conn);
        if (host == null) {
            return "unknown";
        }
        // A blank result falls through to the next type. For example, a host registered only as
        // single gets two blank lookups, cluster and sentinel, before the single lookup matches.
        String rsId = ResourceIdManager.resourceId(RedisType.CLUSTER, host);
        if (StringUtils.isBlank(rsId)) {
            rsId = ResourceIdManager.resourceId(RedisType.SENTINEL, host);
            if (StringUtils.isBlank(rsId)) {
                rsId = ResourceIdManager.resourceId(RedisType.SINGLE, host);
            }
        }
        // Only null is replaced here, so a blank string from the single lookup is returned
        // unchanged.
        rsId = rsId == null ? "unknown" : rsId;
        return rsId;
    }

    /**
     * Returns null for objects that are not a Jedis Connection, or on any Throwable. When the host
     * name cannot be resolved, the raw host string is returned instead of an IP.
     */
    private static String extractRemoteIPFromConnHandle(Object conn) {
        try {
            if (!(conn instanceof Connection)) {
                return null;
            }
            Connection cnn = (Connection) conn;
            InetAddress address = null;
            try {
                address = InetAddress.getByName(cnn.getHost());
            } catch (UnknownHostException e) {
                return cnn.getHost();
            }
            return address.getHostAddress();
        } catch (Throwable e) {
            return null;
        }
    }
}
