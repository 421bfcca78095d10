package kd.bos.dataentity.utils;

import java.util.Arrays;

/**
 * 对象工具
 */
public class ObjectUtils {

	/**
	 * Two nulls are equal; arrays are compared element by element.
	 */
	public static boolean nullSafeEquals(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		if (o1.getClass().isArray() && o2.getClass().isArray()) {
			return Arrays.deepEquals(new Object[] { o1 }, new Object[] { o2 });
		}
		return o1.equals(o2);
	}
}
