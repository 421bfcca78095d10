/*
 * Computes the remainder of two numeric child values and returns null if either is null; the right
 * side is evaluated first. The left operand's type picks the arithmetic. Integer–Integer and
 * Long–Long pairs use Java %, a Double left uses double %, and mixed or BigDecimal cases use
 * BigDecimal.remainder.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.util.AlgoUtil;

public final class RemainderCalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public RemainderCalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        Number right = ExplicitCheck.checkNumber(calc2.execute(row1, row2), "% only apply to number, but %s found ");
        if (right == null) {
            return null;
        }
        Number left = ExplicitCheck.checkNumber(calc1.execute(row1, row2), "% only apply to number, but %s found ");
        if (left == null) {
            return null;
        }
        if (left instanceof Integer) {
            if (right instanceof Integer) {
                // Java % keeps the sign of the dividend, so -7 % 2 is -1. A zero Integer divisor
                // throws ArithmeticException.
                return ((Integer) left) % ((Integer) right);
            } else {
                // For example, 7 % 2L gives BigDecimal 1.
                return AlgoUtil.toBigDecimal(left).remainder(AlgoUtil.toBigDecimal(right));
            }
        } else if (left instanceof Long) {
            if (right instanceof Long) {
                return ((Long) left) % ((Long) right);
            } else {
                return AlgoUtil.toBigDecimal(left).remainder(AlgoUtil.toBigDecimal(right));
            }
        } else if (left instanceof Double) {
            // The right value is reparsed from its text as a double, so 2.5 % 2 gives 0.5.
            return ((Double) left) % Double.valueOf(right.toString());
        } else if (left instanceof BigDecimal) {
            return AlgoUtil.toBigDecimal(left).remainder(AlgoUtil.toBigDecimal(right));
        } else {
            // Left types such as Float or Short reach this throw.
            throw new AlgoException("Remainder eval TODO");
        }
    }
}
