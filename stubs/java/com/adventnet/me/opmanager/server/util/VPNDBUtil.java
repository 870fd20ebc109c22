// Stand-in for the host product's VPN helper: octet text to dotted IPv4.
package com.adventnet.me.opmanager.server.util;

import java.util.StringJoiner;

public class VPNDBUtil {
	private static final VPNDBUtil INSTANCE = new VPNDBUtil();

	public static VPNDBUtil getInstance() { return INSTANCE; }

	/** One char per octet, e.g. "\u007f\0\0\u0001" gives "127.0.0.1". */
	public String convertToIpv4Address(String octets) {
		StringJoiner ip = new StringJoiner(".");
		for (char c : octets.toCharArray()) {
			ip.add(String.valueOf(c & 0xFF));
		}
		return ip.toString();
	}
}
