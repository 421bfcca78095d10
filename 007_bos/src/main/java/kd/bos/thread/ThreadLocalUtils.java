package kd.bos.thread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches Thread.threadLocals by reflection (needs --add-opens java.base/java.lang).
 */
public class ThreadLocalUtils {

	private static final Field threadLocalsField;

	static {
		Field f = null;
		try {
			f = Thread.class.getDeclaredField("threadLocals");
			f.setAccessible(true);
		} catch (Exception e) {
			f = null;
		}
		threadLocalsField = f;
	}

	/**
	 * Drops every thread local value of the current thread.
	 */
	public static void clearCurrentThreadLocals() {
		if (threadLocalsField == null) {
			return;
		}
		try {
			threadLocalsField.set(Thread.currentThread(), null);
		} catch (IllegalAccessException e) {
			// not reachable after setAccessible
		}
	}

	/**
	 * The value the given thread holds in the thread local, or null when it holds none.
	 */
	public static Object getThreadLocalValue(Thread thread, ThreadLocal<?> threadLocal) throws Exception {
		Object map = threadLocalsField.get(thread);
		if (map == null) {
			return null;
		}
		Method getEntry = map.getClass().getDeclaredMethod("getEntry", ThreadLocal.class);
		getEntry.setAccessible(true);
		Object entry = getEntry.invoke(map, threadLocal);
		if (entry == null) {
			return null;
		}
		Field value = entry.getClass().getDeclaredField("value");
		value.setAccessible(true);
		return value.get(entry);
	}

}
