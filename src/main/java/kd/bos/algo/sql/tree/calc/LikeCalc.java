/*
 * Matches text against a LIKE pattern in which only a percent sign at the start or end acts as a
 * wildcard. The pattern is turned into a contains, ends-with, starts-with or exact-equality test.
 * A null subject gives false, and a null or non-text pattern is rejected.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;

public final class LikeCalc implements Calc {
    private Calc calc1;
    private Calc calc2;

    public LikeCalc(Calc calc1, Calc calc2) {
        this.calc1 = calc1;
        this.calc2 = calc2;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        Object left = calc1.execute(row1, row2);
        if (left == null) {
            return false;
        }
        left = ExplicitCheck.checkString(left, "Like must be String, but %s found.");
        Object right = ExplicitCheck.checkNotNull(calc2.execute(row1, row2), "Like pattern can't be null.");
        right = ExplicitCheck.checkString(right, "Like pattern must be String, but %s found.");
        // The pattern is trimmed first, so " ab% " acts as "ab%". At most one % is stripped from
        // each end, and inner characters compare literally.
        String pattern = right.toString().trim();
        boolean leftLike = false;
        boolean rightLike = false;
        if (pattern.startsWith("%")) {
            leftLike = true;
            pattern = pattern.substring(1);
        }
        if (pattern.endsWith("%")) {
            rightLike = true;
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        // For example, "%ab%" becomes contains "ab". A bare "%" becomes endsWith(""), which
        // matches any text.
        if (leftLike && rightLike) {
            return left.toString().contains(pattern);
        }
        if (leftLike) {
            return left.toString().endsWith(pattern);
        }
        if (rightLike) {
            return left.toString().startsWith(pattern);
        }
        return left.equals(pattern);
    }
}
