/*
 * Builds one tag from an Apache HttpClient context by joining the target host's URI with the
 * request path after TagReplaceUtil.
 */
package com.dalrelio.cloud.monitor.http.metric;

import com.dalrelio.cloud.monitor.core.util.TagReplaceUtil;

import io.micrometer.core.instrument.Tags;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

public class HttpContextUtils {

	/**
	 * @return server_url_api: 目标主机 + 数字归一后的请求路径
	 */
	public static Tags generateServerTag(HttpContext httpContext) {
		HttpHost host = (HttpHost) httpContext.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
		HttpRequest request = (HttpRequest) httpContext.getAttribute(HttpCoreContext.HTTP_REQUEST);
		// Only the path is kept, so a query string never reaches the tag; a missing request gives
		// an empty path.
		String path = null == request ? "" : URI.create(request.getRequestLine().getUri()).getPath();
		// A missing host adds an empty prefix, leaving only the path.
		return Tags.of("server_url_api", (null == host ? "" : host.toURI()) + TagReplaceUtil.handleNumber(path));
	}
}
