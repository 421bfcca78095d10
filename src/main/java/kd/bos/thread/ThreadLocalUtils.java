package kd.bos.thread;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Reaches Thread.threadLocals by reflection (needs --add-opens java.base/java.lang).
 */
public class ThreadLocalUtils {

	private static final Field threadLocalsField;

	private static final Field tableField;

	/** The thread locals the thread held when its managed life cycle started (see mark). */
	private static final ThreadLocal<Set<ThreadLocal<?>>> marked = new ThreadLocal<>();

	static {
		Field f = null;
		Field t = null;
		try {
			f = Thread.class.getDeclaredField("threadLocals");
			f.setAccessible(true);
			t = f.getType().getDeclaredField("table");
			t.setAccessible(true);
		} catch (Exception e) {
			f = null;
		}
		threadLocalsField = f;
		tableField = t;
	}

	/**
	 * Notes the thread locals the current thread holds now (its container's, a pool's), so that
	 * clearCurrentThreadLocals keeps them.
	 */
	static void mark() {
		marked.set(currentThreadLocals());
	}

	/**
	 * Drops the thread local values the current thread took since mark (every one without a mark);
	 * those it held before, such as the web container's own, stay.
	 */
	public static void clearCurrentThreadLocals() {
		Set<ThreadLocal<?>> keep = marked.get();
		marked.remove();
		for (ThreadLocal<?> t : currentThreadLocals()) {
			if (keep == null || !keep.contains(t)) {
				t.remove();
			}
		}
	}

	private static Set<ThreadLocal<?>> currentThreadLocals() {
		Set<ThreadLocal<?>> held = Collections.newSetFromMap(new IdentityHashMap<>());
		if (tableField == null) {
			return held;
		}
		try {
			Object map = threadLocalsField.get(Thread.currentThread());
			if (map != null) {
				for (Object entry : (Object[]) tableField.get(map)) {
					Object key = entry == null ? null : ((Reference<?>) entry).get();
					if (key != null) {
						held.add((ThreadLocal<?>) key);
					}
				}
			}
		} catch (IllegalAccessException e) {
			// not reachable after setAccessible
		}
		return held;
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
