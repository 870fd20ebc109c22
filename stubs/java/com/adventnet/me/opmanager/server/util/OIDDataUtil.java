// Stand-in for the host product's device data lookup: vendor names the host registers per device.
package com.adventnet.me.opmanager.server.util;

import java.util.Map;
import java.util.HashMap;

public class OIDDataUtil {
	private static final OIDDataUtil INSTANCE = new OIDDataUtil();
	private final Map<String, String> vendors = new HashMap<>();

	public static OIDDataUtil getInstance() { return INSTANCE; }

	public void setVendorName(String deviceName, String vendor) { vendors.put(deviceName, vendor); }

	/** null for an unregistered device. */
	public String getVendorName(String deviceName) { return vendors.get(deviceName); }
}
