/*
 * Derives a resource id from Lettuce RedisURI data. Cluster clients are looked up by the host of
 * their first initial URI. Standalone clients are looked up first by sentinel master id, then by
 * host as a single node. A null result becomes "unknown".
 */
package com.dalrelio.cloud.monitor.redis.parser;

import com.dalrelio.cloud.monitor.core.enums.RedisType;
import com.dalrelio.cloud.monitor.core.util.ResourceIdManager;

import io.lettuce.core.RedisURI;

import org.apache.commons.lang3.StringUtils;

/**
 * Lettuce连接和地址相关的解析器
 *
 */
public class LettuceResIdParser {

    public static String parseResIdFromConn(Iterable<RedisURI> initialUris) {
        if (initialUris == null) {
            return "unknown";
        }
        // Only the first URI from the iterable is consulted; the other seed URIs are not examined.
        String rsId = ResourceIdManager.resourceId(RedisType.CLUSTER, extractRemoteIPFromConnHandle(RedisType.CLUSTER,initialUris.iterator().next()));
        rsId = rsId == null ? "unknown" : rsId;
        return rsId;
    }

    public static String parseResIdFromConn(RedisURI redisURI) {
        if (redisURI == null) {
            return "unknown";
        }
        String rsId = ResourceIdManager.resourceId(RedisType.SENTINEL,extractRemoteIPFromConnHandle(RedisType.SENTINEL,redisURI));
        // "unknown" counts as a miss here as well as blank, so either one falls back to the
        // single-node lookup by host.
        if (StringUtils.isBlank(rsId) || "unknown".equals(rsId)){
            rsId = ResourceIdManager.resourceId(RedisType.SINGLE,extractRemoteIPFromConnHandle(RedisType.SINGLE,redisURI));
        }
        rsId = rsId == null ? "unknown" : rsId;
        return rsId;
    }

    /**
     * For SENTINEL the lookup key is the sentinel master id instead of the host. Any Throwable
     * gives null.
     */
    private static String extractRemoteIPFromConnHandle(RedisType type,RedisURI uri) {
        try {
            if (type.equals(RedisType.SENTINEL)){
                return uri.getSentinelMasterId();
            }
            return uri.getHost();
        } catch (Throwable e) {
            return null;
        }
    }
}
