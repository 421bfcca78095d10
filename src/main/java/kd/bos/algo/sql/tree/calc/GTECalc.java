/*
 * Evaluates a greater-than-or-equal test on two child expressions for a row pair and returns a
 * Boolean. Null ranks below every other value. Numbers compare by value, strings compare
 * lexically, and dates compare chronologically. Any other left-hand type throws AlgoException.
 */
package kd.bos.algo.sql.tree.calc;

import java.util.Date;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.util.AlgoUtil;

public final class GTECalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public GTECalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);
        Object right = calc2.execute(row1, row2);
        // Two nulls count as equal, so the result is true; a lone null on either side is treated
        // as the smallest value.
        if (left == null && right == null) {
            return Boolean.TRUE;
        }
        if (left == null) {
            return Boolean.FALSE;
        }
        if (right == null) {
            return Boolean.TRUE;
        }
        if (left instanceof Number && right instanceof Number) {
            return AlgoUtil.compareNumber((Number) left, (Number) right) >= 0;
        }
        // The right side is compared as text, so "10" >= 5 compares "10" with "5" and gives false.
        if (left instanceof String) {
            return ((String) left).compareTo(right.toString()) >= 0;
        }
        if (left instanceof Date) {
            // The right value must pass a date check before the chronological comparison.
            Date d2 = ExplicitCheck.checkDate(right, left.toString() + "Date >= %s, right expr should Date, but " + right.getClass() + " found.");
            return ((Date) left).compareTo(d2) >= 0;
        }
        throw new AlgoException(">= only support Number, String, Date, Timestamp, but " + left.getClass() + " found.");
    }
}
