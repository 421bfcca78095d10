/*
 * Combines two rows into a single row and declares no result schema.
 */
package kd.bos.algox;

public abstract class ReduceFunction extends Function {
	private static final long serialVersionUID = 1L;
	
	public abstract RowX reduce(RowX value1, RowX value2);
}
