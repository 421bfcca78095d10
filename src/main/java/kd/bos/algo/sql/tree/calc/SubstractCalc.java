/*
 * Subtracts the second child's value from the first and returns null if either is null. The result
 * type follows the first matching operand type in the order BigDecimal, Double, Long, Integer. Any
 * other combination throws AlgoException.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.util.AlgoUtil;

public final class SubstractCalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public SubstractCalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);
        if (left == null) {
            return null;
        }
        Object right = calc2.execute(row1, row2);
        if (right == null) {
            return null;
        }
        if (left instanceof BigDecimal || right instanceof BigDecimal) {
            return AlgoUtil.toBigDecimal(left).subtract(AlgoUtil.toBigDecimal(right));
        }
        if (left instanceof Double || right instanceof Double) {
            return ((Number) left).doubleValue() - ((Number) right).doubleValue();
        }
        if (left instanceof Long || right instanceof Long) {
            // For example, 5L - 2 gives Long 3.
            return ((Number) left).longValue() - ((Number) right).longValue();
        }
        // An Integer paired with a Float is taken as int here, so 2.5f - 1 gives 1.
        if (left instanceof Integer || right instanceof Integer) {
            return ((Number) left).intValue() - ((Number) right).intValue();
        }
        // Reached when neither operand is BigDecimal, Double, Long or Integer, for example two
        // Floats.
        throw new AlgoException("Substract only support Number.");
    }
}
