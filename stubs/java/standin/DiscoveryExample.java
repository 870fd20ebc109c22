// Stand-in for the host's discovery engine: runs the VPN discovery filter once on one device and prints its stored tunnels.
package standin;

import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import test.FirewallDiscoveryFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringJoiner;

// Usage: java -Dwebnms.rootdir=<home> standin.DiscoveryExample <deviceName> <port> <community> <v1|v2|v3> <vendor>
public class DiscoveryExample {
	public static void main(String[] args) throws Exception {
		PersistenceInitializer.initialize(System.getProperty("webnms.rootdir") + "/conf");
		String name = args[0];
		OIDDataUtil.getInstance().setVendorName(name, args[4]);
		OpManagerObject obj = new OpManagerObject();
		obj.setName(name);
		obj.setDnsName(name);
		obj.setMoID(name.hashCode() & 0x7fffffffL);
		obj.setIsSNMP(true);
		obj.setSnmpport(Integer.parseInt(args[1]));
		obj.setCommunity(args[2]);
		obj.setVersion(args[3]);
		obj.setSnmpTimeout(5);
		obj.setSnmpRetries(1);
		Map<String, ManagedObject> objects = new HashMap<>();
		FirewallDiscoveryFilter filter = new FirewallDiscoveryFilter();
		// The topology is a map in memory for this run only: unlike a topology database, every key
		// starts absent and nothing is kept after exit.
		filter.filterObject(obj, new TopoAPI() {
			public boolean isManagedObjectPresent(String key) { return objects.containsKey(key); }
			public void addObject(ManagedObject o) { objects.put(o.getKey(), o); }
			public void updateObject(ManagedObject o) { objects.put(o.getKey(), o); }
		});
		DataObject dobj = filter.getVPNDetails(name);
		int count = 0;
		for (Iterator<Row> it = dobj.getRows("VPNTUNNELDETAILS", null); it.hasNext(); count++) {
			Row row = it.next();
			StringJoiner line = new StringJoiner(" ");
			for (String col : "DEVICEMOID DEVICENAME INSTANCE TUNNELHOSTNAME ENCRYPTIONPROTOCOL HASHINGPROTOCOL TUNNELSTATUS POLLENABLED".split(" ")) {
				line.add(col + "=" + row.get(col));
			}
			System.out.println(line);
		}
		System.out.println(count + " VPN tunnel rows stored for " + name);
	}
}
