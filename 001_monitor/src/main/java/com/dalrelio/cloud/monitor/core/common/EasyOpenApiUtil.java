/*
 * Joins the three parts with slashes, for example "/api", "user.get", "1.0" gives
 * "/api/user.get/1.0".
 */
package com.dalrelio.cloud.monitor.core.common;

public class EasyOpenApiUtil {

	public static String getApiRoute(String uri, String name, String version) {
		return uri + "/" + name + "/" + version;
	}
}
