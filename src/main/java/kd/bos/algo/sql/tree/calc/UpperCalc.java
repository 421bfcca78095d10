/*
 * Upper-cases the child's text using the default locale and passes null through. A non-String
 * child value causes a ClassCastException.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class UpperCalc implements Calc {
    private Calc child;

    public UpperCalc(Calc child) {
        this.child = child;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        String value = (String) child.execute(row1, row2);
        if (value == null) {
            return null;
        }
        return value.toUpperCase();
    }
}
