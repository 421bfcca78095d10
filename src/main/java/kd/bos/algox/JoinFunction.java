/*
 * Merges one left row and one right row, declaring the result schema.
 */
package kd.bos.algox;

public abstract class JoinFunction extends Function implements ResultAwarable {
	private static final long serialVersionUID = 1L;

	public abstract RowX join(RowX r1, RowX r2);
}
