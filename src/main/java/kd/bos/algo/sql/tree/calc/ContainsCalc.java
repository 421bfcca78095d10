/*
 * Tests whether the first child's string contains the second's, returning Boolean false when
 * either side is null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;

public final class ContainsCalc implements Calc {
	
	private Calc calc1;
	private Calc calc2;

	public ContainsCalc(Calc calc1,Calc calc2){
		this.calc1 = calc1;
		this.calc2 = calc2;
	}
	
	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		Object left = calc1.execute(row1, row2);
		// A null left returns false before the right calc is even evaluated.
		if(left == null) return false;
		Object right = calc2.execute(row1, row2);
		if(right == null) return false;
		// Non-null values must pass ExplicitCheck.checkString, whose message template names the
		// type that was found.
		String leftStr = ExplicitCheck.checkString(left, "Contains argument should be String, but %s found.");
		String rightStr = ExplicitCheck.checkString(right, "Contains argument should be String, but %s found."); 
		return leftStr.contains(rightStr);
	}

}
