/*
 * readFileAndRestoreData drives the load. It reads allTablesMap and BACKUP_FORMAT from the
 * properties and starts a progress animation sized to the file count. It then restores the
 * metatable on the calling thread and hands every other table to the worker pool. Each
 * restoreTable call opens its own connection and passes each file to loadFile, which picks the
 * loader by format. Workers share finishedCount, raised per file, and failure, which makes the
 * other tables stop at their next file and is thrown once all workers end; fields not declared
 * here come from AbstractRestoreDB.
 */
package jdbc;

import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Loads the data files of the backup into the recreated tables: PGSQLOUTFILE[_CONFIG] files are
 * PostgreSQL COPY text, MSSQL_INSERT files hold one INSERT statement a line and BCP files are
 * loaded with the bcp utility. Tables load in parallel on no_of_threads workers; the metatable
 * loads first so the dynamic tables it names exist before their data.
 */
public class RestoreDB extends AbstractRestoreDB {

    /**
     * Set on each call and read by loadFile in every worker.
     */
    private String bkpFormat;
    private File dataDir;
    /**
     * Volatile so that a failure written by one worker is seen by the others before their next
     * file; if several workers fail, the last write is the one thrown.
     */
    private volatile RestoreException failure;

    @Override
    boolean readFileAndRestoreData(Properties prop) throws RestoreException {
        Map<String, Set> allTablesMap = (Map<String, Set>) prop.get("allTablesMap");
        bkpFormat = prop.getProperty("BACKUP_FORMAT");
        // The data file names in allTablesMap are resolved against this folder.
        dataDir = new File(backupDir.getPath() + fs + "backup" + fs + "opmanager");
        // The total file count across all tables sizes the animation, e.g. tables with 3 and 2
        // files give 5.
        int filesCount = 0;
        for (Set files : allTablesMap.values()) {
            filesCount += files.size();
        }
        CountDownLatch terminateSignal = new CountDownLatch(1);
        CountDownLatch finishedSignal = new CountDownLatch(1);
        ExecutorService animator = Executors.newSingleThreadExecutor();
        // AnimateThread receives the count and both latches; terminateSignal is counted down in
        // finally, so the animation is told to stop on every outcome.
        Future<Integer> animation = animator.submit(new AnimateThread(filesCount, terminateSignal, finishedSignal));
        ExecutorService workers = Executors.newFixedThreadPool(no_of_threads);
        try {
            for (Map.Entry<String, Set> table : allTablesMap.entrySet()) {
                // The metatable loads first and on this thread, and
                // readMetaTableAndCreateDynamicTables runs before any worker starts, so the
                // dynamic tables exist when their data arrives. A failure here sets failure
                // instead of throwing, so the workers then return at their first file.
                if (table.getKey().equalsIgnoreCase(RestoreDBUtil.META_TABLE)) {
                    restoreTable(table.getKey(), table.getValue());
                    readMetaTableAndCreateDynamicTables();
                }
            }
            List<Future<?>> results = new ArrayList<>();
            for (Map.Entry<String, Set> table : allTablesMap.entrySet()) {
                if (!table.getKey().equalsIgnoreCase(RestoreDBUtil.META_TABLE)) {
                    // Each table's files stay on one worker and load in order, while separate
                    // tables run in parallel, up to no_of_threads at a time.
                    results.add(workers.submit(() -> restoreTable(table.getKey(), table.getValue())));
                }
            }
            for (Future<?> result : results) {
                // restoreTable catches its own exceptions, so these waits normally return and
                // errors arrive through failure instead.
                result.get();
            }
            if (failure != null) {
                throw failure;
            }
            // On success the animation's result is awaited before the terminate signal in finally
            // is given.
            animation.get();
            return true;
        } catch (RestoreException ex) {
            // Rethrown as is, so its specific message is not replaced by the generic one below.
            throw ex;
        } catch (Exception ex) {
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.restorefailed"), ex);
        } finally {
            terminateSignal.countDown();
            // Interrupts any tasks still running when an exception leaves early.
            workers.shutdownNow();
            animator.shutdown();
        }
    }

    /**
     * Loads the table's files in order on a connection of its own. A failure is logged and
     * skipped with ignoreErrors, otherwise it stops this table and fails the restore.
     */
    private void restoreTable(String tableName, Set files) {
        // A connection per table keeps parallel tables from sharing one JDBC connection.
        try (Connection conn = BackupRestoreCommonUtil.getInstance().getConnection(dbProps)) {
            for (Object fileName : files) {
                // Checked before each file, so another table's failure stops this one between
                // files, never in the middle of a file.
                if (failure != null) {
                    return;
                }
                File file = new File(dataDir, (String) fileName);
                try {
                    // The name goes unquoted into the COPY statement and the bcp target, so
                    // anything but a plain identifier is refused.
                    if (!backupDBUtil.isValidTableName(tableName)) {
                        throw new RestoreException("Invalid table name : " + tableName);
                    }
                    loadFile(conn, tableName, file);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Problem while restoring " + file.getName() + " into " + tableName, ex);
                    if (!ignoreErrors) {
                        failure = new RestoreException("Problem while restoring " + file.getName() + " into " + tableName + " : " + ex.getMessage(), ex);
                        return;
                    }
                }
                // Counts loaded files and, with ignoreErrors, failed files too.
                finishedCount.incrementAndGet();
            }
        } catch (RestoreException ex) {
            // A RestoreException from getting the connection fails the restore; other exceptions
            // below are only logged at FINE.
            failure = ex;
        } catch (Exception ex) {
            logger.log(Level.FINE, "Exception while closing the connection", ex);
        }
    }

    private void loadFile(Connection conn, String tableName, File file) throws Exception {
        // Covers both PGSQLOUTFILE and PGSQLOUTFILE_CONFIG. The file is streamed as UTF-8 COPY
        // text through the PostgreSQL driver, so the connection must unwrap to a PostgreSQL
        // BaseConnection.
        if (bkpFormat.startsWith("PGSQLOUTFILE")) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                new CopyManager(conn.unwrap(BaseConnection.class)).copyIn("COPY " + tableName + " FROM STDIN", reader);
            }
        } else if (bkpFormat.equals("MSSQL_INSERT")) {
            try (Statement stmt = conn.createStatement()) {
                // The whole file is read into memory; blank lines are skipped and every other line
                // runs as one statement.
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        stmt.execute(line);
                    }
                }
            }
        } else {
            // Any other format goes through bcp. The database name comes from the URL, e.g.
            // "...;databaseName=DB1;..." with table Alerts gives "DB1.dbo.Alerts"; without
            // databaseName the bare table name is used.
            Matcher db = Pattern.compile("(?i)databaseName=([^;]+)").matcher(dbProps.getProperty("url"));
            String target = (db.find() ? db.group(1) + ".dbo." : "") + tableName;
            // -n loads native format, and the server is given as host,port.
            List<String> command = new ArrayList<>(Arrays.asList("bcp", target, "in", file.getAbsolutePath(), "-n", "-S", dbProps.getProperty("hostName") + "," + dbProps.getProperty("port")));
            // An empty domainName uses a SQL login with -U and -P; otherwise -T makes bcp connect
            // with integrated authentication.
            command.addAll(domainName.isEmpty() ? Arrays.asList("-U", dbProps.getProperty("userName"), "-P", dbProps.getProperty("password")) : Arrays.asList("-T"));
            // The command runs in dataDir, and a false result fails the file.
            if (!BackupRestoreCommonUtil.getInstance().runCommand(command, dataDir.getPath())) {
                throw new RestoreException("bcp failed for " + file.getName());
            }
        }
    }
}
