/*
 * Evaluates a searched CASE WHEN. Conditions are tested in array order against the same row pair,
 * and only the result paired with the first true one is evaluated and returned.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class CaseWhenSearchCalc implements Calc {
	
	private Calc[] conditionCalcs;
	private Calc[] resultCalcs;
	private int length;

	public CaseWhenSearchCalc(Calc[] conditionCalcs,Calc[] resultCalcs){
		this.conditionCalcs = conditionCalcs;
		this.resultCalcs = resultCalcs;
		// Results are read with the same index, so resultCalcs needs at least as many entries as
		// conditionCalcs.
		length = conditionCalcs.length;
	}
	
	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		Boolean c = null;
		for(int i=0;i<length;i++){
			c = (Boolean)conditionCalcs[i].execute(row1, row2);
			// A condition must produce a Boolean; null counts as not matched.
			if(c != null && c) return resultCalcs[i].execute(row1, row2);
		}
		// With no match and no ELSE branch, the value is null.
		return null;
	}

}
