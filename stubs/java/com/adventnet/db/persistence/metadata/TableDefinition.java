// Stand-in for the host product's persistence layer.
package com.adventnet.db.persistence.metadata;

public class TableDefinition {
	private final String tableName;
	private final String columnsSQL;

	// columnsSQL is the text between the parentheses of CREATE TABLE.
	public TableDefinition(String tableName, String columnsSQL) {
		this.tableName = tableName;
		this.columnsSQL = columnsSQL;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnsSQL() {
		return columnsSQL;
	}

	public TableDefinition copy(String newName) {
		return new TableDefinition(newName, columnsSQL);
	}
}
