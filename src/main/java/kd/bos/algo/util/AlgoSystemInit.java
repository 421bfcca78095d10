/*
 * Forces the DataType, AnyType and NumericType classes to initialize by reading their static
 * fields.
 */
package kd.bos.algo.util;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.NumericType;

/**
 * 触发DataType、AnyType、NumericType的类初始化
 * 
 */
public class AlgoSystemInit {
	public synchronized static void init() {
		DataType dt = DataType.BigDecimalType;
		dt = AnyType.instance;
		dt = NumericType.instance;
		dt.toString();
	}
}
