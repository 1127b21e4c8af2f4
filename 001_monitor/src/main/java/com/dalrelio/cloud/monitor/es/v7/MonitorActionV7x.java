/*
 * Times Elasticsearch REST requests. enter resolves the request's method and endpoint into action
 * metadata, stores it in ActionMetaHolder and starts LatencyMonitor. exit reads that metadata
 * back, tags the sample with api, index, resource and an error flag, and stops it as ci_es_request
 * in the ES buckets. enter must run before exit on the same path, or exit records nothing.
 */
package com.dalrelio.cloud.monitor.es.v7;

import com.dalrelio.cloud.monitor.core.agent.advice.LatencyMonitor;
import com.dalrelio.cloud.monitor.core.client.BaseTrace;
import com.dalrelio.cloud.monitor.core.enums.BizResult;
import com.dalrelio.cloud.monitor.core.enums.BucketType;
import com.dalrelio.cloud.monitor.es.common.Index.EndPointUtil;
import com.dalrelio.cloud.monitor.es.common.Index.IndexHolder;
import com.dalrelio.cloud.monitor.es.common.meta.ActionMetaHolder;
import com.dalrelio.cloud.monitor.es.common.parser.ActionMetaResolver;
import com.dalrelio.cloud.monitor.es.common.parser.ESRescIdParser;

import io.micrometer.core.instrument.Tags;

import org.elasticsearch.client.Request;

public class MonitorActionV7x {

    public static void enter(Object arg) {
        // Any failure in this block is swallowed and leaves the holder unset.
        try {
            Request req = (Request) arg;
            ActionMetaResolver.ActionMeta meta = ActionMetaResolver.of(req.getMethod(), EndPointUtil.endPoint(req));
            // An ignored action stores nothing, so exit finds no metadata and records nothing.
            if (ActionMetaResolver.ActionMeta.shouldIgnore(meta)) {
                return;
            }
            ActionMetaHolder.set(meta);
            LatencyMonitor.getInstance().start();
        } catch (Throwable ignored) {
        }
    }

    public static void exit(Object result, Throwable t) {
        try {
            ActionMetaResolver.ActionMeta meta = ActionMetaHolder.get();
            // Null when enter skipped or failed. The finally block still runs on this return and
            // clears both holders.
            if (meta == null) {
                return;
            }
            Tags tags = Tags.empty()
                    .and("api", meta.getCommand().esCommand())
                    .and("index", meta.getIndices())
                    .and("resource", ESRescIdParser.resolveRescId(result, t));

            if (t != null) {
                BaseTrace.error(t);
                tags = tags.and("error", BizResult.FAILURE.flag);
            } else {
                tags = tags.and("error", BizResult.SUCCESS.flag);
            }
            LatencyMonitor.getInstance().stop("ci_es_request", "ElasticSearch latency in seconds", tags, BucketType.ES);
        } catch (Throwable ignore) {
        } finally {
            ActionMetaHolder.remove();
            IndexHolder.remove();
        }
    }
}
