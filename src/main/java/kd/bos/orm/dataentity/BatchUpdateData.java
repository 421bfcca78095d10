/*
 * Holds update rows for one table and one column set. Unlike its parent, it fills no defaults, and
 * it records each row's id in a list parallel to the rows.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

class BatchUpdateData extends BatchInsertData {

	private List<DbMetadataColumn> columns;

	/**
	 * Entry i is the id of row i; BatchUpdateTask relies on this pairing.
	 */
	private List<Object> oIds = new ArrayList<Object>();

	public BatchUpdateData(DbMetadataTable table, List<DbMetadataColumn> columns) {
		super(table);
		this.columns = columns;
	}

	@Override
	public void insert(IColumnValuePair[] inputValues, IColumnValuePair oid) {
		super.insert(inputValues, oid);
		// oid must not be null, since its value is read for every row.
		this.oIds.add(oid.getValue());
	}

	@Override
	protected void setDefaultValue(IColumnValuePair[] inputValues, int columnsCount, BitSet flag, Object[] rowArray) {
		// Update 不取默认值
	}

	public List<DbMetadataColumn> getColumns() {
		return this.columns;
	}

	public List<Object> getIds() {
		return this.oIds;
	}
}
