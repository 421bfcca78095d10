/*
 * Concatenates a String left value with the text of the right value. A null on one side returns
 * the other side unchanged, and two nulls give null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class StringAddCalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public StringAddCalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        String left = (String) calc1.execute(row1, row2);
        Object right = calc2.execute(row1, row2);
        if (left == null && right == null) {
            return null;
        }
        if (left == null) {
            // The right value is returned as is, so the result need not be a String.
            return right;
        }
        if (right == null) {
            return left;
        }
        return left + right.toString();
    }
}
