/*
 * Describes an ORM query over one entity: the entity name, a select-field string and QFilter
 * conditions, plus an algo key. OrmInputExecutor later passes all of these to ORM.queryDataSet.
 */
package kd.bos.algo.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
	private static final long serialVersionUID = -342283476069474203L;
	private RequestContext rc;
	private String algoKey;
	private String entityName;
	private String selectFields;
	private QFilter[] filters;
	private RowMeta rowMeta;

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		this.algoKey = algoKey;
		this.entityName = entityName;
		this.selectFields = selectFields;
		this.filters = filters;
		// Unlike DbInput and OqlInput, the RowMeta is not passed in but derived here from
		// entityName and selectFields through a new ORM instance, before the RequestContext check
		// runs.
		this.rowMeta = ORM.create().createRowMeta(entityName, selectFields);
		// Same context capture as the other inputs: AlgoException if there is no current context,
		// otherwise a copy kept for the executor's open().
		RequestContext r = RequestContext.get();
	    if (r == null) {
	      throw new AlgoException("RequestContext can't be null.");
	    }
	    this.rc = RequestContext.copy(r);
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public RequestContext getRequestContext() {
		return rc;
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public QFilter[] getFilters() {
		return filters;
	}

}
