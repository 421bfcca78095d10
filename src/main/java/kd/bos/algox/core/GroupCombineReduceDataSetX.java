package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupCombineReduceFunction;
import kd.bos.algox.Grouper;

/**
 * Holds a combined group-combine-and-reduce function with an optional grouping; the output layout
 * comes from that function.
 */
public class GroupCombineReduceDataSetX extends AbstractDataSetX {
    /**
     * Null when built by combineReduceGroup on a dataset, which passes no grouping.
     */
    private Grouper groupBy;
    private GroupCombineReduceFunction func;

    public GroupCombineReduceDataSetX(JobContext context, DataSetX source, Grouper groupBy, GroupCombineReduceFunction func) {
        super(context, source);
        this.groupBy = groupBy;
        this.func = func;
    }

    @Override
    protected RowMeta createRowMeta() {
        // The layout comes from the function alone, not from the source or grouping.
        return func.getResultRowMeta();
    }

    public Grouper getGroupBy() {
        return groupBy;
    }

    public GroupCombineReduceFunction getFunc() {
        return func;
    }

}
