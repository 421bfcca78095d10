/*
 * Compiled expression node, evaluated against a pair of rows and returning a boxed value.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public interface Calc {
	Object execute(RowFeature row1,RowFeature row2);
}
