/*
 * Exercises the upgrade path of the restore program (-DisPPM=true) on its own home at port 55621,
 * plus the SQL-version check, the INSERT-statement format and the RestoreDBUtil helpers that
 * collect tables to drop. Setup stores a random key and "patchpw" encrypted with it in
 * conf/ProductStats.properties; the upgrade runs type no password and back up with "patchpw". The
 * database is left running for the whole class, so a test that stops it starts it again. The
 * upgrade test is ordered first, and the others follow in JUnit's default order.
 */
package jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpgradeRestoreTest {

    /**
     * CONFIG_DATA mode. TIME_TAKEN 42 reappears in the PATCHBACKUPDETAILS row that the first test
     * checks.
     */
    static final String PROPS = "BACKUP_FORMAT=PGSQLOUTFILE\nBACKUP_MODE=CONFIG_DATA\nDBSERVERNAME=POSTGRESQL\nLOG_FILE_NAME=logs/backuplog.txt\nTIME_TAKEN=42\n";
    /**
     * java places args right after the classpath, so -DisPPM=true lands before the class name and
     * becomes a JVM system property.
     */
    static final String UPGRADE = "-DisPPM=true jdbc.RestoreBackup -filename backup/";
    ProductHome home;

    @BeforeAll
    void makeHome() throws Exception {
        home = new ProductHome("upgrade", 55621);
        ITOMSecurityUtil security = ITOMSecurityUtil.getInstance();
        String key = security.getBase64RandomKey();
        ProductHome.write(home.home.resolve("conf/ProductStats.properties"), "bkp_Key=" + key + "\nbkp_Value=" + security.encryptWithKey(key, "patchpw") + "\n");
        home.startDb();
        // InstalledPatchDetails is in configTableList yet keeps its row, ManagedObject 99 is
        // replaced, and VPNTUNNELDETAILS, which the backup leaves out, keeps its row; the first
        // test asserts all three.
        home.sql("INSERT INTO InstalledPatchDetails VALUES (5, 'patch-5')", "INSERT INTO ManagedObject VALUES (99, 'old', 'Node')",
                "INSERT INTO VPNTUNNELDETAILS (DEVICEMOID, INSTANCE) VALUES (7, '.1')");
    }

    @AfterAll
    void stopDb() throws Exception {
        home.stopDb();
    }

    /**
     * tablesTxt and dataFile become tables.txt and mo.txt; data("", "") gives a backup with both
     * empty.
     */
    static Map<String, String> data(String tablesTxt, String dataFile) {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("logs/backuplog.txt", "backup log\n");
        files.put("backup/opmanager/configTableList.properties", "configTableList=ManagedObject,InstalledPatchDetails,PPMAudit\n");
        files.put("backup/opmanager/tables.txt", tablesTxt);
        files.put("backup/opmanager/mo.txt", dataFile);
        return files;
    }

    @Test
    @Order(1)
    void upgradeRestoreReplacesConfigTablesAndRecordsTheRestore() throws Exception {
        // The upgrade restore is expected to remove this marker file when it succeeds.
        ProductHome.write(home.home.resolve("Patch/restorefailed.txt"), "");
        home.backup("upg", "patchpw", "ISUPGRADE_BACKUP=true\n", PROPS, data("ManagedObject=mo.txt\n", "1\tProbe1\tRegion\n"));
        String out = home.java(null, UPGRADE + "upg.zip");
        // exit=0 comes from the echo that ProductHome.java appends after the program.
        assertTrue(out.contains("Restore operation completed successfully.") && out.contains("exit=0"), out);
        assertEquals(List.of("1|Probe1|Region"), home.rows("SELECT * FROM ManagedObject"));
        assertEquals(List.of("5|patch-5"), home.rows("SELECT * FROM InstalledPatchDetails"));
        assertEquals(List.of("7|.1"), home.rows("SELECT DEVICEMOID, INSTANCE FROM VPNTUNNELDETAILS"));
        // The row records the archive path, BACKUP_FORMAT and TIME_TAKEN 42 from PROPS.
        assertEquals(List.of("1|backup/upg.zip|PGSQLOUTFILE|42|128100"), home.rows("SELECT * FROM PATCHBACKUPDETAILS"));
        // PATCH_ID 5 is the seeded InstalledPatchDetails id.
        assertEquals(List.of("1|5|Restore - Going to Start ....", "2|5|Restore - Completed Successfully ...."),
                home.rows("SELECT ID, PATCH_ID, MESSAGE FROM PPMAudit ORDER BY ID"));
        assertFalse(Files.exists(home.home.resolve("Patch/restorefailed.txt")));
        // Unlike a plain restore, the upgrade run leaves the database up.
        assertTrue(BackupDBUtil.getInstance().checkConnection("localhost", home.port));
    }

    @Test
    void mssqlInsertFilesLoadStatementByStatement() throws Exception {
        // With the format set to MSSQL_INSERT, mo.txt holds two INSERT statements separated by a
        // blank line, and both rows are expected to load.
        home.backup("ins", "patchpw", "", PROPS.replace("=PGSQLOUTFILE", "=MSSQL_INSERT"),
                data("ManagedObject=mo.txt\n", "INSERT INTO ManagedObject VALUES (3, 'sw1', 'Node');\n\nINSERT INTO ManagedObject VALUES (4, 'sw2', 'Node');\n"));
        assertTrue(home.java(null, UPGRADE + "ins.zip").contains("Restore operation completed successfully."));
        assertEquals(List.of("3|sw1", "4|sw2"), home.rows("SELECT MOID, NAME FROM ManagedObject ORDER BY MOID"));
        // Repeating the same backup without -DisPPM, with the database stopped, is expected to be
        // refused. finally restarts the database because the class keeps it running.
        home.stopDb();
        try {
            assertTrue(home.java("patchpw", "jdbc.RestoreBackup -filename backup/ins.zip").contains("taken without MSSQL native client"));
        } finally {
            home.startDb();
        }
    }

    @Test
    void mssqlBackupOfAnOlderVersionIsRefused() throws Exception {
        // serverproperty on this PostgreSQL now returns '15.0.4153.1', and the refusal names 15 as
        // the target version. CREATE OR REPLACE lets the test run again on the same home.
        home.sql("CREATE OR REPLACE FUNCTION serverproperty(text) RETURNS text AS $$ SELECT '15.0.4153.1'::text $$ LANGUAGE sql");
        // DBSERVERNAME becomes MSSQL. SQL_VERSION 13 is older than 15 and refused, while 15 in the
        // next backup is accepted; empty table lists leave nothing to load.
        home.backup("sql13", "patchpw", "", PROPS.replace("POSTGRESQL", "MSSQL") + "SQL_VERSION=13\n", data("", ""));
        assertTrue(home.java(null, UPGRADE + "sql13.zip").contains("Backup taken in SQL version 13 cannot be restored to SQL version 15"));
        home.backup("sql15", "patchpw", "", PROPS.replace("POSTGRESQL", "MSSQL") + "SQL_VERSION=15\n", data("", ""));
        assertTrue(home.java(null, UPGRADE + "sql15.zip").contains("Restore operation completed successfully."));
    }

    @Test
    void nonPostgresDropSetComesFromTheSchemaAndTheDatabase() throws Exception {
        Path schema = Files.createTempFile("DatabaseSchema", ".conf");
        // Table names in two cases; Gone is absent from the database list below.
        Files.writeString(schema, "CREATE TABLE Alarm (ID BIGINT);\ncreate table Event (ID BIGINT);\nCREATE TABLE Gone (ID BIGINT);\n");
        RestoreDBUtil util = new RestoreDBUtil();
        Set<String> tables = new LinkedHashSet<>();
        util.getTablesFromDataBaseSchema(schema.toString(), tables);
        List<String> inDB = new ArrayList<>(List.of("ALARM", "EVENT", "IFRAW_12", "STATSDATA_DAILY_3", "Other"));
        util.getDynamicTablesFromDB(inDB, tables);
        util.checkTablesinDB(inDB, tables);
        // Expected: the schema spellings Alarm and Event, then IFRAW_12 and STATSDATA_DAILY_3 from
        // the database list. Gone is removed, and Other is never added.
        assertEquals(List.of("Alarm", "Event", "IFRAW_12", "STATSDATA_DAILY_3"), List.copyOf(tables));
    }
}
