/*
 * Multiplies two numeric child values and returns null if either is null. The result type follows
 * the first operand type found in the order BigDecimal, Double, Float, Long, then Integer.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.util.AlgoUtil;

public final class MultiplyCalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public MultiplyCalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        Number left = ExplicitCheck.checkNumber(calc1.execute(row1, row2), "* operator apply to number, but %s found.");
        // When the left side is null, the right side is never evaluated.
        if (left == null) {
            return null;
        }
        Number right = ExplicitCheck.checkNumber(calc2.execute(row1, row2), "* operator apply to number, but %s found.");
        if (right == null) {
            return null;
        }
        if (left instanceof BigDecimal || right instanceof BigDecimal) {
            return AlgoUtil.toBigDecimal(left).multiply(AlgoUtil.toBigDecimal(right));
        }
        if (left instanceof Double || right instanceof Double) {
            return new Double(left.doubleValue() * right.doubleValue());
        }
        if (left instanceof Float || right instanceof Float) {
            return new Float(left.floatValue() * right.floatValue());
        }
        // For example, 3L * 2 gives Long 6. Long and int products wrap on overflow, so 65536 *
        // 65536 as Integers gives 0.
        if (left instanceof Long || right instanceof Long) {
            return new Long(left.longValue() * right.longValue());
        }
        // Short and Byte operands reach this line and are multiplied as int.
        return new Integer(left.intValue() * right.intValue());
    }
}
