/*
 * Yields the first calc's value only when the second, the condition, evaluates to TRUE; a FALSE or
 * null condition yields null without evaluating the first.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class AggWithIfCalc implements Calc {
	private Calc calc1;
	private Calc calc2;
	
	public AggWithIfCalc(Calc calc1,Calc calc2){
		this.calc1 = calc1;
		this.calc2 = calc2;
	}
	
	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		// A non-Boolean condition result makes this cast throw ClassCastException.
		Boolean b = (Boolean)calc2.execute(row1, row2);
		if(b != null && b.booleanValue()){
			return calc1.execute(row1, row2);
		}
		return null;
	}

}
