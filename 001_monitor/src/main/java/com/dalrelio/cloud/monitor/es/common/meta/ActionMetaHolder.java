/*
 * Per-thread slot for the ActionMeta of the Elasticsearch call in progress. A stored value stays
 * until remove clears it on that same thread.
 */
package com.dalrelio.cloud.monitor.es.common.meta;

import com.dalrelio.cloud.monitor.es.common.parser.ActionMetaResolver;

public class ActionMetaHolder {
	
    private static final ThreadLocal<ActionMetaResolver.ActionMeta> metaContainer = new ThreadLocal<>();

    public static void set(ActionMetaResolver.ActionMeta meta) {
        metaContainer.set(meta);
    }

    public static ActionMetaResolver.ActionMeta get() {
        return metaContainer.get();
    }

    public static void remove() {
        metaContainer.remove();
    }

}
