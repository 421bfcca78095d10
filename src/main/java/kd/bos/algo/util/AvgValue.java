/*
 * Accumulator for the averaging aggregators: a running sum of any numeric type plus a count.
 */
package kd.bos.algo.util;

import java.io.Serializable;
import java.math.BigDecimal;

public class AvgValue implements Serializable {
	private static final long serialVersionUID = -4909656522507292581L;
	// 累计sum值
	public Object value;
	// 累计个数
	public int count;
	
	
	/**
	 * 返回sum / count的结果
	 */
	public Object getAvgValue() {
		if (value == null) return null;
		Object sum = value;
		if (!(sum instanceof BigDecimal))
			sum = new BigDecimal(sum.toString());
		
		// Scale 10 is kept through divide, so a sum of 10 over a count of 3 gives 3.3333333333; a
		// count of 0 makes divide throw ArithmeticException.
		sum = ((BigDecimal)sum).setScale(10, BigDecimal.ROUND_HALF_UP);
		
		return ((BigDecimal)sum).divide(new BigDecimal(count), BigDecimal.ROUND_HALF_UP);
	}
}
