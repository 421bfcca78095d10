/*
 * Maps one row to one row and declares the result schema.
 */
package kd.bos.algox;

public abstract class MapFunction extends Function implements ResultAwarable {
	private static final long serialVersionUID = 1L;

	public abstract RowX map(RowX row);
}
