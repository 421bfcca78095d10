/*
 * User function with both a combine and a reduce step over row groups, each writing to a
 * Collector.
 */
package kd.bos.algox;

public abstract class GroupCombineReduceFunction extends Function implements ResultAwarable, ResultConvertable {

    private static final long serialVersionUID = 1L;

    public abstract void combine(Iterable<RowX> rows, Collector out);

    public abstract void reduce(Iterable<RowX> rows, Collector out);
}
