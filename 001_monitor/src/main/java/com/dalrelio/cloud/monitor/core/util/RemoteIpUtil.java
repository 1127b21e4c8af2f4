/*
 * Picks the client address in this order: first X-Forwarded-For entry, then X-Real-IP, then the
 * socket address, then "-".
 */
package com.dalrelio.cloud.monitor.core.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RemoteIpUtil {

	public static String getLanIp(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtils.isNotBlank(forwarded)) {
			return forwarded.split(",")[0].trim();
		}
		String realIp = request.getHeader("X-Real-IP");
		if (StringUtils.isNotBlank(realIp)) {
			return realIp;
		}
		return StringUtils.defaultIfBlank(request.getRemoteAddr(), "-");
	}
}
