/*
 * Sets the captured request context, then runs the input's OQL through a new ORM when opened. Each
 * result row is copied into the given RowX.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.OqlInput;
import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

/**
 * Reads the rows of an OQL query through ORM, under the request context the input captured.
 */
public class OqlInputExecutor extends InputExecutor {
    private OqlInput oqlInput;
    private transient DataSet dataSet;

    public OqlInputExecutor(OqlInput input) {
        super(input, input.getRowMeta());
        this.oqlInput = input;
    }

    @Override
    public void open() {
        // The context must be in place before ORM.create() and the query run on this thread.
        RequestContext.set(oqlInput.getRequestContext());
        dataSet = ORM.create().queryDataSet(oqlInput.getAlgoKey(), oqlInput.getOql(), oqlInput.getParams());
    }

    @Override
    public RowX next(RowX out) {
        convertToRowX(out, dataSet.next());
        return out;
    }

    @Override
    public boolean hasNext() {
        return dataSet.hasNext();
    }

    @Override
    public void close() {
        // Guards a close that follows a failed or missing open, where no data set exists.
        if (dataSet != null) {
            dataSet.close();
        }
    }
}
