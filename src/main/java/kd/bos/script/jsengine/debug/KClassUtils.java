/*
 * Type checks for Java classes, which decide how debugger values are shown.
 */
package kd.bos.script.jsengine.debug;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 调试变量展示用的类型判断。
 */
class KClassUtils {

	/**
	 * Void is included, so Void.class counts as a wrapper.
	 */
	private static final Set<Class<?>> wrapperTypes = new HashSet<>(Arrays.asList(Boolean.class, Byte.class,
			Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Void.class));

	static boolean isPrimitiveOrWrapper(Class<?> cls) {
		return cls.isPrimitive() || wrapperTypes.contains(cls);
	}

	static boolean isPrimitiveWrapperArray(Class<?> cls) {
		// True only for arrays of boxed types. For example, Integer[] gives true, while int[]
		// gives false because int.class is not in the set.
		return cls.isArray() && wrapperTypes.contains(cls.getComponentType());
	}
}
