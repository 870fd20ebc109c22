/*
 * Initializes the persistence layer from the server.conf system property, then walks its table
 * definitions in list order. Each definition whose table is missing, compared in lowercase, is
 * created and gets a TableDetails row holding its position in the list.
 */
package jdbc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the persistence outside the product server, from the server.conf folder: the tables of
 * its data-dictionary.xml that the database lacks are created and recorded in TableDetails, once.
 */
public class StandAlonePersistenceOPMExtn {

    public void runStandAlone() throws Exception {
        PersistenceInitializer.initialize(System.getProperty("server.conf"));
        Connection conn = PersistenceInitializer.getConnection();
        Set<String> existing = new LinkedHashSet<>();
        for (Object table : BackupDBUtil.getInstance().getAllTablesFromDB(conn)) {
            existing.add(((String) table).toLowerCase());
        }
        List<TableDefinition> tables = PersistenceInitializer.getTableDefinitions();
        // The index becomes TABLE_ORDER, e.g. the third definition stores 2.
        for (int order = 0; order < tables.size(); order++) {
            TableDefinition table = tables.get(order);
            if (existing.contains(table.getTableName().toLowerCase())) {
                continue;
            }
            DataAccess.createTable("OpManager", table);
            // NOT EXISTS skips a name already recorded, so repeated runs add no duplicate row.
            try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO TableDetails (TABLE_NAME, TABLE_ORDER) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM TableDetails WHERE TABLE_NAME = ?)")) {
                stmt.setString(1, table.getTableName());
                stmt.setInt(2, order);
                stmt.setString(3, table.getTableName());
                stmt.executeUpdate();
            }
        }
    }
}
