/*
 * Row whose values are computed on demand: each position has a Calc that runs against the current
 * source row whenever that field is read. setRow swaps the source row, so one instance can be
 * reused across input rows, and values() evaluates every formula afresh.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;

public class FormulaRowImpl extends AbstractRow {

    private static final long serialVersionUID = 4923771055723974903L;
    private RowMeta rowMeta;
    Calc[] calcs;
    private Row row;

    public FormulaRowImpl(Calc[] calcs, RowMeta rowMeta) {
        this.calcs = calcs;
        this.rowMeta = rowMeta;
    }

    public void setRow(Row row) {
        this.row = row;
    }

    @Override
    public Object get(int index) {
        // Nothing is cached: reading a field twice runs its Calc twice, each time against whatever
        // row setRow last supplied.
        return calcs[index].execute(row, null);
    }

    @Override
    public int size() {
        return rowMeta.getFieldCount();
    }    

	@Override
	public Object[] values() {
	return defaultConvertValues();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
