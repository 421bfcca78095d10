/*
 * Runs the input's KSQL query on its DB route when opened. Each result row is converted into the
 * given RowX.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

/**
 * Reads the rows of a KSQL query on a DB route, under the request context the input captured.
 */
public class DbInputExecutor extends InputExecutor {
    private DbInput dbInput;
    private transient DataSet dataSet;

    public DbInputExecutor(DbInput input) {
        super(input, input.getRowMeta());
        this.dbInput = input;
    }

    @Override
    public void open() {
        // Set first, so that the query runs under the context captured with the input rather than
        // whatever the task thread holds.
        RequestContext.set(dbInput.getRequestContext());
        // The route key becomes a route through DBRoute.of. The algo key, SQL and params are
        // passed as the input gives them.
        dataSet = DB.queryDataSet(dbInput.getAlgoKey(), DBRoute.of(dbInput.getRouteKey()), dbInput.getSql(), dbInput.getParams());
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
        // dataSet is null when open failed before the query returned, so close then does nothing.
        if (dataSet != null) {
            dataSet.close();
        }
    }
}
