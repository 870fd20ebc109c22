// Stand-in for the host product's monitor handler: only logs.
package com.manageengine.opmanager.server.monitor;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.logging.Logger;

public class MonitorHandler {
	private static final MonitorHandler INSTANCE = new MonitorHandler();
	private static final Logger LOG = Logger.getLogger("MonitorHandler");

	public static MonitorHandler getInstance() { return INSTANCE; }

	public void associateVPNMonitors(ManagedObject obj) { LOG.info("Associate VPN monitors with " + obj.getName()); }
}
