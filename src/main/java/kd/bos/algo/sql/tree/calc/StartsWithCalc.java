/*
 * Tests whether the first child's text begins with the second child's text. A null on either side
 * yields false, and the second child is not evaluated when the first is null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;

public class StartsWithCalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public StartsWithCalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        // Non-text values are rejected with the given message.
        String left = ExplicitCheck.checkString(calc1.execute(row1, row2), "STARTSWITH argument should be String, but %s found.");
        if (left == null) {
            return false;
        }
        String right = ExplicitCheck.checkString(calc2.execute(row1, row2), "STARTSWITH argument should be String, but %s found.");
        if (right == null) {
            return false;
        }
        return left.startsWith(right);
    }
}
