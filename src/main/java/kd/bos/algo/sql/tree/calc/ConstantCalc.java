/*
 * Returns the value fixed at construction for every row, ignoring both rows; getValue exposes the
 * same value.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;

public final class ConstantCalc implements Calc {
	private final Object value;
	
	public ConstantCalc(Object value){
		this.value = value;
	}
	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		return value;
	}
	public Object getValue() {
		return value;
	}

}
