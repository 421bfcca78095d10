/*
 * Expression node whose value is null for every row pair.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class NullCalc implements Calc {

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        return null;
    }
}
