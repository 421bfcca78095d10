/*
 * Carries a SQL query, its parameters, an algo key, a route key and the expected RowMeta to
 * DbInputExecutor, together with a copy of the RequestContext that is current at construction.
 */
package kd.bos.algo.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;

public class DbInput implements Input {
	private static final long serialVersionUID = -2451623793361277192L;
	private RequestContext rc;
	private String algoKey;
	private String routeKey;
	private String sql;
	private Object[] params;
	private RowMeta rowMeta;

	public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
		this.algoKey = algoKey;
		this.routeKey = routeKey;
		this.sql = sql;
		this.params = params;
		this.rowMeta = rowMeta;
		// A copy of the current context is kept so that DbInputExecutor.open() can reinstate it
		// with RequestContext.set. Building one with no current context throws AlgoException.
		RequestContext r = RequestContext.get();
	    if (r == null) {
	      throw new AlgoException("RequestContext can't be null.");
		}
		this.rc = RequestContext.copy(r);
	}

	public RequestContext getRequestContext() {
		return rc;
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
