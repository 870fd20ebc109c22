// Stand-in for the probe's forwarding to the central server: logs what would be sent (Logger "MonitorNotifier", INFO).
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.Iterator;
import java.util.logging.Logger;

public class MonitorNotifier {
	private static final Logger LOG = Logger.getLogger("MonitorNotifier");

	public static void sendData(DataObject dobj, int type, int operation, int target) {
		int rows = 0;
		for (Iterator<?> it = dobj.getRows(null, null); it.hasNext(); it.next()) {
			rows++;
		}
		LOG.info("sendData(" + type + ", " + operation + ", " + target + "): " + rows + " rows");
	}

	public static void sendDeleteCriteria(Criteria c, int type, int operation) {
		LOG.info("sendDeleteCriteria(" + type + ", " + operation + "): " + c.getColumn().getTableName() + "."
				+ c.getColumn().getColumnName() + " = " + c.getValue());
	}
}
