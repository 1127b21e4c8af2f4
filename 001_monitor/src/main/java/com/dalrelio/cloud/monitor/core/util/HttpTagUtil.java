/*
 * Builds a one-tag set, client_ip, holding the value of HostUtil.getHostIp().
 */
package com.dalrelio.cloud.monitor.core.util;

import io.micrometer.core.instrument.Tags;

public class HttpTagUtil {

	public static Tags clientInfoTags() {
		return Tags.of("client_ip", HostUtil.getHostIp());
	}
}
