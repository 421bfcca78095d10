/*
 * Fixed column value set in the constructor and then only read; setValue always throws an
 * OrmException.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.utils.StringUtils;

/** 
 只读的列上的值
 
*/
public final class SimpleColumnValuePair implements IColumnValuePair
{
	private DbMetadataColumn _column;
	private Object _value;
	public SimpleColumnValuePair()
	{

	}
	public SimpleColumnValuePair(DbMetadataColumn column, Object value)
	{
		_column = column;
		// For String columns a null or empty value is stored as a single space; the value is
		// dereferenced only when the column type is String and the value is not null.
		if (_column.getClrType().equals(String.class) && value == null)
			_value = " ";//字符串列的null自动转空格字符串
		else if(_column.getClrType().equals(String.class) && StringUtils.isEmpty(value.toString()))
			_value = " ";
		else
			_value = value;
	}

	public DbMetadataColumn getColumn()
	{
		return _column;
	}

	public Object getValue()
	{
		return _value;
	}
	public void setValue(Object value)
	{
		throw new OrmException("SimpleColumnValuePair.setValue", "ReadOnlyException");
	}
	/**
	 * The copy shares the same column and value objects.
	 */
	public SimpleColumnValuePair clone()
	{
		SimpleColumnValuePair copy = new SimpleColumnValuePair();
		copy._column = _column;
		copy._value = _value;
		return copy;
	}
}
