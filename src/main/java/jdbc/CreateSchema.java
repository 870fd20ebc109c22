/*
 * Connects using the home's conf/database_params.conf and collects the existing table names in
 * lowercase. It then runs only those chunks of DatabaseSchema.conf whose CREATE TABLE names a
 * table not yet present.
 */
package jdbc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Creates the tables of the home's conf/DatabaseSchema.conf that the database lacks. The file
 * holds CREATE TABLE statements ended by ";".
 * Usage: java jdbc.CreateSchema NMS_HOME home
 */
public class CreateSchema {

    public static void main(String[] args) throws Exception {
        // Any other arguments fall back to the current folder as the home.
        String home = args.length > 1 && args[0].equals("NMS_HOME") ? args[1] : ".";
        String conf = home + File.separator + "conf" + File.separator;
        BackupDBUtil util = BackupDBUtil.getInstance();
        try (Connection conn = BackupRestoreCommonUtil.getInstance().getConnection(util.getDBProps(conf + "database_params.conf"));
             Statement stmt = conn.createStatement()) {
            Set<String> existing = new LinkedHashSet<>();
            for (Object table : util.getAllTablesFromDB(conn)) {
                // Lowercased because the case the driver reports may differ from the case in the
                // schema file.
                existing.add(((String) table).toLowerCase());
            }
            for (String sql : Files.readString(Path.of(conf + "DatabaseSchema.conf")).split(";")) {
                Matcher m = RestoreDBUtil.CREATE_TABLE.matcher(sql);
                // Chunks without a CREATE TABLE are skipped, and the first match gives the table
                // name.
                if (m.find() && !existing.contains(m.group(1).toLowerCase())) {
                    stmt.execute(sql);
                }
            }
        }
    }
}
