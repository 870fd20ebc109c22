// Stand-in for the host product's feature-usage tracking: only logs.
package com.adventnet.me.opmanager.server.api;

import java.util.logging.Logger;

public class APIDBUtil {
	private static final APIDBUtil INSTANCE = new APIDBUtil();
	private static final Logger LOG = Logger.getLogger("APIDBUtil");

	public static APIDBUtil getInstance() { return INSTANCE; }

	public void updateMETrackFeatureDetails(String feature) { LOG.info("Feature used: " + feature); }
}
