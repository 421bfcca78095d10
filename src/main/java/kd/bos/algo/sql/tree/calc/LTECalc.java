/*
 * Evaluates a less-than-or-equal test on two child expressions and returns a Boolean. Null ranks
 * below every other value. Numbers compare by value, strings compare lexically against the right
 * side's text, and dates compare chronologically. Any other left-hand type throws AlgoException.
 */
package kd.bos.algo.sql.tree.calc;

import java.util.Date;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.util.AlgoUtil;

public final class LTECalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public LTECalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);
        Object right = calc2.execute(row1, row2);
        // A null left is at most anything, so both-null and left-null give true; a null right with
        // a non-null left gives false.
        if (left == null && right == null) {
            return Boolean.TRUE;
        }
        if (left == null) {
            return Boolean.TRUE;
        }
        if (right == null) {
            return Boolean.FALSE;
        }
        if (left instanceof Number && right instanceof Number) {
            return AlgoUtil.compareNumber((Number) left, (Number) right) <= 0;
        }
        if (left instanceof String) {
            return ((String) left).compareTo(right.toString()) <= 0;
        }
        if (left instanceof Date) {
            Date d2 = ExplicitCheck.checkDate(right, left.toString() + "Date <= %s, right expr should Date, but " + right.getClass() + " found.");
            return ((Date) left).compareTo(d2) <= 0;
        }
        throw new AlgoException("<= only support Number, String, Date, Timestamp, but " + left.getClass() + " found.");
    }
}
