// Stand-in for the host product's persistence layer.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {
	final String tableName;
	// Keys are upper-cased so column names are case-insensitive.
	final Map<String, Object> values = new LinkedHashMap<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public void set(String column, Object value) {
		values.put(column.toUpperCase(Locale.ROOT), value);
	}

	public Object get(String column) {
		return values.get(column.toUpperCase(Locale.ROOT));
	}

	public Integer getInt(String column) {
		Object v = get(column);
		return v == null ? null : ((Number) v).intValue();
	}

	public Boolean getBoolean(String column) {
		return (Boolean) get(column);
	}
}
