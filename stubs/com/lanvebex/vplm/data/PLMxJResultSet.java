// Stand-in for the platform's PLMQL result set: rows of column values ("Type.column" -> value).
package com.lanvebex.vplm.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PLMxJResultSet {
	private final String _table;
	private final Iterator<Map<String, Object>> _rows;
	private Map<String, Object> _row;

	public PLMxJResultSet(String table, List<Map<String, Object>> rows) {
		_table = table;
		_rows = rows.iterator();
	}

	public boolean next() {
		_row = _rows.hasNext() ? _rows.next() : null;
		return _row != null;
	}

	public String getTableName() {
		return _table;
	}

	public Object getRowValue(String column) {
		return _row.get(column);
	}
}
