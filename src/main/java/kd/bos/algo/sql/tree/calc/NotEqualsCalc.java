/*
 * Tests two child values for inequality by negating AlgoUtil.equal, so nulls and mixed types
 * follow that method's rules.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.util.AlgoUtil;

public final class NotEqualsCalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public NotEqualsCalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);
        Object right = calc2.execute(row1, row2);
        return !AlgoUtil.equal(left, right);
    }
}
