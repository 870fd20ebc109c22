/*
 * Gives the backup and restore tools one shared instance with no state, and its methods mostly
 * work independently of each other. The three-argument getLogger sets up a logger's handlers once
 * per name, and every later lookup of that name, including the one-argument form, gets those same
 * handlers back. Database work either uses a Connection the caller owns or hands server start,
 * stop and connections to BackupRestoreCommonUtil. The file helpers build on each other:
 * copyDirectory calls copyFile for each file, and verifyZipPassword extracts into a folder from
 * getTempDir and deletes that folder afterwards. Property reads fail with RestoreException,
 * logging and copies with UncheckedIOException, while checkConnection, verifyZipPassword and
 * getTempDir report failure as false or null.
 */
package jdbc;

import com.adventnet.mfw.Starter;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.zoho.toolkit.commons.archive.SevenZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.tika.Tika;

/**
 * Helpers shared by the backup and restore tools: logging, database properties and checks, file
 * copies and archive checks.
 */
public class BackupDBUtil {

    /**
     * The only instance; the class has no fields, so sharing it across threads and tools carries
     * no state between callers.
     */
    private static final BackupDBUtil handler = new BackupDBUtil();

    /**
     * Private so that getInstance is the only way to reach the instance.
     */
    private BackupDBUtil() {
    }

    public static BackupDBUtil getInstance() {
        return handler;
    }

