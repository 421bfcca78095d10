/*
 * Column value that reads from a parent's value pair but writes through a property of its own
 * entity; SaveDataTable uses it to fill a child row's parent oid column.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/** 
 关联列上的值的代理类,取值时读取父级的值
 
*/
public final class ParentOidColumnValuePair implements IColumnValuePair
{
	private IDataEntityProperty _sp;
	private Object _dataEntity;
	private IColumnValuePair _parentProxy;
	private DbMetadataColumn _column;
	public ParentOidColumnValuePair()
	{

	}
	public ParentOidColumnValuePair(DbMetadataColumn column, IDataEntityProperty sp, Object dataEntity, IColumnValuePair parentProxy)
	{
		_column = column;
		_sp = sp;
		_dataEntity = dataEntity;
		_parentProxy = parentProxy;
	}
	public DbMetadataColumn getColumn()
	{
		return _column;
	}

	@Override
	public Object getValue()
	{
		return _parentProxy.getValue();
	}
	@Override
	public void setValue(Object value)
	{
		// With no property or no entity the write is dropped, as for the instances SaveDataTable
		// creates with both null.
		if (_sp == null || _dataEntity == null)
		{
			return;
		}
		_sp.setValue(_dataEntity, value);
	}
	/**
	 * Copies the field references only, so the copy shares the entity and the parent pair.
	 */
	public ParentOidColumnValuePair clone()
	{
		ParentOidColumnValuePair copy = new ParentOidColumnValuePair();
		copy._sp = _sp;
		copy._dataEntity = _dataEntity;
		copy._parentProxy = _parentProxy;
		copy._column = _column;
		return copy;
	}
}
