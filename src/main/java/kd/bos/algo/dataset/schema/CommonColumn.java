package kd.bos.algo.dataset.schema;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.schema.Table;

/**
 * A field of a DataSetTable at its position in the row. The full name is the field alias, which
 * names the column a bare reference or "*" produces.
 */
public class CommonColumn implements Column {
	private final DataSetTable table;
	private final Field field;
	private final int index;

	public CommonColumn(DataSetTable table, Field field, int index) {
		this.table = table;
		this.field = field;
		this.index = index;
	}

	@Override
	public Schema getSchema() {
		return table.getSchema();
	}

	@Override
	public Table getTable() {
		return table;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public String getName() {
		return field.getName();
	}

	@Override
	public String getFullName() {
		return field.getAlias();
	}

	@Override
	public DataType getDataType() {
		return field.getDataType();
	}
}
