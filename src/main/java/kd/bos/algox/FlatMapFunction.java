/*
 * Per-row function that may emit any number of rows to the Collector.
 */
package kd.bos.algox;

public abstract class FlatMapFunction extends Function implements ResultAwarable {

    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX row, Collector out);

}
