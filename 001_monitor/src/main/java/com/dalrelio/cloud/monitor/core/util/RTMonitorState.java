/*
 * Per-thread flag: isStart is true only between start() and clean() on the same thread, and
 * clean() must follow, or the flag stays on a pooled thread.
 */
package com.dalrelio.cloud.monitor.core.util;

/**
 * 当前线程的RestTemplate调用正在监控中, HttpClient的监控让开
 */
public class RTMonitorState {

	private static final ThreadLocal<Boolean> STATE = new ThreadLocal<>();

	public static boolean isStart() {
		return Boolean.TRUE.equals(STATE.get());
	}

	public static void start() {
		STATE.set(Boolean.TRUE);
	}

	public static void clean() {
		STATE.remove();
	}
}
