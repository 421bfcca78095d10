/*
 * Holds optional value converters, indexed by each column's column index, and applies them to a
 * column value before it is written to the database. A null slot means the value passes through
 * unchanged.
 */
package kd.bos.orm.dataentity;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

class TableColumnConverterContainer {
	private IFunction<Object, Object>[] _converters;

	TableColumnConverterContainer(IFunction<Object, Object>[] converters) {
		this._converters = converters;
	}

	boolean tryGetConverter(DbMetadataColumn column, RefObject<IFunction<?, ?>> converter) {
		// The column index must lie inside the array. When there is no converter, the out
		// parameter is set to null and false is returned.
		converter.argvalue = _converters[column.getColumnIndex()];
		return converter.argvalue != null;
	}

	Object getColumnDbValue(IColumnValuePair pair) {
		IFunction<Object, Object> converter = _converters[pair.getColumn().getColumnIndex()];
		return converter != null ? converter.apply(pair.getValue()) : pair.getValue();
	}
}
