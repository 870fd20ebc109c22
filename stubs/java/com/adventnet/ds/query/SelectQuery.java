// Stand-in for the host product's persistence layer.
package com.adventnet.ds.query;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	String getTableName();

	Criteria getCriteria();
}
