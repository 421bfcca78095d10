package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

/**
 * Evaluates every calc in order and returns their values as one array.
 */
public final class ArrayCalc implements Calc {
	private Calc[] calcs;

	public ArrayCalc(Calc[] calcs) {
		this.calcs = calcs;
	}

	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		Object[] values = new Object[calcs.length];
		for (int i = 0; i < calcs.length; i++) {
			values[i] = calcs[i].execute(row1, row2);
		}
		return values;
	}
}
