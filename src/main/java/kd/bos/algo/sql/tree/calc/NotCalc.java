/*
 * Negates a Boolean child. Null is treated as false, so NOT null gives true.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class NotCalc implements Calc {
    private Calc child;

    public NotCalc(Calc child) {
        this.child = child;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        Boolean v = (Boolean) child.execute(row1, row2);
        if (v == null) {
            return true;
        }
        return !v;
    }
}
