/*
 * Tests whether the first child's string ends with the second's. A null on either side gives
 * false, and the right calc runs only when the left is non-null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;

public final class EndsWithCalc implements Calc {

	private Calc calc1;
	private Calc calc2;
	
	public EndsWithCalc(Calc calc1,Calc calc2){
		this.calc1 = calc1;
		this.calc2 = calc2;
	}
	
	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		String left = ExplicitCheck.checkString(calc1.execute(row1, row2),"ENDSWITH argument should be String, but %s found.");
		if(left == null) return false;
		String right = ExplicitCheck.checkString(calc2.execute(row1, row2),"ENDSWITH argument should be String, but %s found.");
		if(right == null) return false;
		// An empty right string gives true for any non-null left, as String.endsWith does.
		return left.endsWith(right);
	}

}
