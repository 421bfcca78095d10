/*
 * The name lookup scans the tables in list order, ignores case, and returns the first table whose
 * schema name matches.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;

/**
 * QuickDataSet的表集合，可按序号或表名取表。
 */
public final class QuickDataTableCollection extends ArrayList<QuickDataTable> {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when no table has this name.
	 */
	public QuickDataTable get(String tableName) {
		for (QuickDataTable table : this) {
			if (table.Schema.getName().equalsIgnoreCase(tableName)) {
				return table;
			}
		}
		return null;
	}
}
