/*
 * Common view of aggregate nodes: the function name and the result type.
 */
package kd.bos.algo.sql.tree.agg;

import kd.bos.algo.DataType;

public interface IAgg {
	public String getFunc();
	public DataType getDataType();
}
