/*
 * Maps connection objects to resource id strings, either from an earlier registration or, for
 * cluster connections, from the cluster topology. Registrations are weakly keyed, so a collected
 * connection drops its entry.
 */
package com.dalrelio.cloud.monitor.redis.support;

import com.dalrelio.cloud.monitor.core.enums.RedisType;
import com.dalrelio.cloud.monitor.core.util.ResourceIdManager;

import io.lettuce.core.RedisURI;
import io.lettuce.core.cluster.StatefulRedisClusterConnectionImpl;
import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

/**
 * Connection Registry mapping for connection-> redis url
 *
 */
public class LettuceConnRegistry {
    /**
     * Weak keys let connections be garbage-collected without unregistering; the synchronized
     * wrapper makes each single call atomic across threads.
     */
    private final static Map<Object, String> conn2RescId = Collections.synchronizedMap(new WeakHashMap<>(128));

    public static void registerConn(Object conn, String resId) {
        // The first registration for a connection wins; later calls with a different id leave it
        // unchanged.
        conn2RescId.putIfAbsent(conn, resId);
    }

    public static String getConnResId(Object conn) {
        // Cluster connections skip the map and build the id from the host of the first partition's
        // URI; an empty partition list gives "unknown".
        if (conn instanceof StatefulRedisClusterConnectionImpl) {
            StatefulRedisClusterConnectionImpl rcc = (StatefulRedisClusterConnectionImpl) conn;
            Partitions partitions = rcc.getPartitions();
            Optional<RedisURI> uri = partitions.getPartitions().stream().
                    map(RedisClusterNode::getUri).findFirst();
            return uri.isPresent() ?
                    ResourceIdManager.resourceId(RedisType.CLUSTER, uri.get().getHost()) : "unknown";
        }


        return conn2RescId.getOrDefault(conn, "unknown");

    }
}
