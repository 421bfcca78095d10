/*
 * Simple CASE form with an ELSE branch: the value is evaluated once, then tested against each WHEN
 * condition in order, and the first match's result is returned. When no condition matches,
 * elseCalc supplies the result.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;

public final class CaseWhenSimpleWithElseCalc implements Calc {
	
	private Calc[] conditionCalcs;
	private Calc[] resultCalcs;
	private Calc elseCalc;
	private int length;
	private Calc valueCalc;

	public CaseWhenSimpleWithElseCalc(Calc valueCalc,Calc[] conditionCalcs,Calc[] resultCalcs,Calc elseCalc){
		this.valueCalc = valueCalc;
		this.conditionCalcs = conditionCalcs;
		this.resultCalcs = resultCalcs;
		this.elseCalc = elseCalc;
		// The branch count comes from conditionCalcs, so resultCalcs must be at least as long.
		length = conditionCalcs.length;
	}
	
/**
 * Null matches only null; otherwise the value must be Comparable and compareTo returning zero
 * counts as a match, so Integer 3 matches Integer 3. A failed comparison is rethrown as
 * AlgoException.
 */
private boolean equals(Object value,Object condition){
		
		if(value == null) {
			return condition == null;
		}
		if(condition == null) {
			return false;
		}
		if(value instanceof Comparable) {
			try {
				return ((Comparable<Object>)value).compareTo((Comparable<Object>)condition) == 0;
			}catch(Throwable t) {
				throw AlgoException.create("Can't compare %s with %s",t,value.toString(),condition.toString());
			}
		}
		throw AlgoException.create("Can't compare %s with %s, not comparable",value.toString(),condition.toString());
	}
	
	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		Object value = valueCalc.execute(row1, row2);
		Object c = null;
		for(int i=0;i<length;i++){
			c = conditionCalcs[i].execute(row1, row2);
			if(equals(value,c)) {
				return resultCalcs[i].execute(row1, row2);
			}
		}
		// Reached only when no condition matched, including when there are zero branches.
		return elseCalc.execute(row1, row2);
	}

}
