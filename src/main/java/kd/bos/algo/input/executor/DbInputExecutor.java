/*
 * Streams rows from the SQL query described by a DbInput. open() must be called first: it
 * reinstates the input's RequestContext and runs DB.queryDataSet on the input's route. hasNext()
 * and next() then read from that DataSet, and close() releases it.
 */
package kd.bos.algo.input.executor;

import kd.bos.algo.DataSet;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Input executor for DB.
 *
 */
public class DbInputExecutor extends InputExecutor<DbInput> {
	private static final Log log = LogFactory.getLog(DbInputExecutor.class);
	private transient DataSet dataSet;

	public DbInputExecutor(DbInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void close() {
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
		// Returns null at the end instead of throwing. This method and hasNext() both need open()
		// to have set dataSet.
		if (!dataSet.hasNext()) {
			return null;
		}
		Row row = dataSet.next();
		return convertRow(row);
	}

	@Override
	public void open() {
		RequestContext.set(input.getRequestContext());
		dataSet = DB.queryDataSet(input.getAlgoKey(), DBRoute.of(input.getRouteKey()), input.getSql(), input.getParams());
	}

	@Override
	public boolean hasNext() {
		return dataSet.hasNext();
	}

	@Override
	protected Row convertRow(Row row) {
		// dataTypes comes from the InputExecutor base. When it is null, rows pass through
		// unchanged; otherwise their values are rebuilt into a row over rowMeta, and the cast
		// expects AbstractRow instances.
		if (dataTypes == null) {
			return row;
		} else {
			return RowFactory.createRow(rowMeta, ((AbstractRow)row).values());
		}
	}

}
