/*
 * Maps success and failure to the flags "0" and "1", the same values as the ret tags in
 * HttpMonitorConstant.
 */
package com.dalrelio.cloud.monitor.core.enums;

public enum BizResult {

	SUCCESS("0"), FAILURE("1");

	public final String flag;

	BizResult(String flag) {
		this.flag = flag;
	}
}
