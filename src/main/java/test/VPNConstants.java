/*
 * Holds the shared constants for VPN tunnel discovery and monitoring. These are vendor names
 * matched against the looked-up vendor, the SNMP column OIDs walked for each vendor, graph names
 * grouped by metric, threshold message templates, localized tunnel state labels and code-to-name
 * maps. The static blocks wrap their maps in unmodifiable views. The localized labels are resolved
 * through NmsUtil.GetString once, when the class loads.
 */
package test;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPNConstants {
	
	/**
	 * These serve as switch case labels in FirewallDiscoveryFilter, so they must stay compile-time
	 * constants. They must also match the vendor lookup text exactly, including the capitals in
	 * "WatchGuard".
	 */
	public static final String CISCO = "Cisco";
	public static final String FORTINET = "Fortinet";
	public static final String WATCHGUARD = "WatchGuard";

	public static final String VPN_SUBCATEGORY = "VPN Monitors";
	
	public static final String VPN_FEATURE = "VPN Monitoring";
	
	/**
	 * Upper bound on the tunnel rows each vendor method stores for one device.
	 */
	public static final int VPN_LIMIT_PER_DEVICE = 100;
	
	/**
	 * The first OID of each array doubles as the prefix stripped from returned OIDs to form the
	 * instance key, so reordering would change every stored instance.
	 */
	public static final SnmpOID[] CISCO_VPN = { new SnmpOID(".1.3.6.1.4.1.9.9.171.1.3.2.1.5"),
			new SnmpOID(".1.3.6.1.4.1.9.9.171.1.3.2.1.22"), 
			new SnmpOID(".1.3.6.1.4.1.9.9.171.1.3.2.1.24")};
	
	public static final SnmpOID[] FORTINET_VPN = { new SnmpOID(".1.3.6.1.4.1.12356.101.12.2.2.1.4")};
	
	public static final SnmpOID[] WATCHGUARD_VPN = { new SnmpOID(".1.3.6.1.4.1.3097.6.5.1.2.1.3"),
			new SnmpOID(".1.3.6.1.4.1.3097.6.5.1.2.1.8"),
			new SnmpOID(".1.3.6.1.4.1.3097.6.5.1.2.1.9"),
			new SnmpOID(".1.3.6.1.4.1.3097.6.5.1.2.1.10")};
	
	public static final String CISCO_TUNNEL_STATUS_PDNAME = "CiscoVPNTunnelStatus";
	public static final String CISCO_TUNNEL_UPTIME_PDNAME = "CiscoVPNTunnel-UpTime";
	public static final String CISCO_TUNNEL_TXBYTES_PDNAME = "CiscoVPNTunnel-TxBytes";
	public static final String CISCO_TUNNEL_RXBYTES_PDNAME = "CiscoVPNTunnel-RxBytes";

	public static final String FORTINET_TUNNEL_STATUS_PDNAME = "FortinetVPNTunnelStatus";
	public static final String WATCHGUARD_TUNNEL_STATUS_PDNAME = "WatchguardVPNTunnelStatus";

	public static final String FORTINET_TUNNEL_UPTIME_PDNAME = "FortinetVPNTunnel-UpTime";
	public static final String WATCHGUARD_TUNNEL_UPTIME_PDNAME = "WatchguardVPNTunnel-UpTime";

	/**
	 * Each list keeps the order Cisco, Fortinet, WatchGuard.
	 */
	public static final List<String> TUNNEL_STATUS_GRAPHNAMES = new ArrayList<String>(Arrays.asList(CISCO_TUNNEL_STATUS_PDNAME,FORTINET_TUNNEL_STATUS_PDNAME,WATCHGUARD_TUNNEL_STATUS_PDNAME));
	public static final List<String> TUNNEL_UPTIME_GRAPHNAMES = new ArrayList<String>(Arrays.asList(CISCO_TUNNEL_UPTIME_PDNAME, FORTINET_TUNNEL_UPTIME_PDNAME, WATCHGUARD_TUNNEL_UPTIME_PDNAME));
	public static final List<String> TUNNEL_TXBYTES_GRAPHNAMES = new ArrayList<String>(Arrays.asList(CISCO_TUNNEL_TXBYTES_PDNAME, "FortinetVPNTunnel-TxBytes", "WatchguardVPNTunnel-TxBytes"));
	public static final List<String> TUNNEL_RXBYTES_GRAPHNAMES = new ArrayList<String>(Arrays.asList(CISCO_TUNNEL_RXBYTES_PDNAME, "FortinetVPNTunnel-RxBytes", "WatchguardVPNTunnel-RxBytes"));
	
	/**
	 * $MONITOR and $INSTANCE are placeholder tokens, left in the text for substitution by whatever
	 * uses these templates.
	 */
	public static final String THRESHOLD_ALERT_MSG = "$MONITOR for $INSTANCE is down";
	public static final String THRESHOLD_CLEAR_MSG = "$MONITOR for $INSTANCE is now back to normal";
    public static final String THRESHOLD_CATEGORY = "VPNStatus_Threshold";
    public static final String THRESHOLD_SEVERITY = "1";
	
	/**
	 * Resolved from resource keys at class load, so the text follows the server's locale at that
	 * moment.
	 */
	public static final String TUNNEL_UP = NmsUtil.GetString("webclient.widget.up");
	public static final String TUNNEL_DOWN = NmsUtil.GetString("webclient.widget.down");
	public static final String TUNNEL_IDLE = NmsUtil.GetString("webclient.devices.intftypes.disabled");
	public static final String TUNNEL_UNKNOWN = NmsUtil.GetString("Unknown");
	
	/**
	 * Keyed by tunnel status graph name: Cisco and WatchGuard map to "1", and Fortinet maps to
	 * "2".
	 */
	public static final Map<String, String> TUNNEL_STATUS_UP_VALUE;
	static {
		Map<String, String> rearmVal = new HashMap<String, String>(3);
		rearmVal.put(CISCO_TUNNEL_STATUS_PDNAME, "1");
		rearmVal.put(FORTINET_TUNNEL_STATUS_PDNAME, "2");
		rearmVal.put(WATCHGUARD_TUNNEL_STATUS_PDNAME, "1");
		TUNNEL_STATUS_UP_VALUE = Collections.unmodifiableMap(rearmVal);
    }
	
	public static final int MAX_VPN_MONITORS_SIZE = 4;
	
	/**
	 * Code "1" is the fallback getProtocolValue uses for null, blank or unknown codes, so each map
	 * must keep that key or such codes resolve to null.
	 */
	public static final Map<String, String> ENCRYPT_PROTOCOL;
	public static final Map<String, String> HASH_PROTOCOL;
	static {
		Map<String, String> encrypt = new HashMap<String, String>(3);
		encrypt.put("1", "NONE");
		encrypt.put("2", "DES");
		encrypt.put("3", "DES3");
		ENCRYPT_PROTOCOL = Collections.unmodifiableMap(encrypt);
		
		Map<String, String> hash = new HashMap<String, String>(3);
		hash.put("1", "NONE");
		hash.put("2", "MD5");
		hash.put("3", "SHA");
		HASH_PROTOCOL = Collections.unmodifiableMap(hash);
	}
}
