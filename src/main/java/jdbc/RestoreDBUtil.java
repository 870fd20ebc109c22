/*
 * Builds the table sets for a restore and creates the dynamic tables. Several methods add names
 * into a Set the caller passes in: getTablesFromDataBaseSchema from CREATE TABLE text,
 * getDynamicTablesFromDB by name prefix, and getDynamicTablesFromMetaTable from metatable rows.
 * checkTablesinDB trims such a set to the tables present, and dropTables drops each valid name of
 * a set. readTableNamesFromFile yields the table-to-files map that RestoreDB loads, in file order.
 * readDynamicTables fills a list of CREATE statements that createDyanamicTables then runs in
 * order.
 */
package jdbc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Table handling for the restore: the drop set, tables.txt, dynamic tables and their templates.
 */
public class RestoreDBUtil {

    /** Rows name each dynamic table (TABLE_NAME) and the table it copies (TABLE_TYPE). */
    public static final String META_TABLE = "MetaTable";
    /**
     * Case-insensitive; it captures the run of letters, digits and underscores after CREATE TABLE,
     * e.g. "create  table Foo_1 (" gives Foo_1.
     */
    static final Pattern CREATE_TABLE = Pattern.compile("(?i)create\\s+table\\s+([A-Za-z0-9_]+)");
    /**
     * getDynamicTablesFromDB matches these as prefixes against upper-cased names.
     */
    private static final String[] DYNAMIC_PREFIXES = {"STATSDATA_HOURLY", "STATSDATA_DAILY", "IFRAW_", "IFDAILYSUM_", "IFHOURLYSUM_", "IFHCRAW_", "IFHCDAILYSUM_", "IFHCHOURLYSUM_", "IFHOURLYRATE_", "IFDAILYRATE_", "IFHCHOURLYRATE_", "IFHCDAILYRATE_"};

    /**
     * The one-argument lookup reuses whatever handlers an earlier three-argument call gave
     * "BACKUPDB".
     */
    private Logger logger = BackupDBUtil.getInstance().getLogger("BACKUPDB");
    private BackupDBUtil backupDBUtil = BackupDBUtil.getInstance();

    /**
     * Names that are not plain identifiers are skipped; a table that fails to drop is logged.
     */
    public void dropTables(Connection conn, Set tableNames, String dbServerName) throws Exception {
        // One statement serves every drop, and each drop's error is caught on its own so the rest
        // still run.
        try (Statement stmt = conn.createStatement()) {
            for (Object name : tableNames) {
                String tableName = (String) name;
                if (!backupDBUtil.isValidTableName(tableName)) {
                    logger.log(Level.FINE, "Skipped dropping the table with an invalid name : {0}", tableName);
                    continue;
                }
                try {
                    // POSTGRESQL, in any case, drops with CASCADE, which also removes dependent
                    // objects, and IF EXISTS turns an absent table into a no-op. Any other server
                    // name uses the MSSQL form, which first checks for a user table (type U).
                    stmt.execute(dbServerName.equalsIgnoreCase("POSTGRESQL") ? "DROP TABLE IF EXISTS " + tableName + " CASCADE"
                            : "IF OBJECT_ID(N'" + tableName + "', N'U') IS NOT NULL DROP TABLE " + tableName);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Unable to drop the table " + tableName, ex);
                }
            }
        }
    }

