/*
 * Streams rows from an OQL query. open() sets the RequestContext captured in the OqlInput and asks
 * a new ORM instance for a DataSet; hasNext() and next() then iterate it, and close() frees it.
 */
package kd.bos.algo.input.executor;

import kd.bos.algo.DataSet;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.OqlInput;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * Input executor for OQL.
 *
 */
public class OqlInputExecutor extends InputExecutor<OqlInput> {
    private static final Log log = LogFactory.getLog(OqlInputExecutor.class);
    private transient DataSet dataSet;

    public OqlInputExecutor(OqlInput input) {
        super(input, input.getRowMeta());
    }

    @Override
    public void close() {
        // Errors while closing are logged and not rethrown. If open() never ran, dataSet is null
        // and close() does nothing.
        if (dataSet != null) {
            try {
                dataSet.close();
            } catch (Throwable t) {
                log.error("error when close DataSet", t);
            }
        }
    }

    @Override
    public Row next() {
        if (!dataSet.hasNext()) {
            return null;
        }
        Row row = dataSet.next();
        return convertRow(row);
    }

    @Override
    public void open() {
        // The context is set before the query so that ORM runs under the context captured when the
        // input was built, not whatever the current thread holds.
        RequestContext.set(input.getRequestContext());
        dataSet = ORM.create().queryDataSet(input.getAlgoKey(), input.getOql(), input.getParams());
    }

    @Override
    public boolean hasNext() {
        return dataSet.hasNext();
    }

    @Override
    protected Row convertRow(Row row) {
        // With dataTypes null the row is returned as is; otherwise its values are copied into a
        // new row shaped by rowMeta.
        if (dataTypes == null) {
            return row;
        } else {
            return RowFactory.createRow(rowMeta, ((AbstractRow) row).values());
        }
    }

}
