/*
 * Links a simple property, held in the inherited _source, to a database column. Primary key,
 * database type, encryption and table group are read from the property, not from the column. The
 * version flag is always false, and auto sync is always Never, whatever the property holds.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.entity.AutoSync;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** 
 简单属性与字段对应类
 
*/
public class SimplePropertyMap  extends PropertyMap<ISimpleProperty>
{

	//region Properties

	private DbMetadataColumn dbColumn;
	/** 
	 对应字段

	*/
	public final DbMetadataColumn getDbColumn()
	{
		return dbColumn;
	}
	public final void setDbColumn(DbMetadataColumn value)
	{
		dbColumn = value;
	}
	public final boolean isPrimaryKey()
	{
		return _source.isPrimaryKey();
	}
	public final boolean isVersionProperty()
	{
		return false;
	}
	public final int getDbType()
	{
		return _source.getDbType();
	}
	public final boolean isEncrypt()
	{
		return _source.isEncrypt();
	}

	public final String getTableGroup()
	{
		return _source.getTableGroup();
	}
	public final AutoSync getAutoSync()
	{
		return AutoSync.Never;
	}

	//endregion Properties
}
