/*
 * Adds the results of two child calcs for the same pair of rows, treating a null operand as absent
 * and widening to the broadest numeric type present.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.util.AlgoUtil;

public class AddCalc implements Calc {
	private Calc calc1;
	private Calc calc2;
	public AddCalc(Calc calc1,Calc calc2){
		this.calc1 = calc1;
		this.calc2 = calc2;
	}
	
	@Override
	public final Object execute(RowFeature row1, RowFeature row2) {
		Object left = calc1.execute(row1, row2);
		Object right = calc2.execute(row1, row2);
		// Null acts as an identity: null + 5 gives 5 and only null + null gives null; a non-null
		// non-number on the other side is returned unchanged.
		if(left == null && right == null) {
			return null;
		}else if(left == null) {
			return right;
		}else if(right == null) {
			return left;
		}
		// The widest type present wins, checked in the order BigDecimal, Double, Long, Integer;
		// for example Integer 2 + Long 3 gives Long 5.
		if((left instanceof BigDecimal) || (right instanceof BigDecimal)) {
			return AlgoUtil.toBigDecimal(left).add(AlgoUtil.toBigDecimal(right));
		}else if((left instanceof Double) || (right instanceof Double)) {
			return ((Number) left).doubleValue() + ((Number)right).doubleValue();
		}else if((left instanceof Long) || (right instanceof Long)) {
			return ((Number) left).longValue() + ((Number)right).longValue();
		}else if((left instanceof Integer) || (right instanceof Integer)) {
			// Also reached for Integer with Short or Float, both truncated by intValue, so Integer
			// 2 + Float 1.5 gives 3.
			return ((Number) left).intValue() + ((Number)right).intValue();
		}
		// Two non-null operands of none of these four types, such as Float + Float or two Strings,
		// fail with AlgoException.
		throw new AlgoException("Add only support Number.");
	}

	

}
