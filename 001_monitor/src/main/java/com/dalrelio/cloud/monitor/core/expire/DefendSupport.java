/*
 * Holds the checks woven around metric registration, which return 1 to let the call go ahead and 0
 * to skip it.
 */
package com.dalrelio.cloud.monitor.core.expire;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 限制每个指标的标签组合数和注册的collector数
 */
public class DefendSupport {

	public static final int MAX_METRIC_CHILDREN_COUNT = 500;

	/**
	 * @return 0 跳过MicrometerCollector.add
	 */
	public static int defendMCollectorEnter(Object id, Object children, List<String> tagValues) {
		Map<?, ?> childMap = (Map<?, ?>) children;
		// A tag combination that is already present always passes, so existing series keep
		// updating. With 500 children and a new combination, the result is 0 and the thread-local
		// flag is set.
		if (childMap.size() >= MAX_METRIC_CHILDREN_COUNT && !childMap.containsKey(tagValues)) {
			MicrometerDefendContext.setMicrometerDefend();
			return 0;
		}
		return 1;
	}

	/**
	 * @return 0 跳过CollectorRegistry.register
	 */
	public static int defendRegistryEnter(Object collectorsToNames, Object collector) {
		// Refuses a new collector once 500 are registered, whatever the collector is.
		return ((Map<?, ?>) collectorsToNames).size() >= MAX_METRIC_CHILDREN_COUNT ? 0 : 1;
	}

	public static void defendPCollectorExit(Object target, Object children, String... labelValues) {
		Map<?, ?> childMap = (Map<?, ?>) children;
		// Strictly greater, so this only fires after a child has pushed the map past 500. It
		// removes that child again by its label-value list.
		if (childMap.size() > MAX_METRIC_CHILDREN_COUNT) {
			childMap.remove(Arrays.asList(labelValues));
		}
	}
}
