/*
 * Computes the logical OR of two children after converting each with ImplicitCast.toBoolean. The
 * second child is evaluated only when the first is false.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ImplicitCast;

public final class OrCalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public OrCalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        Boolean b1 = ImplicitCast.toBoolean(calc1.execute(row1, row2));
        return b1 ? true : ImplicitCast.toBoolean(calc2.execute(row1, row2));
    }
}
