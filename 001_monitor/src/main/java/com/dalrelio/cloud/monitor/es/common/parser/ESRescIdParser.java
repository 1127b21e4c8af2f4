/*
 * Turns the Elasticsearch host of a response, or of a failed response, into a resource id, and
 * falls back to a fixed marker when no host is available.
 */
package com.dalrelio.cloud.monitor.es.common.parser;

import com.dalrelio.cloud.monitor.core.util.ResourceIdManager;

import java.util.Objects;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;

public class ESRescIdParser {
	
    private static final String FATAL_ERROR = "ConnectLost";

	/**
	 * A result is taken to be a Response. Without one, only a ResponseException supplies a host;
	 * other exceptions, or a null result with no exception, return "ConnectLost".
	 */
	public static String resolveRescId(final Object result, final Throwable exception) {
        String host = null;
        if (result != null) {
            host = ((Response) result).getHost().getHostName();
        } else if (exception != null && exception instanceof ResponseException) {
            host = ((ResponseException) exception).getResponse().getHost().getHostName();
        }
        if (Objects.nonNull(host)) {
            return ResourceIdManager.esResourceId(host);
        }
        return FATAL_ERROR;
    }

}
