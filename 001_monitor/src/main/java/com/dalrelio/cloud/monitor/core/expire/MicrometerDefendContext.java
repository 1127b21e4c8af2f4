/*
 * Thread-local flag raised by DefendSupport when it refuses a new tag combination. The setter is
 * package-private, and readers must call removeMicrometerDefend, otherwise the flag stays on the
 * thread for whatever it runs next.
 */
package com.dalrelio.cloud.monitor.core.expire;

/**
 * 当前线程刚被拒绝加入MicrometerCollector的meter, 由MeterRegistryDefendAdvice移出registry
 */
public class MicrometerDefendContext {

	private static final ThreadLocal<Boolean> DEFEND = new ThreadLocal<>();

	static void setMicrometerDefend() {
		DEFEND.set(Boolean.TRUE);
	}

	public static boolean getMicrometerDefend() {
		return Boolean.TRUE.equals(DEFEND.get());
	}

	public static void removeMicrometerDefend() {
		DEFEND.remove();
	}
}
