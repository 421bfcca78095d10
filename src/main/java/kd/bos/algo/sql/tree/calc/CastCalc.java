/*
 * Converts the child calc's result to a DataType fixed at construction, delegating the conversion
 * for each row to DataType.convertValue.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.DataType;
import kd.bos.algo.RowFeature;

public final class CastCalc implements Calc {

	private Calc child;
	private DataType dataType;
	
	public CastCalc(Calc child,DataType dataType){
		this.child = child;
		this.dataType = dataType;
	}

	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		return DataType.convertValue(dataType, child.execute(row1, row2));
	}

}
