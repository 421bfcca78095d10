/*
 * Group function for reduceGroup: reduce receives rows and writes results to the Collector.
 */
package kd.bos.algox;

public abstract class GroupReduceFunction extends Function implements ResultAwarable, ResultConvertable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector out);
}
