/*
 * Runs the restore program end to end against one shared home on port 55611. The database is
 * seeded once. Each test then writes a backup with ProductHome.backup, runs jdbc.RestoreBackup
 * inside the home, and checks the printed text and, with the database started, the rows it left.
 * The tests share the home and its database state, so each test that starts the database stops it
 * again, mostly in a finally block. One test calls RestoreDBUtil directly to check how the tables
 * file is parsed.
 */
package jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RestoreBackupTest {

    /**
     * Backuprestore.properties for a full outfile backup. Tests derive variants by string
     * replacement; replacing "=ALL" yields BACKUP_MODE=CONFIG_DATA.
     */
    static final String PROPS = "BACKUP_FORMAT=PGSQLOUTFILE\nBACKUP_MODE=ALL\nXML_FILE_NAME=DynamicTables.xml\nDBSERVERNAME=POSTGRESQL\nLOG_FILE_NAME=logs/backuplog.txt\n";
    /**
     * Ends at the backup folder so a test appends the archive name; java splits nothing, the shell
     * does.
     */
    static final String RESTORE = "jdbc.RestoreBackup -filename backup/";
    ProductHome home;

    @BeforeAll
    void makeHome() throws Exception {
        home = new ProductHome("restore", 55611);
        home.startDb();
        // ManagedObject 99 should disappear after a full restore, while the dbcredentialsaudit row
        // is asserted to survive it.
        home.sql("INSERT INTO dbcredentialsaudit VALUES (1, 'admin', now())", "INSERT INTO ManagedObject VALUES (99, 'old', 'Node')");
        // The database is left stopped because a restore run with the server up is expected to be
        // refused.
        home.stopDb();
    }

    /**
     * tables.txt lists six data files (pre, mo, meta, sd1, sd2, if), which is the "6 out of 6" the
     * tests expect. DynamicTables.xml matches XML_FILE_NAME and names IFHCRAW_9, which has no data
     * file. Insertion order is kept, and backup writes the entries in that order.
     */
    static Map<String, String> data() {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("logs/backuplog.txt", "backup log\n");
        files.put("backup/opmanager/tables.txt", "DBPrepopulatedDetails=pre.txt\nManagedObject=mo.txt\nMetaTable=meta.txt\nSTATSDATA_DAILY_2=sd1.txt,sd2.txt\nIFRAW_5=if.txt\n");
        files.put("backup/opmanager/pre.txt", "isFreshStart\tfalse\n");
        files.put("backup/opmanager/mo.txt", "1\tProbe1\tRegion\n2\trouter1\tNode\n");
        files.put("backup/opmanager/meta.txt", "IFRAW_5\tIFRAW\nSTATSDATA_DAILY_2\tSTATSDATA_HOURLY\n");
        files.put("backup/opmanager/sd1.txt", "1\t1000\t7\n");
        files.put("backup/opmanager/sd2.txt", "1\t2000\t8\n");
        files.put("backup/opmanager/if.txt", "5\t1000\t10\t20\n");
        files.put("backup/opmanager/DynamicTables.xml", "<dynamic-tables><table name=\"IFHCRAW_9\" template=\"IFHCRAW\"/></dynamic-tables>");
        return files;
    }

    boolean dbUp() {
        return BackupDBUtil.getInstance().checkConnection("localhost", home.port);
    }

    @Test
    void restoresEveryTableOfTheBackupAndStopsTheDatabaseItStarted() throws Exception {
        // The HINT line of Backup.properties is expected back as the password hint, and "secret"
        // is typed at the prompt.
        home.backup("nightly", "secret", "HINT=usual\n", PROPS, data());
        String out = home.java("secret", RESTORE + "nightly.zip", "-threads", "2");
        assertTrue(out.contains("Password hint: usual"), out);
        assertTrue(out.contains("6 out of 6 files processed."), out);
        assertTrue(out.contains("Restore operation completed successfully."), out);
        // The restore started the database itself and must leave it stopped.
        assertFalse(dbUp());
        assertTrue(Files.exists(home.home.resolve("backup/restorelog0.txt")));
        assertTrue(Files.exists(home.home.resolve("conf/restoration.properties")));
        home.startDb();
        try {
            assertEquals(List.of("1|Probe1|Region", "2|router1|Node"), home.rows("SELECT * FROM ManagedObject ORDER BY MOID"));
            assertEquals(List.of("1|1000|7", "1|2000|8"), home.rows("SELECT * FROM STATSDATA_DAILY_2 ORDER BY TTIME"));
            assertEquals(List.of("5|1000|10|20"), home.rows("SELECT * FROM IFRAW_5"));
            // IFHCRAW_9 appears only in DynamicTables.xml, so a count of 0 shows it was created
            // from the XML and left empty.
            assertEquals(List.of("0"), home.rows("SELECT COUNT(*) FROM IFHCRAW_9"));
            assertEquals(List.of("1|admin"), home.rows("SELECT ID, USERNAME FROM dbcredentialsaudit"));
        } finally {
            home.stopDb();
        }
    }

    @Test
    void configDataBackupCreatesNoTablesFromTheXml() throws Exception {
        // Chained replacements give BACKUP_MODE=CONFIG_DATA and BACKUP_FORMAT=PGSQLOUTFILE_CONFIG.
        // "=PGSQLOUTFILE" matches only the format line.
        home.backup("config", "secret", "", PROPS.replace("=ALL", "=CONFIG_DATA").replace("=PGSQLOUTFILE", "=PGSQLOUTFILE_CONFIG"), data());
        String out = home.java("secret", RESTORE + "config.zip");
        assertTrue(out.contains("Restore operation completed successfully."), out);
        home.startDb();
        try {
            assertEquals(List.of("2"), home.rows("SELECT COUNT(*) FROM ManagedObject"));
            // PostgreSQL stores unquoted names in lower case in pg_tables, hence 'ifhcraw_9' for a
            // table the XML names IFHCRAW_9.
            assertEquals(List.of("0"), home.rows("SELECT COUNT(*) FROM pg_tables WHERE tablename = 'ifhcraw_9'"));
        } finally {
            home.stopDb();
        }
    }

    @Test
    void refusesHarmlessMistakesWithoutDroppingAnything() throws Exception {
        home.backup("nightly", "secret", "", PROPS, data());
        home.startDb();
        // The delete makes the marker insert repeatable. The marker still being there at the end
        // shows that none of the refused runs dropped or reloaded tables.
        home.sql("DELETE FROM ManagedObject WHERE MOID = 77", "INSERT INTO ManagedObject VALUES (77, 'marker', 'Node')");
        // With the database running, the refusal comes before any prompt, so no input is typed.
        String out = home.java(null, RESTORE + "nightly.zip");
        assertTrue(out.contains("The DB server is running."), out);
        // ISPREPOPULATED 'true' is expected to make the home look like a fresh start, which the
        // tool refuses. It is set back to 'false' before the later checks.
        home.sql("UPDATE DBPrepopulatedDetails SET ISPREPOPULATED = 'true'");
        home.stopDb();
        assertTrue(home.java(null, RESTORE + "nightly.zip").contains("Fresh start restoration not supported"));
        home.startDb();
        home.sql("UPDATE DBPrepopulatedDetails SET ISPREPOPULATED = 'false'");
        home.stopDb();

        assertTrue(home.java(null, "jdbc.RestoreBackup").contains("The argument -filename is mandatory."));
        assertTrue(home.java(null, RESTORE + "nightly.zip", "-threads", "x").contains("Invalid value for -threads"));
        // Zero is rejected like a non-number, so -threads must be at least 1.
        assertTrue(home.java("secret", RESTORE + "nightly.zip", "-threads", "0").contains("Invalid value for -threads"));
        assertTrue(home.java(null, RESTORE + "none.zip").contains("The backup file does not exist."));
        // Ends in .zip but holds plain text, so only the archive check can reject it.
        Files.writeString(home.home.resolve("backup/plain.zip"), "not an archive");
        assertTrue(home.java(null, RESTORE + "plain.zip").contains("The given file is not a valid backup file."));
        // Holding the port one above the database port open during the run is expected to bring
        // the server-running refusal.
        try (ServerSocket web = new ServerSocket(home.port + 1)) {
            assertTrue(home.java(null, RESTORE + "nightly.zip").contains("The OpManager server is running."));
        }
        home.backup("upgrade", "secret", "ISUPGRADE_BACKUP=true\n", PROPS, data());
        // The upgrade flag sits in Backup.properties, and this run omits the -DisPPM=true that the
        // upgrade tests pass.
        assertTrue(home.java(null, RESTORE + "upgrade.zip").contains("taken during an upgrade"));
        assertTrue(home.java("wrong", RESTORE + "nightly.zip").contains("The password is incorrect."));
        Map<String, String> otherBuild = data();
        // Put after data()'s entries, so backup writes it over the home's copy of About.properties
        // and the build numbers no longer match.
        otherBuild.put("html/About.properties", "BUILD_NUMBER=127000\n");
        home.backup("build", "secret", "", PROPS, otherBuild);
        assertTrue(home.java("secret", RESTORE + "build.zip").contains("build number of the backup differs"));
        home.backup("fips", "secret", "", PROPS + "FIPS_MODE=enabled\n", data());
        assertTrue(home.java("secret", RESTORE + "fips.zip").contains("Backup has been taken in a FIPS enabled setup"));

        home.startDb();
        try {
            // Read after all the refusals above; the marker written before them must be unchanged.
            assertEquals(List.of("marker"), home.rows("SELECT NAME FROM ManagedObject WHERE MOID = 77"));
        } finally {
            home.stopDb();
        }
    }

    @Test
    void encryptedOuterArchiveGoesToTheFrameworkRestore() throws Exception {
        File nightly = home.backup("nightly", "secret", "", PROPS, data());
        Path framework = home.home.resolve("backup/framework.zip");
        Files.deleteIfExists(framework);
        // Wraps the finished backup in a further archive, encrypted with "secret" (last argument
        // true). This is expected to send the run down the framework restore path, whose failure
        // is all the test checks, so no password is typed.
        BackupRestoreCommonUtil.getInstance().zipFile(framework.toFile(), nightly.getParentFile(), List.of(nightly.getName()), "secret", null, true);
        String out = home.java(null, RESTORE + "framework.zip");
        assertTrue(out.contains("framework restore engine is not part of this stand-in"), out);
        assertTrue(out.contains("Restore failed."), out);
    }

    @Test
    void badDataFileFailsTheRestoreUnlessErrorsAreIgnored() throws Exception {
        Map<String, String> files = data();
        // Two text fields replace the four numeric columns IFRAW_5 receives, so loading this file
        // must fail.
        files.put("backup/opmanager/if.txt", "five\tthousand\n");
        home.backup("bad", "secret", "", PROPS, files);
        try {
            String out = home.java("secret", RESTORE + "bad.zip");
            assertTrue(out.contains("Problem while restoring if.txt into IFRAW_5"), out);
            assertFalse(out.contains("Restore operation completed successfully."), out);
        } finally {
            home.startDb();
            // Puts back the isFreshStart row in case the failed run left it missing, so the next
            // run is not refused. ON CONFLICT DO NOTHING skips the insert when it would violate a
            // unique constraint.
            home.sql("INSERT INTO DBPrepopulatedDetails VALUES ('isFreshStart', 'false') ON CONFLICT DO NOTHING");
            home.stopDb();
        }
        String out = home.java("secret", RESTORE + "bad.zip", "-ignoreerrors");
        // With -ignoreerrors the bad file still counts as processed, so the total stays 6.
        assertTrue(out.contains("6 out of 6 files processed."), out);
        assertTrue(out.contains("Restore operation completed successfully."), out);
    }

    @Test
    void tablesFileListsEachTablesDataFilesInOrder() throws Exception {
        Path tables = Files.createTempFile("tables", ".txt");
        // A comment line and a blank line are skipped, and the second A line adds to A. Expected:
        // keys A then B in first-seen order, and A's files a2, a1, a3 in written order, not
        // sorted.
        Files.writeString(tables, "# data files\nA=a2.txt,a1.txt\n\nB=b.txt\nA=a3.txt\n");
        Map<String, Set> map = new RestoreDBUtil().readTableNamesFromFile(tables.toString());
        assertEquals(List.of("A", "B"), List.copyOf(map.keySet()));
        assertEquals(List.of("a2.txt", "a1.txt", "a3.txt"), List.copyOf(map.get("A")));
    }
}
