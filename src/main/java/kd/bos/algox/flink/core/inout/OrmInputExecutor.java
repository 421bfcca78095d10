/*
 * Sets the captured request context, then queries the input's entity with its select fields and
 * filters through ORM. Each result row is converted into the given RowX.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

/**
 * Reads the rows of an entity query through ORM, under the request context the input captured.
 */
public class OrmInputExecutor extends InputExecutor {
    private OrmInput ormInput;
    private transient DataSet dataSet;

    public OrmInputExecutor(OrmInput input) {
        super(input, input.getRowMeta());
        this.ormInput = input;
    }

    @Override
    public void open() {
        // The context set here serves both ORM.create() and the query that follows, so it comes
        // first.
        RequestContext.set(ormInput.getRequestContext());
        // The entity name, select fields and filters all come from the input unchanged.
        dataSet = ORM.create().queryDataSet(ormInput.getAlgoKey(), ormInput.getEntityName(), ormInput.getSelectFields(), ormInput.getFilters());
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
        // With no data set, because open failed or never ran, close does nothing.
        if (dataSet != null) {
            dataSet.close();
        }
    }
}
