// Stand-in for the host product's persistence layer.
package com.adventnet.ds.query;

public interface AlterTableQuery {
	void setConstraintName(String constraintName);

	String getTableName();

	String getConstraintName();
}