    public Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    /**
     * Messages go to the console as they are and to the rotating file given by filePattern.
     */
    public Logger getLogger(String name, String filePattern, boolean append) {
        Logger logger = Logger.getLogger(name);
        // Logger.getLogger returns the same object for a name across the JVM, so handlers are
        // added only on the first call. A later call with another filePattern or append flag keeps
        // the first file and adds no duplicate output.
        if (logger.getHandlers().length == 0) {
            try {
                // filePattern must contain a parent folder, since getParentFile is used directly;
                // the folder is created so FileHandler can open its file there.
                new File(filePattern).getParentFile().mkdirs();
                ConsoleHandler console = new ConsoleHandler();
                // Console lines carry only the message with its {0} parameters filled in, with no
                // timestamp or level.
                console.setFormatter(new Formatter() {
                    public String format(LogRecord record) {
                        return formatMessage(record) + System.lineSeparator();
                    }
                });
                // Rotates over 5 files of at most 5,000,000 bytes each; with append true an
                // existing current file is extended, otherwise it is truncated.
                FileHandler file = new FileHandler(filePattern, 5000000, 5, append);
                // The file output keeps the timestamp, source and level through SimpleFormatter.
                file.setFormatter(new java.util.logging.SimpleFormatter());
                logger.addHandler(console);
                logger.addHandler(file);
                // Without this, parent handlers such as the root console handler would print each
                // record a second time.
                logger.setUseParentHandlers(false);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return logger;
    }

    public void enableDebug(Logger logger) {
        logger.setLevel(Level.FINEST);
        // Lowering only the logger is not enough, because each handler also filters by its own
        // level; a ConsoleHandler defaults to INFO and would drop FINE records.
        for (Handler h : logger.getHandlers()) {
            h.setLevel(Level.FINEST);
        }
    }

    public void initializeResourceBundle(String rootDir) {
        NmsUtil.setResourceBundle(ResourceBundle.getBundle("RestoreMessages"));
    }

    public void loadSystemProperties() {
        Starter.loadSystemProperties();
    }

    public Properties getDBProps(String fileName) throws RestoreException {
        Properties prop = new Properties();
        // Any failure, including a missing file, becomes a RestoreException with the localized
        // property-file message and the cause attached.
        try (FileInputStream in = new FileInputStream(fileName)) {
            prop.load(in);
        } catch (IOException ex) {
            throw new RestoreException(NmsUtil.GetString("dbmaintanence.restore.propertyfilereadfailed"), ex);
        }
        return prop;
    }

    public boolean checkConnection(String host, int port) {
        try (Socket socket = new Socket()) {
            // Waits at most 2000 ms; true means only that something accepts TCP on host:port, not
            // that it is the database.
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public void startDBServer(String url, boolean wait) throws Exception {
        BackupRestoreCommonUtil.getInstance().startPostgresServer(url);
    }

    public void stopDBServer(String dbServerName) throws Exception {
        // Only POSTGRESQL, in any case, stops anything; other server names return without effect.
        if (dbServerName.equalsIgnoreCase("POSTGRESQL")) {
            BackupRestoreCommonUtil.getInstance().stopPostgresServer();
        }
    }

    /**
     * The product server holds sessions on its database, so any session besides this one means it
     * is running.
     */
    public boolean isServerRunning(Connection conn) throws Exception {
        // An MSSQL product name selects sys.dm_exec_sessions, and any other database is queried
        // through pg_stat_activity. Both queries exclude this connection's own session.
        String query = conn.getMetaData().getDatabaseProductName().contains("Microsoft")
                ? "SELECT COUNT(*) FROM sys.dm_exec_sessions WHERE database_id = DB_ID() AND session_id <> @@SPID"
                : "SELECT COUNT(*) FROM pg_stat_activity WHERE datname = current_database() AND pid <> pg_backend_pid()";
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            // An empty result counts as not running; a count of 1, meaning one other session,
            // already counts as running.
            return rs.next() && rs.getInt(1) > 0;
        }
    }

    public ArrayList getAllTablesFromDB(Connection conn) throws Exception {
        ArrayList tables = new ArrayList();
        // Lists only the base tables of the connection's current schema, with names in whatever
        // case the driver reports, so callers compare them lowercased.
        try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    public boolean isValidTableName(String tableName) {
        // Allows a letter or underscore followed by letters, digits or underscores: "IFRAW_3"
        // passes, while "3abc", "a.b" and null fail. Callers put these names unquoted into SQL
        // text.
        return tableName != null && tableName.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    public boolean isProbeTrayIconExists(File trayIcon, String trayIconName) {
        // The name comparison is exact and case-sensitive, and a folder of that name does not
        // count.
        return trayIcon.isFile() && trayIcon.getName().equals(trayIconName);
    }

    public void copyFile(String src, String dest) {
        // Without overwrite, an existing destination is kept as it is.
        copyFile(src, dest, false);
    }

    public void copyFile(String src, String dest, boolean overwrite) {
        try {
            Path target = Path.of(dest);
            // The absolute form gives a parent even for a bare name such as "a.txt", so parent
            // folders are always created first.
            Files.createDirectories(target.toAbsolutePath().getParent());
            if (overwrite) {
                Files.copy(Path.of(src), target, StandardCopyOption.REPLACE_EXISTING);
            } else if (!Files.exists(target)) {
                Files.copy(Path.of(src), target);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void copyDirectory(String src, String dest, boolean overwrite) {
        Path from = Path.of(src);
        try (Stream<Path> files = Files.walk(from)) {
            // Only regular files are copied, so empty folders are not recreated; each file keeps
            // its path under src, e.g. src/a/b.txt goes to dest/a/b.txt. An UncheckedIOException
            // from copyFile passes through the catch below unchanged.
            files.filter(Files::isRegularFile).forEach(f -> copyFile(f.toString(), Path.of(dest).resolve(from.relativize(f)).toString(), overwrite));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public boolean checkMIMEType(File file, String mimeType) throws IOException {
        // Tika detects the type from the content and the name; the match is exact string equality,
        // e.g. "application/zip".
        return mimeType.equals(new Tika().detect(file));
    }

    /**
     * Extracts Backuprestore.properties with the password into a scratch folder.
     */
    public boolean verifyZipPassword(File zipFile, String password) {
        // The scratch folder is created beside the archive.
        File scratch = getTempDir(zipFile.getAbsoluteFile().getParent());
        try {
            // Only that one entry is extracted; a wrong password either throws, which returns
            // false, or leaves no file behind.
            SevenZip.archiverBaseDir(Path.of(com.adventnet.nms.util.FileConstants.ARCHIVER_DIR)).extract(SevenZip.extractBuilder()
                    .archiveFile(zipFile.toPath()).destination(scratch.toPath()).entriesToInclude(Arrays.asList("Backuprestore.properties")).password(password).build());
            // Success is judged only by whether the extracted file is present.
            return new File(scratch, "Backuprestore.properties").exists();
        } catch (Exception ex) {
            return false;
        } finally {
            // Runs on every outcome, so no scratch folder is left behind.
            com.adventnet.me.opmanager.server.util.OpmCommonUtil.deleteDirectory(scratch.getPath());
        }
    }

    public String getFormattedDate() {
        // The month abbreviation follows the default locale.
        return new SimpleDateFormat("MMM dd, yyyy").format(new Date());
    }

    public String getFormattedTime() {
        // Uses the 24-hour clock in the default time zone.
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /**
     * A new folder under parent, or null when it cannot be made there.
     */
    public File getTempDir(String parent) {
        try {
            // The folder gets the prefix "restore_" plus a unique suffix; a missing or unwritable
            // parent gives null, so callers must check the result.
            return Files.createTempDirectory(Path.of(parent), "restore_").toFile();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Major version of the MSSQL server, e.g. 15 for "15.0.2000.5".
     */
    public Long getSQLVersion(Properties dbProps) throws Exception {
        try (Connection conn = BackupRestoreCommonUtil.getInstance().getConnection(dbProps);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT CAST(SERVERPROPERTY('ProductVersion') AS VARCHAR(32))")) {
            rs.next();
            // split takes a regex, so the dot is escaped; only the first part is parsed, e.g.
            // "16.0.1000.6" gives 16.
            return Long.parseLong(rs.getString(1).split("\\.")[0]);
        }
    }

    /**
     * Sets key to value in the home's conf/startup.properties, or removes it when add is false.
     */
    public void updateStartupProperties(String key, String value, boolean add) throws IOException {
        // The path is built from PureUtils.rootDir at call time.
        File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "startup.properties");
        Properties prop = new Properties();
        // A missing file starts as empty properties and is then created by the store below.
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                prop.load(in);
            }
        }
        if (add) {
            prop.setProperty(key, value);
        } else {
            prop.remove(key);
        }
        // The whole file is rewritten from the properties: earlier comments and key order are
        // lost, and store adds a timestamp comment line.
        try (FileOutputStream out = new FileOutputStream(file)) {
            prop.store(out, null);
        }
    }
}
