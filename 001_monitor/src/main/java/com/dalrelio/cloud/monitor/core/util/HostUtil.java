/*
 * Finds and caches this host's first non-loopback IPv4 address, scanning every network interface
 * in turn.
 */
package com.dalrelio.cloud.monitor.core.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class HostUtil {

	/**
	 * Volatile so a value cached by one thread is seen by others; concurrent first calls may each
	 * scan.
	 */
	private static volatile String hostIp;

	/**
	 * @return 本机第一个非回环IPv4地址, 没有则127.0.0.1
	 */
	public static String getHostIp() {
		if (null == hostIp) {
			try {
				for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for (InetAddress address : Collections.list(nic.getInetAddresses())) {
						if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
							hostIp = address.getHostAddress();
							return hostIp;
						}
					}
				}
			} catch (Exception e) {
			}
			// Reached when no address qualifies or enumeration throws; the fallback is cached as
			// well.
			hostIp = "127.0.0.1";
		}
		return hostIp;
	}
}
