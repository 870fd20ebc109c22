// Stand-in for the host product's persistence layer.
package com.adventnet.ds.query;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	// Queries always select every column, so the selected columns are not recorded.
	@Override
	public void addSelectColumn(Column column) {
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public String getTableName() {
		return table.getTableName();
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}
}
