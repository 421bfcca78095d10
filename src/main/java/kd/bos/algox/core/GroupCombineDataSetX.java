package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupCombineFunction;
import kd.bos.algox.Grouper;

/**
 * Holds a group-combine function and an optional grouping; the function supplies the output
 * layout.
 */
public class GroupCombineDataSetX extends AbstractDataSetX {
    /**
     * Null when built by combineGroup on a dataset, which passes no grouping.
     */
    private Grouper groupBy;
    private GroupCombineFunction func;

    public GroupCombineDataSetX(JobContext context, DataSetX source, Grouper groupBy, GroupCombineFunction func) {
        super(context, source);
        this.groupBy = groupBy;
        this.func = func;
    }

    @Override
    protected RowMeta createRowMeta() {
        // The layout comes from the function alone, not from the source.
        return func.getResultRowMeta();
    }

    public Grouper getGroupBy() {
        return groupBy;
    }

    public GroupCombineFunction getFunc() {
        return func;
    }

}
