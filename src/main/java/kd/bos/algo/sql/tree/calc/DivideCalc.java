/*
 * Divides two numeric child results, choosing integer, long, double or BigDecimal division from
 * the operand types; a null operand or a zero divisor yields null.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.interpret.ExplicitCheck;
import kd.bos.algo.util.AlgoUtil;

public final class DivideCalc implements Calc {

	private Calc calc1;
	private Calc calc2;
	
	public DivideCalc(Calc calc1,Calc calc2){
		this.calc1 = calc1;
		this.calc2 = calc2;
	}
	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		Number left = ExplicitCheck.checkNumber(calc1.execute(row1, row2),"Devide only apply to number, but %s found ");
		// The right calc is evaluated only when the left is non-null.
		if(left == null) return null;
		Number right = ExplicitCheck.checkNumber(calc2.execute(row1, row2),"Devide only apply to number, but %s found ");
		if(right == null) return null;
		// Zero in any numeric type, such as 0.0 or BigDecimal 0, gives null instead of an error.
		if(right.doubleValue() == 0) return null;
		if(left instanceof Integer){
			// Integer by Integer truncates toward zero, so 7 / 2 gives 3. A Long divisor gives
			// long division and a Double gives double; any other type, such as BigDecimal, gives
			// BigDecimal at scale 10 with HALF_UP, so 1 / 3 gives 0.3333333333.
			if(right instanceof Integer)
				return (int)(Integer)left / (int)(Integer)right;
			else if(right instanceof Long)
				return left.longValue() / (right.longValue());
			else if(right instanceof Double)
				return left.doubleValue() / right.doubleValue();
			else
				return AlgoUtil.toBigDecimal(left).divide(AlgoUtil.toBigDecimal(right),10,RoundingMode.HALF_UP);
		}else if(left instanceof Long){
			// An Integer divisor is widened to long here, so Long 7 / Integer 2 gives Long 3.
			if((right instanceof Long) || (right instanceof Integer))
				return (long)(Long)left / (right.longValue());
			else if(right instanceof Double)
				return left.doubleValue() / right.doubleValue();
			else
				return AlgoUtil.toBigDecimal(left).divide(AlgoUtil.toBigDecimal(right),10,RoundingMode.HALF_UP);
		}else if(left instanceof Double){
			// A Double dividend always divides as double, with the divisor parsed from its string
			// form.
			return (double)(Double)left / Double.valueOf(right.toString());
		}else if(left instanceof BigDecimal){
			// A BigDecimal dividend converts the divisor as well and divides at scale 10 with
			// HALF_UP.
			return AlgoUtil.toBigDecimal(left).divide(AlgoUtil.toBigDecimal(right),10,RoundingMode.HALF_UP);
		}else 
			throw new AlgoException("Divide eval error!");
	}
	
	

}
