/*
 * Tests whether a class is primitive, boxed, or an array of boxed types, and finds a loader for
 * loading classes by name.
 */
package kd.bos.config.client.util;

/**
 * Class checks used by StringUtils.valueOf and cast.
 */
public class ClassUtils {

	public static boolean isPrimitiveOrWrapper(Class<?> clazz) {
		return clazz.isPrimitive() || isPrimitiveWrapper(clazz);
	}

	public static boolean isPrimitiveWrapperArray(Class<?> clazz) {
		return clazz.isArray() && isPrimitiveWrapper(clazz.getComponentType());
	}

	/**
	 * Uses the thread's context loader, then this class's loader, then the system loader, each
	 * only when the one before is null.
	 */
	public static ClassLoader getDefaultClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = ClassUtils.class.getClassLoader();
		}
		if (cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}
		return cl;
	}

	private static boolean isPrimitiveWrapper(Class<?> clazz) {
		// Void counts as a wrapper, and arrays of primitives such as int[] are not wrapper arrays.
		return clazz == Boolean.class || clazz == Byte.class || clazz == Character.class || clazz == Short.class
				|| clazz == Integer.class || clazz == Long.class || clazz == Float.class || clazz == Double.class
				|| clazz == Void.class;
	}

}
