/*
 * Describes the condition for one ORM read: a list of oids, a custom SQL where clause, or both,
 * plus optional SQL parameters. Setting the oids also records whether exactly one non-null oid was
 * given, which getIsSingleValue reports.
 */
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.db.SqlParameter;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

/** 
 读取条件声明
 
*/
public final class ReadWhere
{
	/**
	 * Derived only inside setReadOids and false until oids are set.
	 */
	private boolean _isSingleValue;
	private Object[] _readOids;
	/**
	 * Can be combined with oids by calling setWhereSql after the oid constructor.
	 */
	private String _whereSql;
	/**
	 * Set only by the three-argument constructor; otherwise null.
	 */
	private List<SqlParameter> sqlParams;

	/**
	 初始化ReadWhere
	 
	 <param name="ids">读取的oid</param>
	 */
	public ReadWhere(Object[] ids)
	{
		setReadOids(ids);
	}

	/**
	 * Leaves the oids null, so getIsSingleValue stays false.
	 */
	public ReadWhere(String where)
	{
		setWhereSql(where);
	}

	public ReadWhere(String where,List<SqlParameter> sqlParams){
		setWhereSql(where);
		// The list is stored as passed; because setSqlParams is private, this constructor is the
		// only way to set it.
		setSqlParams(sqlParams);
	}

	/**
	 是否为单个值
	 */
	public boolean getIsSingleValue()
	{
		return _isSingleValue;
	}

	/**
	 读取的ids,ids中只有一个非空值时IsSingleValue为true
	 不能设置为null,为null时，抛出ORMArgInvalidException错误
	 */
	public Object[] getReadOids()
	{
		return _readOids;
	}
	public void setReadOids(Object[] value)
	{
		if (value == null)
		{
			throw new ORMArgInvalidException("??????", ResManager.loadKDString("ORM驱动读取数据时设置读取条件失败，OID不能为空！", "002032030001609", SubSystemType.BOS));
		}
		_readOids = value;
		// Examples: {5} gives true; {null}, {} and {5, 6} give false.
		_isSingleValue = (getReadOids() != null && getReadOids().length == 1 && getReadOids()[0] != null);
	}

	/**
	 定制Sql条件语句
	 */
	public String getWhereSql()
	{
		return _whereSql;
	}
	public void setWhereSql(String value)
	{
		// Stored without any check, so null or an empty string is kept as given.
		_whereSql = value;
	}

	public List<SqlParameter> getSqlParams(){
		return sqlParams;
	}
	private  void setSqlParams(List<SqlParameter> value){sqlParams = value;}
}
