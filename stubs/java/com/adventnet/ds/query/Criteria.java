// Stand-in for the host product's persistence layer.
package com.adventnet.ds.query;

// Only comparator 0 (EQUAL) is supported; the argument is accepted and not used.
public class Criteria {
	private final Column column;
	private final Object value;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}
}
