/*
 * Group function for combineGroup; combine writes results to the Collector.
 */
package kd.bos.algox;

public abstract class GroupCombineFunction extends Function implements ResultAwarable {

    private static final long serialVersionUID = 1L;

    public abstract void combine(Iterable<RowX> rows, Collector out);

}
