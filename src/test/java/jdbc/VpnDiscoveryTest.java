/*
 * Runs FirewallDiscoveryFilter.filterObject against a database-backed home on port 55641, with
 * SNMP agents started in-process from walk text on loopback ports. The anonymous TopoAPI records
 * objects in the stored map, a handler on the MonitorNotifier logger collects messages into
 * forwarded, and rows reads VPNTUNNELDETAILS back. Setup starts the database, initializes
 * persistence from the home's conf folder and turns on the paid edition; without it, the filter is
 * expected to store nothing.
 */
package jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.PersistenceInitializer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import test.FirewallDiscoveryFilter;

/** FirewallDiscoveryFilter as the host's discovery engine calls it, against the SNMP device stand-in on loopback. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VpnDiscoveryTest {

    /**
     * The same folder that new ProductHome("vpn", ...) fills, computed statically so the static
     * block can use it before the home exists.
     */
    static final Path HOME = ProductHome.HOMES.resolve("vpn");
    /**
     * The three OID prefixes end in a dot; a walk line is prefix, column and row suffix, then " =
     * TYPE: value".
     */
    static final String CISCO = ".1.3.6.1.4.1.9.9.171.1.3.2.1.";
    static final String FORTINET = ".1.3.6.1.4.1.12356.101.12.2.2.1.4.";
    static final String WATCHGUARD = ".1.3.6.1.4.1.3097.6.5.1.2.1.";
    static {
        // Runs when the class loads, before any instance or setup, so product classes see this
        // home as their root.
        System.setProperty("webnms.rootdir", HOME.toString());
    }
    ProductHome home;
    /**
     * Objects keyed by getKey; the device name serves as the key in these tests.
     */
    Map<String, ManagedObject> stored = new HashMap<>();
    List<String> forwarded = new ArrayList<>();
    Logger notifier = Logger.getLogger("MonitorNotifier");
    /**
     * Each device takes the next port from 16161 on. A test that wants a silent port advances the
     * counter itself, so no agent binds there.
     */
    int nextPort = 16161;
    /**
     * Presence, add and update all go to the stored map, so tests cannot tell an add from an
     * update.
     */
    TopoAPI api = new TopoAPI() {
        public boolean isManagedObjectPresent(String key) {
            return stored.containsKey(key);
        }

        public void addObject(ManagedObject obj) {
            stored.put(obj.getKey(), obj);
        }

        public void updateObject(ManagedObject obj) {
            stored.put(obj.getKey(), obj);
        }
    };

    @BeforeAll
    void start() throws Exception {
        home = new ProductHome("vpn", 55641);
        home.startDb();
        PersistenceInitializer.initialize(HOME + "/conf");
        paid(true);
        notifier.addHandler(new Handler() {
            public void publish(LogRecord record) {
                forwarded.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @AfterAll
    void stop() throws Exception {
        home.stopDb();
    }

    /** The licence stays free outside the tests; only this test code sets the paid edition. */
    static void paid(boolean paid) throws Exception {
        // Reflection sets the static freeEdition field to the opposite of paid.
        Field free = NmsUtil.class.getDeclaredField("freeEdition");
        free.setAccessible(true);
        free.set(null, !paid);
    }

    /**
     * Writes the walk to a temp file and starts an agent on a daemon thread, so it does not keep
     * the JVM alive. Only a fixed 500 ms wait allows the agent to bind; no readiness check is
     * made.
     */
    int device(String walk) throws Exception {
        Path file = Files.createTempFile(ProductHome.PROJECT.resolve("target"), "device", ".walk");
        Files.writeString(file, walk);
        String port = String.valueOf(nextPort++);
        Thread device = new Thread(() -> {
            try {
                standin.SnmpDevice.main(new String[]{file.toString(), port});
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        device.setDaemon(true);
        device.start();
        Thread.sleep(500);
        return Integer.parseInt(port);
    }

    ManagedObject discover(String name, long moID, int port, String vendor, boolean snmp) throws Exception {
        // The vendor is registered under the device name before filtering.
        OIDDataUtil.getInstance().setVendorName(name, vendor);
        OpManagerObject obj = new OpManagerObject();
        obj.setName(name);
        obj.setDnsName("localhost");
        obj.setMoID(moID);
        obj.setIsSNMP(snmp);
        obj.setSnmpport(port);
        obj.setVersion("v2");
        // One attempt with timeout 1, so a walk on a silent port gives up quickly.
        obj.setSnmpTimeout(1);
        obj.setSnmpRetries(0);
        return new FirewallDiscoveryFilter().filterObject(obj, api);
    }

    List<String> rows(String name) throws Exception {
        // The device name is concatenated into the query. PostgreSQL's JDBC driver returns
        // booleans as t or f, as in ".1|localhost|DES3|SHA|2|f".
        return home.rows("SELECT INSTANCE, TUNNELHOSTNAME, ENCRYPTIONPROTOCOL, HASHINGPROTOCOL, TUNNELSTATUS, POLLENABLED FROM VPNTUNNELDETAILS WHERE DEVICENAME = '"
                + name + "' ORDER BY INSTANCE");
    }

    @Test
    void ciscoTunnelsReplaceTheDevicesRowsKeepingStatusByInstance() throws Exception {
        // Seeds instance .1 with status 2 and polling off, plus a stale .9. Expected: .9 removed,
        // .1 keeps status 2 and f with new walk values, and new .2 gets -1 and t.
        home.sql("INSERT INTO VPNTUNNELDETAILS VALUES (1001, 'cisco1', '.1', 'old', 'NONE', 'NONE', 2, false)",
                "INSERT INTO VPNTUNNELDETAILS VALUES (1001, 'cisco1', '.9', 'gone', 'NONE', 'NONE', 1, true)");
        int port = device(CISCO + "5.1 = Hex-STRING: 7F 00 00 01\n" + CISCO + "5.2 = Hex-STRING: 7F 00 00 02\n"
                + CISCO + "22.1 = INTEGER: 3\n" + CISCO + "22.2 = INTEGER: 2\n" + CISCO + "24.1 = INTEGER: 3\n" + CISCO + "24.2 = INTEGER: 7\n");
        discover("cisco1", 1001, port, "Cisco", true);
        assertTrue(stored.containsKey("cisco1"));
        assertEquals(List.of(".1|localhost|DES3|SHA|2|f", ".2|127.0.0.2|DES|NONE|-1|t"), rows("cisco1"));
    }

    @Test
    void freeEditionStopsTheFilterBeforeAnything() throws Exception {
        int port = device(FORTINET + "1 = IpAddress: 127.0.0.1\n");
        paid(false);
        try {
            // finally restores the paid edition for the other tests.
            discover("free1", 1002, port, "Fortinet", true);
        } finally {
            paid(true);
        }
        assertEquals(null, stored.get("free1"));
        assertEquals(List.of(), rows("free1"));
    }

    @Test
    void fortinetAndWatchguardTunnels() throws Exception {
        discover("forti1", 1003, device(FORTINET + "1 = IpAddress: 127.0.0.1\n" + FORTINET + "2 = IpAddress: 127.0.0.3\n"), "Fortinet", true);
        // Only address entries are walked, so the encryption and hashing columns stay null.
        assertEquals(List.of(".1|localhost|null|null|-1|t", ".2|127.0.0.3|null|null|-1|t"), rows("forti1"));
        discover("wg1", 1004, device(WATCHGUARD + "3.1 = STRING: \"127.0.0.4\"\n" + WATCHGUARD + "8.1 = INTEGER: 1\n"
                + WATCHGUARD + "9.1 = INTEGER: 2\n" + WATCHGUARD + "10.1 = INTEGER: 1\n"), "WatchGuard", true);
        assertEquals(List.of(".1|127.0.0.4|NONE|MD5|-1|t"), rows("wg1"));
    }

    @Test
    void unansweredWalkKeepsRowsAndNonSnmpObjectIsOnlyStored() throws Exception {
        home.sql("INSERT INTO VPNTUNNELDETAILS VALUES (1005, 'quiet1', '.1', 'kept', 'DES', 'MD5', 1, true)");
        // A port with no agent, so the walk gets no answer and the earlier row is kept unchanged.
        discover("quiet1", 1005, nextPort++, "Cisco", true);
        assertEquals(List.of(".1|kept|DES|MD5|1|t"), rows("quiet1"));
        // With SNMP off, the object is stored but no walk is made, so no tunnel rows appear.
        discover("plain1", 1006, device(FORTINET + "1 = IpAddress: 127.0.0.1\n"), "Fortinet", false);
        assertTrue(stored.containsKey("plain1"));
        assertEquals(List.of(), rows("plain1"));
    }

    @Test
    void probeKeepsAtMostHundredRowsAndForwardsThem() throws Exception {
        StringBuilder walk = new StringBuilder();
        for (int i = 1; i <= 150; i++) {
            walk.append(FORTINET).append(i).append(" = IpAddress: 127.0.1.").append(i).append('\n');
        }
        Path interfaces = HOME.resolve("conf/interfaces.conf");
        // serverRole=InitializeProbe is expected to make the home act as a probe. finally blanks
        // the file so the other tests run without that role.
        Files.writeString(interfaces, "serverRole=InitializeProbe\n");
        try {
            discover("many1", 1007, device(walk.toString()), "Fortinet", true);
        } finally {
            Files.writeString(interfaces, "");
        }
        // 150 addresses are walked, but only 100 rows are kept.
        assertEquals(List.of("100"), home.rows("SELECT COUNT(*) FROM VPNTUNNELDETAILS WHERE DEVICEMOID = 1007"));
        assertTrue(forwarded.contains("sendDeleteCriteria(368, 1): VPNTUNNELDETAILS.DEVICEMOID = 1007"), forwarded.toString());
        assertTrue(forwarded.contains("sendData(368, 0, 2): 100 rows"), forwarded.toString());
    }
}
