/*
 * Holds the meter name, the description and the fixed tags for HTTP client calls. "-" fills the
 * status or error tag when no value is known. ret is "0" on success and "1" on failure, the same
 * flags BizResult uses.
 */
package com.dalrelio.cloud.monitor.core.common;

import io.micrometer.core.instrument.Tag;

public class HttpMonitorConstant {

	public static final String METER_NAME = "ci_service_http_call";

	public static final String METER_DESC = "http client call latency in seconds";

	public static final Tag NONE_STATUS = Tag.of("status", "-");

	public static final Tag UNKNOW_ERROR = Tag.of("error", "-");

	public static final Tag ERROR_TAG = Tag.of("error", "1");

	public static final Tag RET_TAG = Tag.of("ret", "0");

	public static final Tag RET_FAIL = Tag.of("ret", "1");
}
