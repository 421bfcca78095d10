/*
 * Holds a pairwise reduce function and an optional grouping; the output keeps the source layout.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.ReduceFunction;

public class ReduceDataSetX extends AbstractDataSetX {
    /**
     * Null when built by reduce on a dataset, which passes no grouping.
     */
    private Grouper groupBy;
    private ReduceFunction func;

    public ReduceDataSetX(JobContext context, DataSetX source, Grouper groupBy, ReduceFunction func) {
        super(context, source);
        this.groupBy = groupBy;
        this.func = func;
    }

    @Override
    protected RowMeta createRowMeta() {
        // Unlike the group functions, this node takes its layout from the source, so the reduce
        // function must return rows shaped like its inputs.
        return ((AbstractDataSetX)getSource()).getRowMeta();
    }

    public Grouper getGroupBy() {
        return groupBy;
    }

    public ReduceFunction getFunc() {
        return func;
    }

}
