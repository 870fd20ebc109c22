// Stand-in for the host product's persistence layer.
package com.adventnet.ds.query;

// Only the drop-constraint operations (5 and 7) are used; the operation is accepted and not used.
public class AlterTableQueryImpl implements AlterTableQuery {
	private final String tableName;
	private String constraintName;

	public AlterTableQueryImpl(String tableName, int operation) {
		this.tableName = tableName;
	}

	@Override
	public void setConstraintName(String constraintName) {
		this.constraintName = constraintName;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public String getConstraintName() {
		return constraintName;
	}
}
