package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FlatMapFunction;

/**
 * Applies a one-to-many function to each source row; the function itself declares the result
 * layout.
 */
public class FlatMapDataSetX extends AbstractDataSetX {
    private FlatMapFunction func;

    public FlatMapDataSetX(JobContext context, DataSetX source, FlatMapFunction func) {
        super(context, source);
        this.func = func;
    }

    @Override
    protected RowMeta createRowMeta() {
        // The source layout is not consulted, so the function must report its own output columns.
        return func.getResultRowMeta();
    }

    public FlatMapFunction getFunc() {
        return func;
    }

}
