// Stand-in for the host product's persistence layer.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class WritableDataObject implements DataObject {
	private List<Row> rows = new ArrayList<>();

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public void addRow(Row row) {
		rows.add(row);
	}

	// Only the EQUAL comparator is supported.
	@Override
	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		List<Row> found = new ArrayList<>();
		for (Row r : rows) {
			if ((tableName == null || r.tableName.equalsIgnoreCase(tableName))
					&& (criteria == null || Objects.equals(r.get(criteria.getColumn().getColumnName()), criteria.getValue()))) {
				found.add(r);
			}
		}
		return found.iterator();
	}

	// The row list is copied; the rows themselves are shared.
	@Override
	public Object clone() {
		WritableDataObject copy = new WritableDataObject();
		copy.rows = new ArrayList<>(rows);
		return copy;
	}
}
