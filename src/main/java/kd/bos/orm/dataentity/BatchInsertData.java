/*
 * Collects rows for one table. Each insert call creates a new row array sized by the table's
 * column count and indexed by column index. It fills the given values through the table's
 * converter, then fills the untouched columns from their metadata defaults. Rows accumulate in
 * order in a list that tasks later read.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

public class BatchInsertData {

	private DbMetadataTable _table;

	/**
	 * Each array is one pending row; a slot's position is the column's getColumnIndex.
	 */
	private List<Object[]> _rows = new ArrayList<>();

	private TableColumnConverterContainer _columnConverter;

	public List<Object[]> getRows() {
		return _rows;
	}

	public BatchInsertData(DbMetadataTable table) {
		_table = table;
		_columnConverter = CRUDHelper.getTableConverter(table);
	}

	/**
	 * oid is not read here; the update subclass records it.
	 */
	public void insert(IColumnValuePair[] inputValues, IColumnValuePair oid) {
		int columnsCount = _table.getColumns().size();
		// Marks which column indexes received a value, so that defaults fill only the rest.
		BitSet flag = new BitSet(columnsCount);
		Object[] rowArray = createRowArray();
		for (IColumnValuePair columnValue : inputValues) {
			int index = columnValue.getColumn().getColumnIndex();
			rowArray[index] = _columnConverter.getColumnDbValue(columnValue);
			flag.set(index, true);
		}

		setDefaultValue(inputValues, columnsCount, flag, rowArray);
	}

	protected void setDefaultValue(IColumnValuePair[] inputValues, int columnsCount, BitSet flag, Object[] rowArray) {
		// 当只有部分列时才需要取默认值
		if (inputValues.length < columnsCount) {
			for (DbMetadataColumn column : _table.getColumns()) {
				int index = column.getColumnIndex();
				if (!flag.get(index)) {
					rowArray[index] = column.getDefaultValue();
				}
			}
		}
	}

	private Object[] createRowArray() {
		Object[] rowArray = new Object[_table.getColumns().size()];
		// The row is added to the list before it is filled; callers then fill this same array.
		_rows.add(rowArray);
		return rowArray;
	}

	public DbMetadataTable getTable() {
		return _table;
	}
}
