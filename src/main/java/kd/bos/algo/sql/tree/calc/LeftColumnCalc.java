/*
 * Reads the column at a fixed index from the first row of the pair and yields null when that row
 * is absent.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class LeftColumnCalc implements Calc {
    private int index;

    public LeftColumnCalc(int index) {
        this.index = index;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        return row1 == null ? null : row1.get(index);
    }
}
