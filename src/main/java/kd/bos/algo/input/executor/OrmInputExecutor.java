/*
 * Streams rows for an OrmInput. open() sets the captured RequestContext and queries the entity's
 * selected fields under its QFilters through ORM. hasNext() and next() walk the resulting DataSet,
 * and close() releases it.
 */
package kd.bos.algo.input.executor;

import kd.bos.algo.DataSet;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * Input executor for ORM.
 *
 */
public class OrmInputExecutor extends InputExecutor<OrmInput> {
	private static final Log log = LogFactory.getLog(OrmInputExecutor.class);
	private transient DataSet dataSet;

	public OrmInputExecutor(OrmInput input) {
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
		// Returns null once the DataSet is exhausted. Both this method and hasNext() require
		// open() to have run.
		if (!dataSet.hasNext()) {
			return null;
		}
		Row row = dataSet.next();
		return convertRow(row);
	}

	@Override
	public void open() {
	    RequestContext.set(input.getRequestContext());
		dataSet = ORM.create().queryDataSet(input.getAlgoKey(), input.getEntityName(), input.getSelectFields(), input.getFilters());
	}

	@Override
	public boolean hasNext() {
		return dataSet.hasNext();
	}

	@Override 
	protected Row convertRow(Row row) {
		// With dataTypes null the ORM row is returned as is. Otherwise its values are copied into
		// a new row shaped by rowMeta, which here came from ORM.createRowMeta in OrmInput.
		if (dataTypes == null) {
			return row;
		} else {
			return RowFactory.createRow(rowMeta, ((AbstractRow)row).values());
		}		
	}
	
}
