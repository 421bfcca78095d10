/*
 * Lists supported database types, each with a fixed integer code.
 */
package kd.bos.orm.sequence;

/**
 * 数据库类型
 */
public enum DBType
{
	Oracle(2),
	SQLServer( 3),
	Postgres(5),
	MySQL(6);

	private int nCode;
	
	DBType(int _nCode){nCode = _nCode;}
	
	public int getValue() { return nCode; }	
}
