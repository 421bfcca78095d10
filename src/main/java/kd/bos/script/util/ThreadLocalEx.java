/*
 * Thread-local that also records each thread's value in a shared map keyed weakly by thread. One
 * thread can therefore list the threads holding a value, read another thread's value and clear it.
 * get, set and remove keep this registry in step with the real per-thread slot.
 */
package kd.bos.script.util;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * 增强的ThreadLocal，提供获取所有使用当前ThreadLocal的线程的方法
 */
public class ThreadLocalEx<T> extends ThreadLocal<T> {

	/**
	 * Weak keys let entries for threads that have been garbage-collected drop out without an
	 * explicit remove.
	 */
	private final ConcurrentMap<Thread, T> map = new MapMaker().weakKeys().makeMap();

	@Override
	public T get() {
		T val = super.get();
		if (val != null) {
			// putIfAbsent registers values that appeared without set, such as one from
			// initialValue; a null value is not recorded.
			map.putIfAbsent(Thread.currentThread(), val);
		}
		return val;
	}

	@Override
	public void set(T value) {
		map.put(Thread.currentThread(), value);
		super.set(value);
	}

	public Set<Thread> keys() {
		// Returns a copy, so later registry changes do not show in the caller's set.
		return new HashSet<Thread>(map.keySet());
	}

	public T get(Thread t) {
		return map.get(t);
	}

	@Override
	public void remove() {
		super.remove();
		map.remove(Thread.currentThread());
	}

	private static Method getMapMethod;
	private static Method removeMethod;

	public void remove(Thread t) {
		try {
			// The registry entry goes first, so it is dropped even if the reflective step below
			// throws.
			map.remove(t);
			if (getMapMethod == null) {
				// Looked up once and cached; it reaches thread t's internal map through
				// ThreadLocal's non-public getMap.
				getMapMethod = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);
				getMapMethod.setAccessible(true);
			}
			Object ThreadLocalMap = getMapMethod.invoke(this, t);
			if (ThreadLocalMap != null) {
				if (removeMethod == null) {
					removeMethod = ThreadLocalMap.getClass().getDeclaredMethod("remove", ThreadLocal.class);
					removeMethod.setAccessible(true);
				}
				removeMethod.invoke(ThreadLocalMap, this);
			}
		} catch (Exception e) {
			// Reflection failures come out as unchecked exceptions.
			throw new RuntimeException(e);
		}

	}
	
	
}
