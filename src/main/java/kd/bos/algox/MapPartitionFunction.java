/*
 * Consumes a partition's rows and emits results through a Collector.
 */
package kd.bos.algox;

public abstract class MapPartitionFunction extends Function implements ResultAwarable {
	private static final long serialVersionUID = 1L;

	public abstract void map(Iterable<RowX> values, Collector out);
}
