/*
 * Carries an OQL query string, its parameters, an algo key and the expected RowMeta to
 * OqlInputExecutor, which runs the query through ORM after restoring the RequestContext copied
 * here.
 */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;

public class OqlInput implements Input {
    private static final long serialVersionUID = -3913277397170123219L;
    private RequestContext rc;
    private String algoKey;
    private String oql;
    private Object[] params;
    private RowMeta rowMeta;

    public OqlInput(String algoKey, String oql,Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.oql = oql;
        this.params = params;
        this.rowMeta = rowMeta;
        // Construction requires a current RequestContext and throws AlgoException without one. The
        // stored copy is what the executor sets before it queries.
        RequestContext r = RequestContext.get();
        if (r == null) {
            throw new AlgoException("RequestContext can't be null.");
        }
        this.rc = RequestContext.copy(r);
    }

    private static <T> List<T[]> createSingleList(T[] arrays) {
        ArrayList<T[]> list = new ArrayList<>();
        list.add(arrays);
        return list;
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

    public String getOql() {
        return oql;
    }

    public Object[] getParams() {
        return params;
    }

}
