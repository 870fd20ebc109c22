/*
 * Fills the VPN tunnel table for firewall devices as they pass through discovery. filterObject
 * stores or updates the found object. For SNMP devices it then builds an SnmpTarget from the
 * object's SNMP settings and sends it to one of three per-vendor methods, chosen by vendor name.
 * Each vendor method walks a table by SNMP and turns up to VPN_LIMIT_PER_DEVICE entries into
 * VPNTUNNELDETAILS rows, copying status and poll settings from the rows already stored. It then
 * replaces the device's rows and associates VPN monitors. Writes go through addDataObject and
 * deleteBasedOnCriteria, which also pass the change to MonitorNotifier when the server role is 2.
 */
package test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.VPNDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.manageengine.opmanager.server.monitor.MonitorHandler;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

/**
 * Has no fields, so each call works only on the object and TopoAPI it is given.
 */
public class FirewallDiscoveryFilter implements FoundFilter {
	
	/**
	 * Returns the same obj it received in every path, and VPN discovery is only a side effect. Any
	 * exception raised inside the main block is logged and swallowed, so discovery of the device
	 * itself goes on.
	 */
	@Override
	public ManagedObject filterObject(ManagedObject obj, TopoAPI api) throws NmsStorageException, UserTransactionException {
		if(obj == null) {
			return obj;
		}
		// Lite and free editions skip both the store step and VPN discovery.
		if(NmsUtil.isOPMLiteEdition || NmsUtil.IsFreeEdition()) {
			return obj;
		}
		
		// Objects that are not both an OpManagerObject and a TopoObject fall through unchanged and
		// are not stored here.
		if (obj instanceof OpManagerObject && obj instanceof TopoObject) {
			SnmpTarget target = null;
			try {
				// The object is written to the topology before any SNMP work, so it stays stored
				// even when the VPN fetch later fails.
				if (!api.isManagedObjectPresent(obj.getKey())) {
					api.addObject(obj);
				} else {
					api.updateObject(obj);
				}
				// Non-SNMP devices stop here; the early return still runs the finally block, where
				// target is still null.
				if (!((TopoObject) obj).getIsSNMP()) {
					return obj;
				}
				target = getSNMPTarget((TopoObject) obj);
				// The vendor is looked up from the object's name, and any vendor other than the
				// three constants gets no VPN rows. The case labels need the VPNConstants vendor
				// names to stay compile-time constants.
				String vendorName = OIDDataUtil.getInstance().getVendorName(obj.getName());
				switch (vendorName) {
				case VPNConstants.CISCO:
					addCiscoVPNDetails(obj, target);
					break;
				case VPNConstants.FORTINET:
					addFortinetVPNDetails(obj, target);
					break;
				case VPNConstants.WATCHGUARD:
					addWatchguardVPNDetails(obj, target);
					break;
				default :
					break;
				}
			} catch (Exception e) {
				NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("FirewallDiscoveryFilter : Exception while discovering VPN ::"), e);
			} finally {
				// Once a target is created it is released in every path, including after a vendor
				// method throws.
				if (target != null) {
					target.releaseResources();
				}
			}
		}
		return obj;
	}

	/**
	 * Maps the stored version text onto the SnmpTarget version number: "v3" gives 3 and also sets
	 * principal and context name, "v2" gives 1, and any other text such as "v1" gives 0. A null
	 * version leaves the target's own default. The cast to Node means only Node objects may reach
	 * here.
	 */
	private SnmpTarget getSNMPTarget(TopoObject topoObj) {
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost(((Node) topoObj).getDnsName());
		target.setTimeout(topoObj.getSnmpTimeout());
		target.setRetries(topoObj.getSnmpRetries());
		target.setTargetPort(topoObj.getSnmpport());
		target.setCommunity(topoObj.getCommunity());
		target.setAttemptPartial(true);
		String snmpVersion = topoObj.getVersion();
		if (snmpVersion != null) {
			if (snmpVersion.equals("v3")) {
				target.setSnmpVersion(3);
				target.setPrincipal(topoObj.getUserName());
				target.setContextName(topoObj.getContextName());
			} else if (snmpVersion.equals("v2")) {
				target.setSnmpVersion(1);
			} else {
				target.setSnmpVersion(0);
			}
		}
		return target;
	}
	
	
	/**
	 * The Cisco walk uses three columns, so each row of varbinds is read at indexes 0, 1 and 2:
	 * the peer address, the encryption code and the hash code.
	 */
	private void addCiscoVPNDetails(ManagedObject obj, SnmpTarget target) throws Exception {

		target.setSnmpOIDList(VPNConstants.CISCO_VPN);
		SnmpVarBind varbinds[][] = target.snmpGetAllVariableBindings();
		// A null result means the walk failed; the error is logged with the target's error string,
		// and nothing is deleted or associated.
		if (varbinds == null) {
			Object[] args = {obj.getName(), target.getErrorString()};
			NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting Cisco VPN OID Response for {0} in FirewallDiscoveryFilter. Snmp value is null : {1}"), args), null);
			return;
		}
		DataObject tunnelRows = new WritableDataObject();
		// Rows past the limit are dropped, so a walk returning 150 rows stores only the first 100.
		int varLength = varbinds.length;
		if (varLength > VPNConstants.VPN_LIMIT_PER_DEVICE) {
			varLength = VPNConstants.VPN_LIMIT_PER_DEVICE;
		}
		// Read before the delete below, because that delete removes the very rows whose status and
		// poll flag are copied forward.
		DataObject storedRows = getVPNDetails(obj.getName());
		for (int i = 0; i < varLength; i++) {
			// Stripping the first column's OID leaves the index suffix, which is the instance key
			// used to match stored rows. replaceFirst treats the OID text as a regular expression.
			String instance = (varbinds[i][0].getObjectID().toString()).replaceFirst(VPNConstants.CISCO_VPN[0].toString(), "");
			// Cisco returns the address as raw bytes, so it goes through convertToIpv4Address
			// before the name lookup.
			String ipAddress = ((SnmpString) varbinds[i][0].getVariable()).toByteString();
			ipAddress = VPNDBUtil.getInstance().convertToIpv4Address(ipAddress);
			InetAddress addr = InetAddress.getByName(ipAddress);
			// Reverse lookup; InetAddress gives back the address text itself when no host name
			// resolves.
			String hostName = addr.getHostName();
			String encryptAlgo = varbinds[i][1].getVariable().toString();
			String hashAlgo = varbinds[i][2].getVariable().toString();

			Row row = new Row("VPNTUNNELDETAILS");
			row.set("DEVICEMOID", Long.valueOf(obj.getMoID()));
			row.set("DEVICENAME", obj.getName());
			row.set("INSTANCE", instance);
			row.set("TUNNELHOSTNAME", hostName);
			row.set("ENCRYPTIONPROTOCOL", getProtocolValue(encryptAlgo, VPNConstants.ENCRYPT_PROTOCOL));
			row.set("HASHINGPROTOCOL", getProtocolValue(hashAlgo, VPNConstants.HASH_PROTOCOL));

			// Only TUNNELSTATUS and POLLENABLED carry over, and if several stored rows share the
			// instance, the last one read wins. A new instance leaves these columns unset.
			if (storedRows != null && !storedRows.isEmpty()) {
				Criteria instanceCriteria = new Criteria(new Column("VPNTUNNELDETAILS", "INSTANCE"), instance, 0);
				Iterator itr = storedRows.getRows("VPNTUNNELDETAILS", instanceCriteria);
				while(itr.hasNext()) {
					Row updRow = (Row)itr.next();
					if (updRow != null) {
						int tunnelStatus = updRow.getInt("TUNNELSTATUS");
						boolean pollEnabled = updRow.getBoolean("POLLENABLED");
						row.set("TUNNELSTATUS", tunnelStatus);
						row.set("POLLENABLED", pollEnabled);
					}
				}
			}
			tunnelRows.addRow(row);
		}
		// An empty walk leaves the stored rows alone, yet monitors are still associated below.
		if (!tunnelRows.isEmpty()) {
			// The delete matches on DEVICEMOID, while storedRows was read by DEVICENAME. A failed
			// delete is only printed, so the add still runs.
			deleteBasedOnCriteria(new Criteria(new Column("VPNTUNNELDETAILS", "DEVICEMOID"), Long.valueOf(obj.getMoID()), 0));
			addDataObject(tunnelRows);
			APIDBUtil.getInstance().updateMETrackFeatureDetails(VPNConstants.VPN_FEATURE);
		}
		MonitorHandler.getInstance().associateVPNMonitors(obj);
	}

	
	/**
	 * Fortinet walks a single column, so only the address and instance are stored, and the
	 * protocol columns stay unset.
	 */
	private void addFortinetVPNDetails(ManagedObject obj, SnmpTarget target) throws Exception {

		target.setSnmpOIDList(VPNConstants.FORTINET_VPN);
		SnmpVarBind varbinds[][] = target.snmpGetAllVariableBindings();
		if (varbinds == null) {
			Object[] args = {obj.getName(), target.getErrorString()};
			NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting Fortinet VPN OID Response for {0} in FirewallDiscoveryFilter. Snmp value is null : {1}"), args), null);
			return;
		}
		DataObject tunnelRows = new WritableDataObject();
		int varLength = varbinds.length;
		if (varLength > VPNConstants.VPN_LIMIT_PER_DEVICE) {
			varLength = VPNConstants.VPN_LIMIT_PER_DEVICE;
		}
		DataObject storedRows = getVPNDetails(obj.getName());
		for (int i = 0; i < varLength; i++) {
			String instance = (varbinds[i][0].getObjectID().toString()).replaceFirst(VPNConstants.FORTINET_VPN[0].toString(), "");
			// Unlike Cisco, the address is taken from the variable's string form with no byte
			// conversion.
			String ipAddress = varbinds[i][0].getVariable().toString();
			InetAddress addr = InetAddress.getByName(ipAddress);
			String hostName = addr.getHostName();
			Row row = new Row("VPNTUNNELDETAILS");
			row.set("DEVICEMOID", Long.valueOf(obj.getMoID()));
			row.set("DEVICENAME", obj.getName());
			row.set("INSTANCE", instance);
			row.set("TUNNELHOSTNAME", hostName);

			if (storedRows != null && !storedRows.isEmpty()) {
				Criteria instanceCriteria = new Criteria(new Column("VPNTUNNELDETAILS", "INSTANCE"), instance, 0);
				Iterator itr = storedRows.getRows("VPNTUNNELDETAILS", instanceCriteria);
				while(itr.hasNext()) {
					Row updRow = (Row)itr.next();
					if (updRow != null) {
						int tunnelStatus = updRow.getInt("TUNNELSTATUS");
						boolean pollEnabled = updRow.getBoolean("POLLENABLED");
						row.set("TUNNELSTATUS", tunnelStatus);
						row.set("POLLENABLED", pollEnabled);
					}
				}
			}
			tunnelRows.addRow(row);
		}
		if (!tunnelRows.isEmpty()) {
			deleteBasedOnCriteria(new Criteria(new Column("VPNTUNNELDETAILS", "DEVICEMOID"), Long.valueOf(obj.getMoID()), 0));
			addDataObject(tunnelRows);
			APIDBUtil.getInstance().updateMETrackFeatureDetails(VPNConstants.VPN_FEATURE);
		}
		MonitorHandler.getInstance().associateVPNMonitors(obj);
	}


	/**
	 * Same flow as the Cisco method, but the address is read as text as for Fortinet, and each row
	 * is read at indexes 0 to 2.
	 */
	private void addWatchguardVPNDetails(ManagedObject obj, SnmpTarget target) throws Exception {

		target.setSnmpOIDList(VPNConstants.WATCHGUARD_VPN);
		SnmpVarBind varbinds[][] = target.snmpGetAllVariableBindings();
		if (varbinds == null) {
			Object[] args = {obj.getName(), target.getErrorString()};
			NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Error getting Watchguard VPN OID Response for {0} in FirewallDiscoveryFilter. Snmp value is null : {1}"), args), null);
			return;
		}
		DataObject tunnelRows = new WritableDataObject();
		int varLength = varbinds.length;
		if (varLength > VPNConstants.VPN_LIMIT_PER_DEVICE) {
			varLength = VPNConstants.VPN_LIMIT_PER_DEVICE;
		}
		DataObject storedRows = getVPNDetails(obj.getName());
		for (int i = 0; i < varLength; i++) {
			String instance = (varbinds[i][0].getObjectID().toString()).replaceFirst(VPNConstants.WATCHGUARD_VPN[0].toString(), "");
			String ipAddress = varbinds[i][0].getVariable().toString();
			InetAddress addr = InetAddress.getByName(ipAddress);
			String hostName = addr.getHostName();
			String encryptAlgo = varbinds[i][1].getVariable().toString();
			String hashAlgo = varbinds[i][2].getVariable().toString();

			Row row = new Row("VPNTUNNELDETAILS");
			row.set("DEVICEMOID", Long.valueOf(obj.getMoID()));
			row.set("DEVICENAME", obj.getName());
			row.set("INSTANCE", instance);
			row.set("TUNNELHOSTNAME", hostName);
			row.set("ENCRYPTIONPROTOCOL", getProtocolValue(encryptAlgo, VPNConstants.ENCRYPT_PROTOCOL));
			row.set("HASHINGPROTOCOL", getProtocolValue(hashAlgo, VPNConstants.HASH_PROTOCOL));

			if (storedRows != null && !storedRows.isEmpty()) {
				Criteria instanceCriteria = new Criteria(new Column("VPNTUNNELDETAILS", "INSTANCE"), instance, 0);
				Iterator itr = storedRows.getRows("VPNTUNNELDETAILS", instanceCriteria);
				while(itr.hasNext()) {
					Row updRow = (Row)itr.next();
					int tunnelStatus = updRow.getInt("TUNNELSTATUS");
					boolean pollEnabled = updRow.getBoolean("POLLENABLED");
					row.set("TUNNELSTATUS", tunnelStatus);
					row.set("POLLENABLED", pollEnabled);
				}
			}
			tunnelRows.addRow(row);
		}
		if (!tunnelRows.isEmpty()) {
			deleteBasedOnCriteria(new Criteria(new Column("VPNTUNNELDETAILS", "DEVICEMOID"), Long.valueOf(obj.getMoID()), 0));
			addDataObject(tunnelRows);
			APIDBUtil.getInstance().updateMETrackFeatureDetails(VPNConstants.VPN_FEATURE);
		}
		MonitorHandler.getInstance().associateVPNMonitors(obj);
	}
	

	/**
	 * The store gets a clone, and dObj itself is what gets forwarded. Failures are printed and
	 * thrown, so callers stop before feature tracking and monitors.
	 */
	private void addDataObject(DataObject dObj) throws Exception {
		try {
			DataAccess.add((DataObject) dObj.clone());
			// Forwarding happens only after the local add succeeds, so a failed add is never sent
			// on.
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(dObj, 368, 0, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Errors are printed and swallowed, so callers cannot tell whether the delete happened. With
	 * role 2, the criteria is forwarded only after the local delete succeeds.
	 */
	private void deleteBasedOnCriteria(Criteria criteria) {
		try {
			DataAccess.delete(criteria);
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendDeleteCriteria(criteria, 368, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Falls back to the "1" entry when the code is null, blank or unknown. With ENCRYPT_PROTOCOL,
	 * "2" gives "DES", while "7" or "" gives "NONE". The trim applies only to the blank test, so "
	 * 2" counts as unknown and also gives "NONE".
	 */
	private String getProtocolValue(String response, Map<String, String> responseMap) {
		if (response == null || "".equals(response.trim()) || !responseMap.containsKey(response)) {
			return responseMap.get("1");
		}
		return responseMap.get(response);
	}
	
	/**
	 * A failed query is printed and thrown, so callers stop before the device's rows are deleted.
	 */
	public DataObject getVPNDetails(String deviceName) throws Exception {
		DataObject dobj = null;
		try {
			// Selects every VPNTUNNELDETAILS column for rows whose DEVICENAME equals the given
			// name; callers test the result for both null and isEmpty.
			SelectQuery sq = new SelectQueryImpl(new Table("VPNTUNNELDETAILS"));
			sq.addSelectColumn(new Column("VPNTUNNELDETAILS", "*"));
			Criteria selCrit = new Criteria(new Column("VPNTUNNELDETAILS", "DEVICENAME"), deviceName, 0);
			sq.setCriteria(selCrit);
			dobj = DataAccess.get(sq);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return dobj;
	}
}
