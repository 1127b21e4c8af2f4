/*
 * Prefixes an Elasticsearch request endpoint with the index names held for the current thread, and
 * leaves the endpoint unchanged when none are held.
 */
package com.dalrelio.cloud.monitor.es.common.Index;

import java.util.Objects;

import org.elasticsearch.client.Request;

public class EndPointUtil {

    public static String endPoint(final Request req) {
        String endpoint = req.getEndpoint();
        return endPoint(endpoint);
    }

    /**
     * With held index "a|b", "/_bulk" becomes "/a|b/_bulk" and "_search" becomes "/a|b/_search".
     */
    public static String endPoint(String endpoint) {
        final String index = IndexHolder.get();
        if (Objects.nonNull(index)) {
            if (endpoint.startsWith("/")) {
                endpoint = "/" + index + endpoint;
            } else {
                endpoint = "/" + index + "/" + endpoint;
            }
        }
        return endpoint;
    }
    

}
