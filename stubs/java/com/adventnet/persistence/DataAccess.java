// Stand-in for the host product's persistence layer: JDBC on database_params.conf.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collections;
import java.util.Iterator;

// Identifiers come from the data dictionary or the callers; values are bound as parameters.
public class DataAccess {

	public static void createTable(String module, TableDefinition td) throws Exception {
		execute("CREATE TABLE IF NOT EXISTS " + td.getTableName() + " (" + td.getColumnsSQL() + ")");
	}

	// Callers only use the drop-constraint operations (5 and 7).
	public static void alterTable(AlterTableQuery atq) throws Exception {
		execute("ALTER TABLE " + atq.getTableName() + " DROP CONSTRAINT IF EXISTS " + atq.getConstraintName());
	}

	public static void add(DataObject dobj) throws Exception {
		for (Iterator<Row> it = dobj.getRows(null, null); it.hasNext(); ) {
			Row r = it.next();
			execute("INSERT INTO " + r.tableName + " (" + String.join(",", r.values.keySet()) + ") VALUES ("
					+ String.join(",", Collections.nCopies(r.values.size(), "?")) + ")", r.values.values().toArray());
		}
	}

	public static void delete(Criteria c) throws Exception {
		execute("DELETE FROM " + c.getColumn().getTableName() + " WHERE " + c.getColumn().getColumnName() + " = ?", c.getValue());
	}

	public static DataObject get(SelectQuery sq) throws Exception {
		Criteria c = sq.getCriteria();
		String sql = "SELECT * FROM " + sq.getTableName();
		Object[] params = {};
		if (c != null) {
			sql += " WHERE " + c.getColumn().getColumnName() + " = ?";
			params = new Object[] {c.getValue()};
		}
		DataObject dobj = new WritableDataObject();
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Row row = new Row(sq.getTableName());
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.set(md.getColumnLabel(i), rs.getObject(i));
				}
				dobj.addRow(row);
			}
		}
		return dobj;
	}

	private static PreparedStatement prepare(String sql, Object... params) throws Exception {
		PreparedStatement ps = PersistenceInitializer.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	private static void execute(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.executeUpdate();
		}
	}
}
