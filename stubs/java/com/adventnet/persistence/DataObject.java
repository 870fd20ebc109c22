// Stand-in for the host product's persistence layer.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject extends Cloneable {
	boolean isEmpty();

	void addRow(Row row);

	// A null table matches every table; a null criteria matches every row.
	Iterator<Row> getRows(String tableName, Criteria criteria);

	Object clone();
}
