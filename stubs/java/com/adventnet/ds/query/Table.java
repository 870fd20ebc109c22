// Stand-in for the host product's persistence layer.
package com.adventnet.ds.query;

public class Table {
	private final String tableName;

	public Table(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}
}
