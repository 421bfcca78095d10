/*
 * Serializable holder pairing a table name with an array of values.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class PkSnapshot implements Serializable {

	private static final long serialVersionUID = -6228691389917181006L;

	public String TableName;
	
	public Object[] Oids;
}
