package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;

/**
 * Applies a one-to-one function to each source row; the function supplies the result layout.
 */
public class MapDataSetX extends AbstractDataSetX {
    private MapFunction func;

    public MapDataSetX(JobContext context, DataSetX source, MapFunction func) {
        super(context, source);
        this.func = func;
    }

    @Override
    protected RowMeta createRowMeta() {
        // The layout is taken from the function, not from the source, so a map may change the
        // columns.
        return func.getResultRowMeta();
    }

    public MapFunction getFunc() {
        return func;
    }

}
