/*
 * Writes RowX records into a database in batches through the platform's DB layer. open installs
 * the request context and prepares a batch for the SQL on the route named by routeKey. writeRecord
 * binds each field as a positional parameter, adds the row, and executes the batch every
 * batchInterval rows. close runs the remaining rows, closes the batch and ends the thread life
 * cycle. When SQL types are known, each value is wrapped in a typed parameter.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.TypeUtil;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.PreparedBatch;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;

public class DBOutputFormat extends RichOutputFormat<RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = -2821686075873207315L;
    private static final Log LOG = LogFactory.getLog(DBOutputFormat.class);
    private static final int DEFAULT_BATCH_INTERVAL = 5000;
    /**
     * Rows added since the last executeBatch; flush resets it to zero.
     */
    private int batchCount = 0;
    private RequestContext rc;
    private String sql;
    private PreparedBatch batch;
    private int[] sqlTypes;
    private int batchInterval = DEFAULT_BATCH_INTERVAL;
    private String routeKey;
    private DataType[] dataTypes;

    public DBOutputFormat(RequestContext rc, String routeKey, String sql) {
        this.routeKey = routeKey;
        this.sql = sql;
        this.rc = rc;
    }


    /**
     * Also derives the java.sql.Types codes used when binding. Whichever of this and setSqlTypes
     * is called last decides the types.
     */
    public void setDataTypes(DataType[] dataTypes) {
        this.dataTypes = dataTypes;
        this.sqlTypes = convertToSqlTypes(dataTypes);
    }

    /**
     * sql types should be {@link java.sql.Types}
     *
     * @param typeOfSQL types
     * @see java.sql.Types
     */
    public void setSqlTypes(int[] typeOfSQL) {
        this.sqlTypes = typeOfSQL;
    }

    public void setBatchInterval(int batchInterval) {
        // Values of 100 or less are ignored, so the interval keeps its previous value (5000 by
        // default).
        if (batchInterval > 100) {
            this.batchInterval = batchInterval;
        }
    }

    public void setRequestContext(RequestContext rc) {
        this.rc = rc;
    }

    public DataType[] getDataTypes() {
        return dataTypes;
    }

    private static int[] convertToSqlTypes(DataType[] dataTypes) {
        int[] sqlTypes = new int[dataTypes.length];
        for (int i = 0; i < sqlTypes.length; i++) {
            sqlTypes[i] = DataType.toSqlType(dataTypes[i]);
        }
        return sqlTypes;
    }

    @Override
    public void close() throws IOException {
        RequestContext.set(null);
        // The nested finally blocks close and null the batch even if the final flush throws, and
        // end the thread life cycle in every case. A throw from batch.close is dropped, so an
        // exception from flush is the one that propagates.
        try {
            if (batch != null) {
                try {
                    flush();
                } finally {
                    try {
                        batch.close();
                    } catch (Throwable t) {
                    }
                    batch = null;
                }
            }
        } finally {
            ThreadLifeCycleManager.end();
        }
    }

    @Override
    public void configure(Configuration parameters) {
    }

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        // The task writes inside the platform's thread life cycle, as the DB layer requires. The
        // request context is set before the batch is prepared and stays set until close.
        ThreadLifeCycleManager.start();
        RequestContext.set(rc);
        batch = DB.prepareBatch(DBRoute.of(routeKey), sql);
    }

    @Override
    public void writeRecord(RowX out) throws IOException {
        // Without sqlTypes each value is bound as is; with them, it is wrapped together with the
        // SQL type at the same index.
        for (int i = 0; i < out.size(); i++) {
            if (sqlTypes == null) {
                batch.setParam(i, out.get(i));
            } else {
                batch.setParam(i, new SqlParameter(sqlTypes[i], out.get(i)));
            }
        }
        batch.addBatch();
        batchCount++;

        // With the default 5000, rows 1 to 4999 only accumulate; the 5000th row triggers
        // executeBatch and restarts the count at zero.
        if (batchCount >= batchInterval) {
            flush();
        }
    }

    void flush() {
        batch.executeBatch();
        batchCount = 0;
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        // Only setDataTypes satisfies this check; setSqlTypes alone leaves dataTypes null.
        if (dataTypes == null) {
            throw new AlgoException("dataTypes needs, please setDataTypes first.");
        }
        return (TypeInformation) TypeUtil.toRowXType(dataTypes);
    }
}
