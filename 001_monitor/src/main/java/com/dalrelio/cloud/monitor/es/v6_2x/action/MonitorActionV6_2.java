/*
 * Times one Elasticsearch request as a latency metric. enter resolves the HTTP method and path
 * arguments to action metadata, stores it in ActionMetaHolder and starts LatencyMonitor. exit
 * reads that metadata back, tags the sample, stops the monitor and then clears both holders. Every
 * Throwable is swallowed, so failures here never reach the intercepted call.
 */
package com.dalrelio.cloud.monitor.es.v6_2x.action;

import com.dalrelio.cloud.monitor.core.agent.advice.LatencyMonitor;
import com.dalrelio.cloud.monitor.core.client.BaseTrace;
import com.dalrelio.cloud.monitor.core.enums.BizResult;
import com.dalrelio.cloud.monitor.core.enums.BucketType;
import com.dalrelio.cloud.monitor.es.common.Index.EndPointUtil;
import com.dalrelio.cloud.monitor.es.common.Index.IndexHolder;
import com.dalrelio.cloud.monitor.es.common.meta.ActionMetaHolder;
import com.dalrelio.cloud.monitor.es.common.parser.ActionMetaResolver;
import com.dalrelio.cloud.monitor.es.common.parser.ActionMetaResolver.ActionMeta;
import com.dalrelio.cloud.monitor.es.common.parser.ESRescIdParser;

import io.micrometer.core.instrument.Tags;

public class MonitorActionV6_2 {

	/**
	 * elastic search 某种行为的开始
	 * 
	 * @param args
	 */
	public static void enter(Object[] args) {
		try {
			// Assumes the method string is the first argument and the path the second. A wrong
			// cast is swallowed and leaves no metadata, so exit records nothing.
			String method = (String) args[0];
			String endpoint = EndPointUtil.endPoint((String) args[1]);
			ActionMeta actionMeta = ActionMetaResolver.of(method, endpoint);
			if(ActionMetaResolver.ActionMeta.shouldIgnore(actionMeta)) {
				return;
			}
			ActionMetaHolder.set(actionMeta);
			LatencyMonitor.getInstance().start();
		} catch (Throwable t) {
		}
	}

	/**
	 * elastic search 某种行为的结束
	 * 
	 * @param result
	 * @param throwable
	 */
	public static void exit(Object result, Throwable throwable) {
		try {
			ActionMeta actionMeta = ActionMetaHolder.get();
			// Ignored or failed enters land here, and the finally block still clears the holders.
			if (actionMeta == null) {
				return;
			}
			Tags tags = (Tags.empty().and("api", actionMeta.getCommand().esCommand()))
					.and("index", actionMeta.getIndices())
					.and("resource", ESRescIdParser.resolveRescId(result, throwable));
			if(throwable!=null) {
				BaseTrace.error(throwable);
				tags = tags.and("error", BizResult.FAILURE.flag);
			}
			else {
				tags = tags.and("error", BizResult.SUCCESS.flag);
			}
			LatencyMonitor.getInstance().stop("ci_es_request", "ElasticSearch latency in seconds", tags, BucketType.ES);
		} catch (Throwable t) {
		} finally {
			ActionMetaHolder.remove();
			IndexHolder.remove();
		}
	}

}