    /**
     * Each line of tables.txt is TABLE=file[,file...]; a table may have several lines.
     */
    public Map<String, Set> readTableNamesFromFile(String fileName) throws Exception {
        // Linked collections keep first-seen order and drop duplicate files, e.g. "A=f1,f2"
        // followed by "A=f2,f3" gives A with f1, f2, f3.
        Map<String, Set> tables = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of(fileName))) {
            int eq = line.indexOf('=');
            // "#" marks a comment only in the first column, since the untrimmed line is tested.
            if (line.trim().isEmpty() || line.startsWith("#") || eq < 0) {
                continue;
            }
            // Keys are trimmed but keep their case, so "A" and "a" become two separate entries.
            Set files = tables.computeIfAbsent(line.substring(0, eq).trim(), k -> new LinkedHashSet());
            for (String file : line.substring(eq + 1).split(",")) {
                // Empty pieces from ",," or a trailing comma are dropped.
                if (!file.trim().isEmpty()) {
                    files.add(file.trim());
                }
            }
        }
        return tables;
    }

    /**
     * The XML lists &lt;table name="IFRAW_3" template="IFRAW"/&gt;; a CREATE statement copying
     * the template is added to the list for each.
     */
    public void readDynamicTables(String xmlFile, String dbServerName, List createTablesList) throws Exception {
        // Matches table elements at any depth; an absent attribute reads as an empty string, which
        // fails the name check and is skipped.
        NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile)).getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            String name = ((Element) tables.item(i)).getAttribute("name");
            String template = ((Element) tables.item(i)).getAttribute("template");
            if (!backupDBUtil.isValidTableName(name) || !backupDBUtil.isValidTableName(template)) {
                logger.log(Level.FINE, "Skipped the dynamic table with an invalid name : {0}", name);
            } else if (dbServerName.equalsIgnoreCase("POSTGRESQL")) {
                // LIKE ... INCLUDING ALL copies the template's columns, defaults, constraints and
                // indexes; IF NOT EXISTS leaves an existing table alone.
                createTablesList.add("CREATE TABLE IF NOT EXISTS " + name + " (LIKE " + template + " INCLUDING ALL)");
            } else {
                // SELECT INTO with WHERE 1 = 0 copies the template's columns but no rows, and only
                // runs when the table is absent.
                createTablesList.add("IF OBJECT_ID(N'" + name + "', N'U') IS NULL SELECT * INTO " + name + " FROM " + template + " WHERE 1 = 0");
            }
        }
    }

    public void createDyanamicTables(Connection conn, List createTablesList) throws Exception {
        try (Statement stmt = conn.createStatement()) {
            // Runs in list order; the first failing statement stops the rest and propagates.
            for (Object sql : createTablesList) {
                stmt.execute((String) sql);
            }
        }
    }

    /**
     * The backup's conf/OpUtils/CustomFields.xml lists the custom-field tables as dynamic tables;
     * it is copied into the home and its tables are created.
     */
    public void createOpUtilsCustomFieldTable(String backupDir, String rootDir) throws Exception {
        String customFields = "conf" + File.separator + "OpUtils" + File.separator + "CustomFields.xml";
        File file = new File(backupDir, customFields);
        if (file.exists()) {
            // Overwrite is on, so the backup's file replaces the home's copy.
            backupDBUtil.copyFile(file.getPath(), rootDir + File.separator + customFields, true);
            List statements = new ArrayList();
            // Only dbServerName is used here, to pick the statement form.
            Properties dbProps = backupDBUtil.getDBProps(com.adventnet.nms.util.FileConstants.DBPARAMS_CONF);
            readDynamicTables(file.getPath(), dbProps.getProperty("dbServerName"), statements);
            // Uses the persistence connection, which is not closed here.
            createDyanamicTables(PersistenceInitializer.getConnection(), statements);
        }
    }

    /**
     * Dynamic table name to its template, from the metatable; null when it can't be read.
     */
    public Properties getDynamicTablesFromMetaTable(Connection conn, Set tableNames) {
        Properties tables = new Properties();
        // One row per dynamic table; a name repeated in the table keeps its last template.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME, TABLE_TYPE FROM " + META_TABLE)) {
            while (rs.next()) {
                tables.setProperty(rs.getString(1), rs.getString(2));
                // The names also go into the caller's set, so they join the other tables.
                tableNames.add(rs.getString(1));
            }
            return tables;
        } catch (Exception ex) {
            // Any failure, such as a missing metatable, gives null, but names from rows read
            // before the failure stay in the caller's set.
            logger.log(Level.FINE, "Unable to read the metatable", ex);
            return null;
        }
    }

    public TableDefinition copyTableDefinition(String templateName, String tableName) throws Exception {
        TableDefinition template = PersistenceInitializer.getTableDefinition(templateName);
        // A template without a definition fails the restore instead of returning null.
        if (template == null) {
            throw new RestoreException("No table definition for " + templateName);
        }
        return template.copy(tableName);
    }

    public void getTablesFromDataBaseSchema(String schemaConf, Set tableNames) throws Exception {
        Matcher m = CREATE_TABLE.matcher(Files.readString(Path.of(schemaConf)));
        // Every CREATE TABLE in the whole file is found, and names are kept as written.
        while (m.find()) {
            tableNames.add(m.group(1));
        }
    }

    public void getDynamicTablesFromDB(List dbTables, Set tableNames) {
        for (Object table : dbTables) {
            for (String prefix : DYNAMIC_PREFIXES) {
                // Upper-casing first makes the match case-insensitive, e.g. "ifraw_12" matches
                // "IFRAW_"; the set absorbs a name that is added more than once.
                if (((String) table).toUpperCase().startsWith(prefix)) {
                    tableNames.add(table);
                }
            }
        }
    }

    /**
     * Keeps only the names that exist in the database, ignoring case.
     */
    public void checkTablesinDB(List dbTables, Set tableNames) {
        Set<String> inDB = new LinkedHashSet<>();
        for (Object table : dbTables) {
            inDB.add(((String) table).toLowerCase());
        }
        // Names keep their own case: a set entry "MetaTable" stays when the database reports
        // "metatable".
        tableNames.removeIf(name -> !inDB.contains(((String) name).toLowerCase()));
    }
}
