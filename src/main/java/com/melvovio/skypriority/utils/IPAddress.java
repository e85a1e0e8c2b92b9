package com.melvovio.skypriority.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class IPAddress {

	/**
	 * The device's first IPv4 address on an interface that is up and not loopback, e.g.
	 * "192.168.1.20"; "" when there is none.
	 */
	public static String getIPAddress() {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!intf.isUp() || intf.isLoopback()) continue;
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
