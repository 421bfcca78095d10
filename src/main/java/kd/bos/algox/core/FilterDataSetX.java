package kd.bos.algox.core;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;

/**
 * Keeps either a filter expression with optional parameters or a filter function, and passes the
 * source layout through unchanged.
 */
public class FilterDataSetX extends AbstractDataSetX {

    /**
     * Set only by the expression constructor; func is set only by the other, so exactly one of the
     * two is non-null.
     */
    private String expr;
    private FilterFunction func;
    /**
     * May be null, as when filter(expr) is called without parameters.
     */
    private Map<String, Object> params;

    public FilterDataSetX(JobContext context, DataSetX source, String expr, Map<String, Object> params) {
        super(context, source);
        this.expr = expr;
        this.params = params;
    }

    public FilterDataSetX(JobContext context, DataSetX source, FilterFunction func) {
        super(context, source);
        this.func = func;
    }

    @Override
    protected RowMeta createRowMeta() {
        // Filtering drops rows but never columns, so the layout is the source's.
        return ((AbstractDataSetX)getSource()).getRowMeta();
    }

    public String getExpr() {
        return expr;
    }

    public FilterFunction getFunc() {
        return func;
    }

    public Map<String, Object> getParams() {
        return params;
    }

}
