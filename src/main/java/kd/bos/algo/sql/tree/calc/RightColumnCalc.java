package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

/**
 * Reads column index from the right row. A null right row yields null.
 */
public final class RightColumnCalc implements Calc {
    private int index;

    public RightColumnCalc(int index) {
        this.index = index;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        return row2 == null ? null : row2.get(index);
    }
}
