/*
 * Builds the Flink row type from a RowMeta's field data types or from data types given directly.
 */
package kd.bos.algox.flink.type;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public class TypeUtil {

	public static RowXTypeInfo toRowXType(RowMeta rowMeta) {
		return toRowXType(rowMeta.getDataTypes());
	}

	public static RowXTypeInfo toRowXType(DataType[] dataTypes) {
		return new RowXTypeInfo(dataTypes);
	}
}
