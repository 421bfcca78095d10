/*
 * Returns true when the child expression yields a non-null value for the row pair, otherwise
 * false.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class IsNotNullCalc implements Calc {
    private Calc child;

    public IsNotNullCalc(Calc child) {
        this.child = child;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        return child.execute(row1, row2)!=null;
    }
}
