/*
 * Shared string constant whose value equals its own name.
 */
package com.dalrelio.cloud.monitor.webflux;

public class TraceIdKey {

    /**
     * http 请求traceId 存放的key
     */
    public static final String TRACE_ID_KEY = "TRACE_ID_KEY";

}
