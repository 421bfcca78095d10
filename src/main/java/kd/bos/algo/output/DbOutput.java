/*
 * Describes a SQL write target: a statement, a route key, the RowMeta of incoming rows, optional
 * SQL types and a batch size, plus a copy of the RequestContext that is current at construction.
 */
package kd.bos.algo.output;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;

public class DbOutput extends AbstractOutput {
	private static final long serialVersionUID = -2451623793361277192L;

	private static final int DEFAULT_BATCH_INTERVAL = 5000;

	private int batchInterval = DEFAULT_BATCH_INTERVAL;
	private RequestContext rc;
	private String sql;
	private String routeKey;
	private RowMeta rowMeta;
	/**
	 * Stays null unless setSqlTypes is called.
	 */
	private int[] sqlTypes;

	public DbOutput(String routeKey, String sql, RowMeta rowMeta) {
		this.routeKey = routeKey;
		this.sql = sql;
		this.rowMeta = rowMeta;

		// Construction throws AlgoException outside a request context. setRequestContext can later
		// replace the stored copy with any value, including null.
		RequestContext r = RequestContext.get();
		if (r == null) {
			throw new AlgoException("RequestContext can't be null.");
		}
		this.rc = RequestContext.copy(r);
	}

	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public void setSqlTypes(int[] sqlTypes) {
		this.sqlTypes = sqlTypes;
	}

	public void setBatchInterval(int batchInterval) {
		// Values of 100 or less are ignored and the previous interval is kept. For example,
		// setBatchInterval(50) leaves 5000, while setBatchInterval(200) sets 200.
		if (batchInterval > 100) {
			this.batchInterval = batchInterval;
		}
	}

	public void setRequestContext(RequestContext rc) {
		this.rc = rc;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public RequestContext getRequestContext() {
		return rc;
	}

	public String getSql() {
		return sql;
	}

	public int getBatchInterval() {
		return batchInterval;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public int[] getSqlTypes() {
		return sqlTypes;
	}
}
