/*
 * Exercises BackupRestoreCommonUtil, BackupDBUtil and RestoreDB against one product home that
 * ProductHome builds once. Each test makes its own scratch folders under target through folder.
 * Tests that change shared state, such as the home's database or conf/interfaces.conf, put it back
 * in finally so the other tests see the home as built.
 */
package jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The public calls of BackupRestoreCommonUtil and AbstractRestoreDB, run in a home made by setup.sh. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LibraryCallsTest {

    static final Path HOME = ProductHome.HOMES.resolve("library");
    static {
        // Set during class initialization, before makeHome and any test runs, so code that reads
        // webnms.rootdir sees this home.
        System.setProperty("webnms.rootdir", HOME.toString());
    }
    ProductHome home;
    BackupRestoreCommonUtil util = BackupRestoreCommonUtil.getInstance();

    @BeforeAll
    void makeHome() throws Exception {
        home = new ProductHome("library", 55631);
    }

    Path folder(String... files) throws Exception {
        // Each call gives a fresh folder, and each listed relative path is written with
        // ProductHome.write.
        Path dir = Files.createTempDirectory(ProductHome.PROJECT.resolve("target"), "calls");
        for (String file : files) {
            ProductHome.write(dir.resolve(file), file);
        }
        return dir;
    }

    @Test
    void zipFileArchivesEntriesWithOrWithoutPassword() throws Exception {
        Path base = folder("conf/a.conf", "conf/sub/Ports.properties", "html/About.properties", "other.txt");
        File locked = base.resolve("locked.zip").toFile();
        // Archives conf and html with password pw1, passing Ports.properties in the fifth
        // argument; extracting only conf below must then give conf/a.conf but neither the
        // Ports.properties file nor html.
        assertTrue(util.zipFile(locked, base.toFile(), List.of("conf", "html"), "pw1", List.of("Ports.properties"), true));
        Properties prop = new Properties();
        prop.setProperty("zipFileName", locked.getPath());
        assertTrue(util.checkPasswordProtected(prop));
        Path out = folder();
        // A wrong password is expected to raise RestoreException rather than return false.
        assertThrows(RestoreException.class, () -> util.unZipFile(locked, out.toFile(), List.of("conf"), "wrong"));
        assertTrue(util.unZipFile(locked, out.toFile(), List.of("conf"), "pw1"));
        assertTrue(Files.exists(out.resolve("conf/a.conf")));
        assertFalse(Files.exists(out.resolve("conf/sub/Ports.properties")));
        assertFalse(Files.exists(out.resolve("html")));

        File open = base.resolve("open.zip").toFile();
        assertTrue(util.zipFile(open, base.toFile(), List.of("other.txt"), null, null, false));
        prop.setProperty("zipFileName", open.getPath());
        // An archive made without a password is not reported as protected.
        assertFalse(util.checkPasswordProtected(prop));
        // The same call with the last flag true and no password is expected to return false.
        assertFalse(util.zipFile(base.resolve("online.zip").toFile(), base.toFile(), List.of("other.txt"), null, null, true));
    }

    @Test
    void databaseCallsReadTheHomesDatabase() throws Exception {
        Properties dbProps = BackupDBUtil.getInstance().getDBProps(HOME.resolve("conf/database_params.conf").toString());
        // The home's own settings are not seen as a fresh start, while changing only the password
        // makes them one.
        assertFalse(util.isFreshStart(dbProps));
        // The database has not been started yet, so its port refuses connections.
        assertFalse(BackupDBUtil.getInstance().checkConnection("localhost", home.port));
        Properties unset = (Properties) dbProps.clone();
        unset.setProperty("password", "OPMUSER");
        assertTrue(util.isFreshStart(unset));
        home.startDb();
        try {
            assertTrue(util.isPGMigrationCompleted());
            // A row in PostgresMigrationStatus is expected to turn the completed check false.
            home.sql("INSERT INTO PostgresMigrationStatus VALUES (1, 2)");
            assertFalse(util.isPGMigrationCompleted());
            home.sql("INSERT INTO ManagedObject VALUES (1, 'Probe1', 'Region')");
            assertEquals("Probe1", util.getProbeNameFromDB());
            home.sql("UPDATE ManagedObject SET NAME = 'Probe_1234567890' WHERE MOID = 1");
            // The longer name is expected to yield an empty string rather than the name itself.
            assertEquals("", util.getProbeNameFromDB());
            // The short name is put back for the tray icon steps that follow.
            home.sql("UPDATE ManagedObject SET NAME = 'Probe1' WHERE MOID = 1");

            Path tray = HOME.resolve("bin/OpManagerProbeTrayIcon-Probe1.exe");
            Files.writeString(tray, "tray");
            Path backupDir = folder();
            // The icon named after the probe is expected to be copied under bin in the backup
            // folder, and killTrayIcon is then expected to remove it from the home.
            util.copyProbeTrayIconToBackupDir(backupDir.toString());
            assertTrue(Files.exists(backupDir.resolve("bin/OpManagerProbeTrayIcon-Probe1.exe")));
            util.killTrayIcon(backupDir.toString());
            assertFalse(Files.exists(tray));
        } finally {
            // Stopping in finally leaves the database down for the other tests even when an
            // assertion fails.
            home.stopDb();
        }
    }

    @Test
    void nocCheckNeedsTheCentralServerToAnswer() throws Exception {
        RestoreDB restore = new RestoreDB();
        // The central server port is the home's port plus 2. With nothing listening the check
        // returns a message, and a bound ServerSocket makes it answer CONFIGPARAMSCORRECT; the
        // socket closes when the block ends.
        assertTrue(restore.checkNocProperties().startsWith("Central server localhost:" + (home.port + 2) + " is not reachable"));
        try (ServerSocket central = new ServerSocket(home.port + 2)) {
            assertEquals("CONFIGPARAMSCORRECT", restore.checkNocProperties());
        }
    }

    @Test
    void versionRoleAndEditionChecks() throws Exception {
        // The home matches itself, while a folder whose About.properties has another build number
        // does not.
        assertTrue(util.checkVersion(HOME.toString()));
        Path other = folder();
        ProductHome.write(other.resolve("html/About.properties"), "BUILD_NUMBER=127000\n");
        assertFalse(util.checkVersion(other.toString()));

        Properties backup = new Properties();
        backup.setProperty("SERVER_ROLE", "PROBE");
        backup.setProperty("ProductEdition", "Free Edition");
        // With no serverRole in interfaces.conf the role is null, and a PROBE backup is refused.
        assertEquals(null, util.getServerRole());
        assertFalse(util.checkEditionCompatibility(backup));
        Path interfaces = HOME.resolve("conf/interfaces.conf");
        String original = Files.readString(interfaces);
        try {
            // A serverRole class ending in InitializeProbe reads as PROBE; a Free Edition probe
            // backup is then accepted and an Enterprise Edition one refused.
            Files.writeString(interfaces, "serverRole=com.example.InitializeProbe\n");
            assertEquals("PROBE", util.getServerRole());
            assertTrue(util.checkEditionCompatibility(backup));
            backup.setProperty("ProductEdition", "Enterprise Edition");
            assertFalse(util.checkEditionCompatibility(backup));
        } finally {
            // The original file is written back so later tests see the home's role unchanged.
            Files.writeString(interfaces, original);
        }
    }

    @Test
    void runCommandAndPropertyFiles() throws Exception {
        Path dir = folder();
        // The second argument is the working folder, as the bare name "made" shows by landing
        // there.
        assertTrue(util.runCommand(List.of("touch", "made"), dir.toString()));
        assertTrue(Files.exists(dir.resolve("made")));
        // An unknown command is expected to return false rather than throw.
        assertFalse(util.runCommand(List.of("no-such-command"), dir.toString()));
        Files.writeString(dir.resolve("a.properties"), "KEY=value\n");
        assertEquals("value", util.loadPropertyFile(dir.resolve("a.properties").toString()).getProperty("KEY"));
        // A missing file is expected to raise RestoreException.
        assertThrows(RestoreException.class, () -> util.loadPropertyFile(dir.resolve("missing.properties").toString()));
    }
}
