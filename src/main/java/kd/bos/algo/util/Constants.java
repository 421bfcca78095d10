package kd.bos.algo.util;

import java.math.BigDecimal;

/** 全局暴露的静态常量
 *
 */
public class Constants {
	/** BigDecimal的-1常量
	 *
	 */
	public static BigDecimal BIGDECIMAL_NEGONE = new BigDecimal("-1");
}
