/*
 * Returns true when the child expression yields null for the row pair, otherwise false.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class IsNullCalc implements Calc {
    private Calc child;

    public IsNullCalc(Calc child) {
        this.child = child;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        return child.execute(row1, row2) == null;
    }
}
