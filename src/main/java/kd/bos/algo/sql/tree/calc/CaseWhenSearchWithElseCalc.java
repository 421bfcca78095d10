/*
 * Evaluates a searched CASE WHEN with an ELSE branch. Conditions are tested in array order, the
 * first true one picks its paired result, and elseCalc runs only when none is true.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class CaseWhenSearchWithElseCalc implements Calc {
	
	private Calc[] conditionCalcs;
	private Calc[] resultCalcs;
	private Calc elseCalc;
	private int length;

	public CaseWhenSearchWithElseCalc(Calc[] conditionCalcs,Calc[] resultCalcs,Calc elseCalc){
		this.conditionCalcs = conditionCalcs;
		this.resultCalcs = resultCalcs;
		this.elseCalc = elseCalc;
		length = conditionCalcs.length;
	}
	
	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		Boolean c = null;
		for(int i=0;i<length;i++){
			c = (Boolean)conditionCalcs[i].execute(row1, row2);
			// Boolean.TRUE.equals treats a null condition as not matched, without unboxing it.
			if(Boolean.TRUE.equals(c)) return resultCalcs[i].execute(row1, row2);
		}
		return elseCalc.execute(row1, row2);
	}

}
